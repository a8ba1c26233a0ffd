/*
 * The shared "true" reply body, encoded with the platform's default charset.
 */
package net.galletor.httpserver.handlers;

public class ResponseBytes {
	public static final byte[] TRUE_BYTES = "true".getBytes();
}
