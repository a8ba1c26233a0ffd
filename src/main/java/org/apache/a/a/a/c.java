package org.apache.a.a.a;

/**
 * Logger that discards all messages.
 */
public class c {
	private static c a = new c();

	/**
	 * One shared instance whose a(String) drops every message.
	 */
	public static c a() {
		return a;
	}

	public void a(String s) {
		// do nothing on default
	}
}
