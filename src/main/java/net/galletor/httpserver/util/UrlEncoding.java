package net.galletor.httpserver.util;

import java.net.URLEncoder;

public class UrlEncoding {
		
	/**
	 * Encode string for use as URL component.
	 */
	public static String encode(String s) {
		// A null input yields an empty string, so callers can concatenate the result without a
		// null check.
		return s==null?"":URLEncoder.encode(s);
	}
}
