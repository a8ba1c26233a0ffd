package net.galletor.httpserver.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The web pages of the WAR package: file name (no leading slash) -> file bytes. It is read from
 * the first entry of the zip in res/raw.
 */
public class WARPackage implements Serializable {
	private static final long serialVersionUID = 1L;

	public HashMap<String, byte[]> files = new HashMap<String, byte[]>();
}
