package net.galletor.httpserver.model;

/**
 * Plain data holder. deleted defaults to 0 and the other fields to null.
 */
public class ContactGroup {

	public String id;
	/**
	 * The name of the account.
	 */
	public String name;
	
	public String title;
	
	public String systemId;
	public int deleted;
}
