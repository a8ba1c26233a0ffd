package net.galletor.httpserver.model;

/**
 * Text fields start as "" for encoding in Contact.appendAddresses. type is written unquoted.
 */
public class PostalAddressEntry {

	public String id;
	public int type;
	public String label = "";
	public String street = "";
	public String city = "";
	public String state = "";
	public String zip = "";
}
