package net.galletor.config;

import android.util.Log;

public class ErrorLog {
	/**
	 * The exception's message, or its class name when it has none; never null.
	 */
	public static String getErrorMessage(Throwable e) {
		String msg = e.getMessage();
		return msg != null ? msg : e.getClass().getName();
	}

	public static void logError(Throwable e) {
		Log.e("RWD", getErrorMessage(e), e);
	}
}
