package net.galletor.httpserver.model;

/**
 * Plain data holder. count defaults to 0 and the other fields to null.
 */
public class Account2 {

	public String id;
	/**
	 * The name of the account.
	 */
	public String name;
	
	public String title;
	
	public String extra;
	public int count;
}
