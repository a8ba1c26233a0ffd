/*
 * Hashes a string with MD5 and returns it as 32 lowercase hex digits, or null when the platform
 * has no MD5 digest.
 */
package net.galletor.httpserver.bridge;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	
	public static String md5(String inStr) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		// The bytes come from the platform default charset.
		byte[] byteArray = inStr.getBytes();
		byte[] md5Bytes = md5.digest(byteArray);
		StringBuffer hexValue = new StringBuffer("");
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking with 0xff turns a signed byte such as -1 into 255, and the leading zero
			// keeps two digits per byte, so 0x0a gives "0a".
			int val = ((int) md5Bytes[i]) & 0xff;
			if (val < 16) hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}
}
