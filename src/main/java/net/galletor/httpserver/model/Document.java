package net.galletor.httpserver.model;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A file in a folder listing: its path, name, size in bytes and last change date.
 */
public class Document extends BaseItem implements Comparable {
	
	public String id;
	public String name;
	public long size;
	public String date;
	
	/**
	 * Same literal format and trailing-separator trim as Folder.listToJson.
	 */
	public static String toJSON(ArrayList ls) {
		if (ls.size() == 0) return "{files: []}";
		StringBuilder b = new StringBuilder();
		b.append("{files: [");
		for (Iterator i = ls.iterator(); i.hasNext(); ) {
			Document d = (Document) i.next();
			b.append(d.toJson()).append(", ");
		}
		b.delete(b.length() - 2, b.length());
		b.append("]}");
		return b.toString();
	}
	
	public String toJson() {
		StringBuilder b = new StringBuilder();
		b.append("{")
			.append("id:").append("'").append(URLEncoder.encode(this.id)).append("',")
			.append("name:").append("'").append(URLEncoder.encode(this.name)).append("',")
			.append("size:").append(this.size).append(",")
			.append("date:").append("'").append(this.date).append("'");
		b.append("}");
		return b.toString();
	}
	
	/**
	 * Files sort by name ignoring case.
	 */
	public int compareTo(Object o) {
		return name.compareToIgnoreCase(((Document) o).name);
	}
}
