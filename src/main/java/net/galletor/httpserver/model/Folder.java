/*
 * Holds one folder entry, writes a list of folders as a folders array of object literals, and
 * orders folders through compareTo.
 */
package net.galletor.httpserver.model;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class Folder extends BaseItem implements Comparable {
	
	public String id;
	public String rawId;
	public String name;
	public String displayName;
	public String rawName;
	public boolean hasChildren;
	public boolean isSystem;
	public String photo;
	
	public int sortOrder;
	
	/**
	 * Same shape as the call log list: each entry followed by ", ", and the last separator
	 * removed.
	 */
	public static String listToJson(ArrayList ls) {
		if (ls.size() == 0) return "{folders: []}";
		StringBuilder b = new StringBuilder();
		b.append("{folders: [");
		for (Iterator i = ls.iterator(); i.hasNext(); ) {
			Folder f = (Folder) i.next();
			b.append(f.toJson()).append(", ");
		}
		if (b.length() > 0) {
			b.delete(b.length() - 2, b.length());
		}
		b.append("]}");
		return b.toString();
	}
	
	/**
	 * The rule depends on this folder's hasChildren: with children, order by name, then system
	 * folders first, then displayName; otherwise by sortOrder.
	 */
	public int compareFolders(Folder f) {
		if (hasChildren) {
			int r = 0;
			String lowerDisplayName = null;
			// A null name on this side leaves r at 0 and moves on to the next key.
			r = (name != null ? name.compareToIgnoreCase(f.name) : r);
			if (r != 0) return r;
			// Comparing f's flag to this one's puts system folders first: this system, f not gives
			// false.compareTo(true), which is -1.
			r = Boolean.valueOf(f.isSystem).compareTo(Boolean.valueOf(this.isSystem));
			lowerDisplayName = (this.displayName != null ? this.displayName.toLowerCase() : null);
			// A null displayName on this side returns -1, placing this folder first.
			r = (r != 0 ? r : (lowerDisplayName != null ? lowerDisplayName.compareToIgnoreCase(f.displayName.toLowerCase()) : -1));
			return r;
		} else {
			if (f == null) return 1;
			// Ascending sortOrder: 3 against 5 gives -2.
			return this.sortOrder - f.sortOrder;
		}
	}
	
	/**
	 * photo is written only when set; rawName falls back to name when unset.
	 */
	public String toJson() {
		StringBuilder b = new StringBuilder();
		// id, name and rawName go through URLEncoder; rawId and photo are written raw and the
		// booleans go unquoted.
		b.append("{")
			.append("rawId:").append("'").append(this.rawId).append("',")
			.append("id:").append("'").append(URLEncoder.encode(this.id)).append("',")
			.append("name:").append("'").append(URLEncoder.encode(this.name)).append("',")
			.append("rawName:").append("'").append(URLEncoder.encode(this.rawName != null ? this.rawName : this.name)).append("',")
			.append("hasChildren:").append(this.hasChildren).append(",")
			.append("isSystem:").append(this.isSystem);
		if (this.photo != null) {
			b.append(",").append("photo:").append("'").append(this.photo).append("'");
		}
		b.append("}");
		return b.toString();
	}

	public int compareTo(Object o) {
		return compareFolders((Folder) o);
	}
	
}
