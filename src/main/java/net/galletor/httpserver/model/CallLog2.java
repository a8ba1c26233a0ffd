/*
 * Turns call log entries into JavaScript-style object text, single-quoted values under unquoted
 * keys; listToJson wraps each entry's toJson in a calllogs array. toJson first replaces null
 * fields with empty strings and swaps the numeric phone type for its localized label. It then
 * URL-encodes name, number and that label and writes duration and age as coarse text. It looks up
 * a Mobile in ContactCache by display name, then by the number's digits, to add rawId and photo.
 */
package net.galletor.httpserver.model;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import net.galletor.httpserver.handlers.ContactCache;
import net.galletor.httpserver.util.DigitUtil;

public class CallLog2 {
	
	public String type;
	
	public String name;
	
	/**
	 * returns Unknown if number is -1.
	 */
	public String number;
	
	public String numberType;
	
	public String duration;
	
	public String date;
	
	/**
	 * Picks one unit and truncates by integer division: 59 gives "59 secs", 90 gives "1 mins",
	 * 3725 gives "1 hours". Non-numeric text stays "0 secs".
	 */
	public static String formatDuration(String duration) {
		if (duration == null || "".equals(duration)) return "0 secs";
		String ret = "0 secs";
		int secs = 0;
		try {
			secs = Integer.parseInt(duration);
			if (secs < 60) {
				ret = secs + " secs";
			} else if (secs >= 60 && secs < (60 * 60)) {
				ret = (secs / 60) + " mins";
			} else if (secs >= (60 * 60)) {
				ret = (secs / 60 / 60) + " hours";
			}
		} catch (NumberFormatException err) {
		}
		return ret;
	}
	
	public static String listToJson(ArrayList in, Context ctx) {
		if (in.size() == 0) return "{calllogs: []}";
		StringBuilder b = new StringBuilder();
		b.append("{calllogs: [");
		for (Iterator i = in.iterator(); i.hasNext();) {
			CallLog2 cl = (CallLog2) i.next();
			b.append(cl.toJson(ctx)).append(", ");
		}
		if (b.length() > 0) {
			// Removes the ", " left after the last entry; an empty list has already returned.
			b.delete(b.length() - 2, b.length());
		}
		b.append("]}");
		return b.toString();
	}
	
	private void normalizeFields() {
		this.name = (this.name == null ? "" : this.name);
		this.number = (this.number == null ? "" : this.number);
		this.numberType = (this.numberType == null ? "" : this.numberType);
		this.duration = (this.duration == null ? "" : this.duration);
		this.date = (this.date == null ? "" : this.date);
		this.type = (this.type == null ? "" : this.type);
		// A stored number of "-1" is shown as "Unknown".
		if (this.number.equals("-1")) this.number = "Unknown";
	}
	
	/**
	 * date holds epoch milliseconds and age is in seconds: a call 7,200,000 ms ago gives 7200 s,
	 * so "2 hours ago". Under a minute, or a future date, gives "0 mins ago"; non-numeric text
	 * gives "".
	 */
	public static String formatAge(String date) {
		if (date == null || "".equals(date)) return "";
		String ret = "";
		long d = 0;
		try {
			d = Long.parseLong(date);
			long now = System.currentTimeMillis() / 1000;
			long age = now - (d / 1000);
			if (age < 60) {
				ret = "0 mins ago";
			} else if (age >= 60 && age < (60 * 60)) {
				ret = (age / 60) + " mins ago";
			} else if (age >= (60 * 60) && age < (60 * 60 * 24)) {
				ret = (age / 60 / 60) + " hours ago";
			} else if (age >= (60 * 60 * 24)) {
				ret = (age / 60 / 60 / 24) + " days ago";
			}
		} catch (NumberFormatException err) {
		}
		return ret;
	}
	
	public String toJson(Context ctx) {
		normalizeFields();
		// Overwrites the field itself with the label for that Phone type code, so later reads see
		// the label; a non-numeric code becomes "".
		if (this.numberType != null && !this.numberType.equals("")) {
			try {
				this.numberType = ctx.getString(
					Phone.getTypeLabelResource(Integer.parseInt(this.numberType)));
			} catch (NumberFormatException err) {
				this.numberType = "";
			}
		}		
		StringBuilder b = new StringBuilder();
		b.append("{")
			.append("name:").append("'").append(URLEncoder.encode(this.name)).append("',")
			.append("number:").append("'").append(URLEncoder.encode(this.number)).append("',")
			.append("numberType:").append("'").append(URLEncoder.encode(this.numberType)).append("',")
			.append("duration:").append("'").append(formatDuration(this.duration)).append("',")
			.append("type:").append("'").append(this.type).append("',");		
		// Matches by display name first, then falls back to the number reduced to digits; with no
		// match, rawId and photo are left out.
		Mobile m = (Mobile) ContactCache.byDisplayName.get(this.name);
		if (m == null) {
			m = (Mobile) ContactCache.byNumber.get(DigitUtil.keepDigits(this.number));
		}
		if (m != null) {
			b.append("rawId:").append("'").append(m.personId).append("',");
			if (m.photoId != null) {
				b.append("photo:").append("'").append(m.photoId).append("',");
			}
		}
		// date is always last, so it carries no trailing comma.
		b.append("date:").append("'").append(formatAge(this.date)).append("'")
		.append("}");
		return b.toString();
	}
}
