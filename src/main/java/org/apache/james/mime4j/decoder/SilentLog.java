package org.apache.james.mime4j.decoder;

/**
 * Logger that discards all messages.
 */
public class SilentLog {
	private static SilentLog instance = new SilentLog();

	/**
	 * One shared instance whose warn(String) drops every message.
	 */
	public static SilentLog getInstance() {
		return instance;
	}

	public void warn(String s) {
		// do nothing on default
	}
}
