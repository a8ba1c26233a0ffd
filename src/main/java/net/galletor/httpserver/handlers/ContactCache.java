/*
 * Keeps an in-memory index of the phone's contacts so that names can be found by person id or by
 * phone number without querying the provider each time. loadContacts reads every phone row from
 * the old Contacts.Phones provider, builds one Mobile per row and files it in the static maps and
 * in numberKeys, so it must run before the lookups can find anything. getNameByNumber tries an
 * exact digits-only match first and then a trailing-digits match against numberKeys.
 * getContactsJson serialises the cached entries once and reuses that text. The last two helpers
 * take apart text made of "Name <address>" lines.
 */
package net.galletor.httpserver.handlers;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import net.galletor.config.ErrorLog;
import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.model.Mobile;
import net.galletor.httpserver.util.DigitUtil;

public class ContactCache {
	/**
	 * Keyed by the digits-only form of each phone number; when two rows give the same digits, the
	 * later row replaces the earlier one.
	 */
	public static HashMap byNumber = new HashMap(); 
	/**
	 * Holds the same digit keys in load order, duplicates included, so the suffix search in
	 * getNameByNumber can scan them in sequence.
	 */
	public static ArrayList numberKeys = new ArrayList();
	public static HashMap byPersonId = new HashMap();
	/**
	 * loadContacts neither fills nor clears this map; getAllContacts reads it after
	 * ContactsExporter.loadAllContacts has run.
	 */
	public static HashMap byContactId = new HashMap();
	public static HashMap byDisplayName = new HashMap();
	/**
	 * Built on the first getContactsJson call and reused for as long as it is non-null.
	 */
	public static String cachedJson;
	
	/**
	 * The person id is looked up first; the number is only consulted when no contact has that id.
	 */
	public static String getNameByIdOrNumber(int id, String number) {
		Mobile contact = (Mobile)ContactCache.byPersonId.get(id);
		return contact != null ? contact.name : getNameByNumber(number);
	}
	
	public static String getNameByNumber(String number) {
		// Both the stored keys and the lookup value pass through keepDigits, so formatting such as
		// spaces or dashes does not stop an exact match.
		Mobile mobile = (Mobile)byNumber.get(DigitUtil.keepDigits(number));
		String name = "";
		if (mobile != null) {
			name = mobile.name;
		}
		else {
			//no exact match: try matching by the trailing digits
			number = DigitUtil.keepDigits(number);
			int len1 = number.length();
			// Numbers, and keys, with fewer than 6 digits are never suffix-matched; equal lengths
			// are skipped because the exact lookup above already covered them.
			if (len1 >= 6) {
				for(Iterator it = numberKeys.iterator();it.hasNext();) {
					String key = (String)it.next();
					int len2 = key.length();
					if (len2 < 6) {
						continue;
					}
					
					if (len1 > len2) {
						//key must be a suffix of the number
						int slocation = number.lastIndexOf(key);
						// Example: number "0123456789" (10 digits) and key "123456789" (9 digits)
						// give lastIndexOf 1, which is at least 10 - 9, so the key ends the number
						// and it matches.
						if (slocation > 0 && (slocation >= len1 - len2)) {
							Mobile m = (Mobile)byNumber.get(key);
							if (m != null) {
								// The first matching key in numberKeys wins, so the result depends
								// on load order.
								return m.name;
							}
						}
					}
					else if (len1 < len2) {
						//number must be a suffix of the key
						int slocation = key.lastIndexOf(number);				
						if (slocation > 0 && (slocation >= len2 - len1)) {
							Mobile m = (Mobile)byNumber.get(key);
							if (m != null) {
								return m.name;
							}
						}					
					}
				}
			}
		}
		// An empty string, not null, means no contact matched.
		return name;
	}
	
	public static void loadContacts(Context context) {
		Cursor c = context.getContentResolver().query(Contacts.Phones.CONTENT_URI, null, null, null, "name COLLATE LOCALIZED ASC");
		// With no cursor or no rows the maps are left untouched, so an earlier load stays usable.
		if (c == null || c.getCount() == 0) {
			if (c != null) {
				c.close();
			}
			return;
		}

		byNumber.clear();
		numberKeys.clear();
		byPersonId.clear();
		byDisplayName.clear();
		Log.d("RWD", "Loading contacts");

		int index = 0;
				
		try {
			while (c.moveToNext()) {
				try {
					Mobile contact = new Mobile();
					// The index is taken before the null-phone check, so skipped rows leave gaps
					// in the sequence.
					contact.index = index++;
					
					int nameIdx = c.getColumnIndex("display_name");
					contact.name = c.getString(nameIdx);

					int numberIdx = c.getColumnIndex("number");
					contact.phone = c.getString(numberIdx);				
					if (contact.phone == null) {
						continue;
					}
					
					int idIdx = c.getColumnIndex("person");
					contact.personId = c.getInt(idIdx);
		
					byPersonId.put(contact.personId, contact);
					byDisplayName.put(contact.name, contact);
					String formattedNumber = DigitUtil.keepDigits(contact.phone);
					numberKeys.add(formattedNumber);
					
					byNumber.put(formattedNumber, contact);
				}
				catch (Exception e) {
					// A failing row is printed and dropped while the loop carries on with the next
					// row.
					e.printStackTrace();
				}
			}
		} 
		catch(Exception e) {
			e.printStackTrace();
			Log.e("RWD", ErrorLog.getErrorMessage(e));
		}
		finally {
			c.close();
		}
	}
	
	public static byte[] getContactsJson(Context context, HttpExchange request) {
		if (cachedJson == null) {
			ArrayList list = new ArrayList();
			list.addAll(byNumber.values());
			// Entries are ordered by Mobile's own natural ordering.
			Collections.sort(list);
			cachedJson = Mobile.listToJson(list);
		}
		return cachedJson.getBytes();
	}	
	
	public static String[] splitLines(String s) {
		ArrayList items = new ArrayList();
		// Each of '\r' and '\n' is a separate delimiter and runs of them merge, so blank lines
		// yield no tokens.
		StringTokenizer token = new StringTokenizer(s, "\r\n");
		while(token.hasMoreTokens()) {
			String line = token.nextToken().trim();
			if (line.length() > 0) {
				items.add(line);
			}
		}
		return (String[])items.toArray(new String[0]);
	}
	
	public static String extractAddress(String s) {
		int s1 = s.indexOf('<');
		int s2 = s.indexOf('>', s1);
		// Example: "Ann <555>" gives "555"; text without a '<' before a '>' is only trimmed.
		if (s1 >= 0 && s2 > s1) {
			s = s.substring(s1 + 1, s2);
		}
		return s.trim();
	}	
	
}
