/*
 * Holds one folder row and serializes it to an object literal, with a static helper that wraps a
 * list under a folders key. compareTo orders folders for sorting. init ignores its cursor, so
 * callers set the fields directly.
 */
package net.galletor.httpserver.model;

import android.database.Cursor;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ContactFolder extends Model implements Comparable<ContactFolder> {
    public String rawId;
	public String id, name, rawName, photoId, accountName;
	public boolean hasChildren, isSystem;
	public int index;
	
	@Override
	public void init(Cursor c) {
	}
	
	@Override
	public String toJSON() {
		StringBuilder builder = new StringBuilder();
		builder.append("{")
				.append("rawId:").append("'").append(rawId).append("',")
				.append("id:").append("'").append(URLEncoder.encode(id)).append("',")
				.append("name:").append("'").append(URLEncoder.encode(name)).append("',")
				.append("rawName:").append("'").append(URLEncoder.encode(rawName)).append("',")
				.append("hasChildren:").append(hasChildren).append(",")
				.append("isSystem:").append(isSystem)
				;
		
		// The photo key appears only when photoId is set.
		if (photoId != null) {
		    builder.append(",").append("photo:").append("'").append(photoId).append("'");
		}
		
		builder.append("}");
		return builder.toString();
	}
	
	public static String toJSON(ArrayList<ContactFolder> folders) {
		if (folders.size() != 0) {
			StringBuilder builder = new StringBuilder();
			builder.append("{");

			builder.append("folders: [");

			for (ContactFolder folder : folders) {
				builder.append(folder.toJSON()).append(", ");
			}

			if (builder.length() > 0)
				builder.delete(builder.length() - 2, builder.length());

			builder.append("]");

			builder.append("}");
			return builder.toString();
		} else {
			return "{folders: []}";
		}
	}
	
	/**
	 * Folders with children order by account (case-insensitive), then system folders first, then
	 * name; a missing account or name sorts first. Other folders order by ascending index.
	 */
	public int compareTo(ContactFolder another) {
		int rs = 0;
		if (hasChildren) {
			if (accountName != null || another.accountName != null) {
				rs = accountName == null ? -1 : another.accountName == null ? 1
						: accountName.compareToIgnoreCase(another.accountName);
				if (rs != 0) {
					return rs;
				}
			}
			
			// Compares the other folder's flag to this one so system folders come first: this
			// false and another true gives 1, placing this after.
			rs = Boolean.valueOf(another.isSystem).compareTo(isSystem);
			if (rs != 0) {
				return rs;
			}

			if (name != null && another.name != null) {
				rs = name.toLowerCase().compareToIgnoreCase(
						another.name.toLowerCase());
			} else {
				// A folder with a null name sorts before a named one; two null names are equal.
				rs = name != null ? 1 : another.name == null ? 0 : -1;
			}
		} else {
			if (another == null)
				rs = 1;
			else
				rs = index - another.index;
		}

		return rs;
	}
}
