/*
 * Instant messaging entry; protocolLabel and account start as "".
 */
package net.galletor.httpserver.model;

public class InstantMessage {

	public String id;
	public int protocol;
	public String protocolLabel = "";
	public String account = "";
	
}
