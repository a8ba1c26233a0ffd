package net.galletor.httpserver.util;

public class DigitUtil {

	/**
	 * The digits of a phone number, e.g. "+1 (555) 010-2" gives "15550102", so that numbers
	 * written in different forms match.
	 */
	public static String keepDigits(String number) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char ch = number.charAt(i);
			if (ch >= '0' && ch <= '9') {
				b.append(ch);
			}
		}
		return b.toString();
	}
}
