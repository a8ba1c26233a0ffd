/*
 * Email entry; label and address start as "", id null, type 0.
 */
package net.galletor.httpserver.model;

public class Email {

	public String id;
	public int type;
	public String label = "";
	public String address = "";
	
}
