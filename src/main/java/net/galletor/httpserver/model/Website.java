/*
 * Website entry; url starts as "", id as null.
 */
package net.galletor.httpserver.model;

public class Website {

	public String id;
	public String url = "";
	
}
