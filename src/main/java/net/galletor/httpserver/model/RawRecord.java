package net.galletor.httpserver.model;

/**
 * Plain holder of a type number (sortOrder) and its label (tag), with no logic.
 */
public class RawRecord {
	
	public int sortOrder;
	
	public String tag;

}
