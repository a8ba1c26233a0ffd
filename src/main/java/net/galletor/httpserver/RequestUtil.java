package net.galletor.httpserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RequestUtil {

	/**
	 * The URL-decoded value of the named parameter in a raw query string, or null when the query
	 * does not hold it.
	 */
	public static String getParameter(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (key.equals(name)) {
				try {
					return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Splits a list of ids separated by ';', leaving out empty entries.
	 */
	public static String[] toIDArray(String ids) {
		List<String> list = new ArrayList<String>();
		for (String id : ids.split(";")) {
			if (id.length() > 0) {
				list.add(id);
			}
		}
		return list.toArray(new String[list.size()]);
	}
}
