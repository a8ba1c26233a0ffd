package net.galletor.httpserver;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * HTTP headers of a request or a response. Names are matched without regard to case.
 */
public class Headers extends TreeMap<String, List<String>> {
	private static final long serialVersionUID = 1L;

	public Headers() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * The first value of the header, or null when it is absent.
	 */
	public String getFirst(String name) {
		List<String> values = get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public void add(String name, String value) {
		List<String> values = get(name);
		if (values == null) {
			values = new ArrayList<String>();
			put(name, values);
		}
		values.add(value);
	}

	public void set(String name, String value) {
		remove(name);
		add(name, value);
	}
}
