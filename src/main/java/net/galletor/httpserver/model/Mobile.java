package net.galletor.httpserver.model;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

/**
 * One phone number of a contact, as the contact caches keep it. index is the load order (the
 * contacts are loaded sorted by name), personId the raw contact id, photoId the id of the photo
 * data row, if any, typeLabel the number's type label.
 */
public class Mobile implements Comparable<Mobile> {

	public int index;
	public String name;
	public String phone;
	public int personId;
	public String photoId;
	public int contactId;
	public String typeLabel;

	/**
	 * Same literal format and trailing-separator trim as CallLog2.listToJson.
	 */
	public static String listToJson(List mobiles) {
		if (mobiles.size() == 0) return "{mobiles: []}";
		StringBuilder b = new StringBuilder();
		b.append("{mobiles: [");
		for (Iterator i = mobiles.iterator(); i.hasNext(); ) {
			Mobile m = (Mobile) i.next();
			b.append("{")
				.append("index: ").append(m.index).append(", ")
				.append("name: ").append("'").append(URLEncoder.encode(m.name == null ? "" : m.name)).append("', ")
				.append("phone: ").append("'").append(URLEncoder.encode(m.phone)).append("', ")
				.append("personId: ").append("'").append(m.personId).append("', ")
				.append("contactId: ").append("'").append(m.contactId).append("'");
			if (m.photoId != null) {
				b.append(", ").append("photo: ").append("'").append(m.photoId).append("'");
			}
			b.append("}, ");
		}
		b.delete(b.length() - 2, b.length());
		b.append("]}");
		return b.toString();
	}

	/**
	 * Orders by load order.
	 */
	public int compareTo(Mobile another) {
		return index - another.index;
	}
}
