/*
 * Organization entry; label, company and title start as "".
 */
package net.galletor.httpserver.model;

public class Organization {

	
	public String id;
	public int type;
	public String label = "";
	public String company = "";
	public String title = "";
}
