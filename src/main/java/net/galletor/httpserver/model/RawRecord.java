package net.galletor.httpserver.model;

/**
 * Plain holder of a sort position and a tag, with no logic.
 */
public class RawRecord {
	
	public int sortOrder;
	
	public String tag;

}
