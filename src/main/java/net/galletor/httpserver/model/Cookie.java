/*
 * A plain holder pairing a cookie value with a numeric time.
 */
package net.galletor.httpserver.model;

public class Cookie {
	public long time;
	public String value;
}
