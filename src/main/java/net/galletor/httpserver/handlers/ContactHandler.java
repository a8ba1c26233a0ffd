/*
 * Answers the HTTP server's contact requests by reading the Android ContactsContract provider and
 * the maps in ContactCache. getContactListResponse returns either the group list or the members of
 * one group, where the group id "-1" stands for the pseudo group holding all contacts.
 * getContactDetail turns a raw contact's Data rows into a Contact, and writePhoto streams a photo
 * blob as PNG. getGroupEmails and getEmailsByQuery both end in getEmailsByIds, which lists one
 * mobile number per display name as "Name <number>" lines. Most responses are byte arrays of JSON
 * or plain text, and many failures are reported as text starting with "Error: ".
 */
package net.galletor.httpserver.handlers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import net.galletor.config.ErrorLog;
import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.RequestUtil;
import net.galletor.httpserver.model.ContactGroup;
import net.galletor.httpserver.model.Contact;
import net.galletor.httpserver.model.Email;
import net.galletor.httpserver.model.ContactFolder;
import net.galletor.httpserver.model.InstantMessage;
import net.galletor.httpserver.model.Mobile;
import net.galletor.httpserver.model.Organization;
import net.galletor.httpserver.model.PhoneNumber;
import net.galletor.httpserver.model.PostalAddressEntry;
import net.galletor.httpserver.model.Website;
import net.galletor.httpserver.util.ImageUtil;

public class ContactHandler {
	
	public static ArrayList getContactGroups(Context c) {
		ArrayList list = new ArrayList();
		// ACCOUNT_TYPE is requested here but not read from the cursor below.
		String[] from = { Groups._ID, Groups.TITLE, Groups.SYSTEM_ID, Groups.DELETED, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE};
		Cursor cursor = c.getContentResolver().query(Groups.CONTENT_URI, from, null, null, "title asc");
		if (cursor != null) {
			int groupIdIdx = cursor.getColumnIndex(Groups._ID);
			int groupTitleIdx = cursor.getColumnIndex(Groups.TITLE);
			int systemIdIdx = cursor.getColumnIndex(Groups.SYSTEM_ID);
			int deletedIdx = cursor.getColumnIndex(Groups.DELETED);
			int accountNameIdx = cursor.getColumnIndex(Groups.ACCOUNT_NAME);
			
			if (cursor.moveToFirst()) {
				while(!cursor.isAfterLast()) {
					ContactGroup model = new ContactGroup();
					model.id = cursor.getString(groupIdIdx);
					// A null title becomes "" so later code can call equals on it.
					model.title = cursor.isNull(groupTitleIdx) ? "" : cursor.getString(groupTitleIdx);
					model.systemId = cursor.getString(systemIdIdx);
					model.deleted = cursor.getInt(deletedIdx);
					model.name = cursor.getString(accountNameIdx);					
					list.add(model);

					cursor.moveToNext();
				}
			}
			cursor.close();				
			
			//pseudo group holding all contacts
			ContactGroup model = new ContactGroup();
			model.id = "-1";
			model.title = "All Contacts";
			model.systemId = null;
			model.deleted = 0;
			model.name = "";
			list.add(model);
		}
		return list;
	}	
	public static ArrayList getAllContacts(Context c, String groupId, String accountName) {
		// This must run first, because the loop below looks each contact up in
		// ContactCache.byContactId.
		ContactsExporter.loadAllContacts(c);
		
		ArrayList list = new ArrayList();
		String[] from = { RawContacts.CONTACT_ID, RawContacts.DELETED };
		
		Cursor cursor = c.getContentResolver().query(RawContacts.CONTENT_URI, from, null, null, null);
		if (cursor != null) {
			int contactIdIdx = cursor.getColumnIndex(RawContacts.CONTACT_ID);
			int deletedIdx = cursor.getColumnIndex(RawContacts.DELETED);
			HashSet seen = new HashSet();
			
			if (cursor.moveToFirst()) {
				while(!cursor.isAfterLast()) {
					int contactId = cursor.getInt(contactIdIdx);
					boolean deleted = (cursor.getInt(deletedIdx) == 1);
					
					//a contact aggregated from several raw contacts is listed once
					if (deleted == false && seen.add(contactId)) {
						Mobile mobile = (Mobile)ContactCache.byContactId.get(contactId);
						// Contacts with no cached entry are left out of the list.
						if (mobile != null) {
							ContactFolder model = new ContactFolder();
							model.rawId = mobile.personId + "";
							model.id = mobile.contactId + "";
							model.index = mobile.index;
							model.name = mobile.name;
							model.rawName = mobile.name;
							model.photoId = mobile.photoId;
							model.hasChildren = false;
							list.add(model);
						}
					}

					cursor.moveToNext();
				}
			}
			cursor.close();
			Collections.sort(list);
		}
		return list;
	}
	
	public static Contact getContactDetail(Context c, String rawContactId) {
		// The literal id "undefined" returns null without querying the provider.
		if ("undefined".equals(rawContactId)) {
			return null;
		}

		String[] projection = { Data._ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9 };
		String w = Data.RAW_CONTACT_ID + "=?";
		String[] in = { rawContactId };
		
		Cursor cursor = c.getContentResolver().query(Data.CONTENT_URI, projection, w, in, null);
		if (cursor == null) {
			return null;
		}
		
		int idIdx = cursor.getColumnIndex(Data._ID);
		int mimeIdx = cursor.getColumnIndex(Data.MIMETYPE);		
		int d1Idx = cursor.getColumnIndex(Data.DATA1);
		int d2Idx = cursor.getColumnIndex(Data.DATA2);
		int d3Idx = cursor.getColumnIndex(Data.DATA3);
		int d4Idx = cursor.getColumnIndex(Data.DATA4);
		int d5Idx = cursor.getColumnIndex(Data.DATA5);
		int d7Idx = cursor.getColumnIndex(Data.DATA7);
		int d8Idx = cursor.getColumnIndex(Data.DATA8);
		int d9Idx = cursor.getColumnIndex(Data.DATA9);
		
		Contact model = new Contact();
		model.id = rawContactId;
		// Each Data row is dispatched on its MIME type; single-valued kinds such as the name,
		// nickname or note keep the last row seen, while phones, emails, organisations, IMs,
		// addresses and websites accumulate.
		if (cursor.moveToFirst()) {
			while(!cursor.isAfterLast()) {
				String mime = cursor.getString(mimeIdx);
				
				if (mime.equals(StructuredName.CONTENT_ITEM_TYPE)) {
					model.structureId = cursor.getString(idIdx);
					// For structured names DATA2 is the given name and DATA3 the family name.
					model.firstName = cursor.getString(d2Idx);
					model.lastName = cursor.getString(d3Idx);
				}
				else if (mime.equals(Phone.CONTENT_ITEM_TYPE)) {
					PhoneNumber phone = new PhoneNumber();
					phone.id = cursor.getString(idIdx);
					phone.phoneNo = cursor.getString(d1Idx);
					phone.type = cursor.getInt(d2Idx);
					// getTypeLabel turns the numeric type into display text, using the custom
					// label in DATA3 when one is set.
					phone.label = Phone.getTypeLabel(c.getResources(), phone.type, cursor.getString(d3Idx)).toString();
					model.phoneNumbers.add(phone);
				}
				else if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
					Email email = new Email();
					email.id = cursor.getString(idIdx);
					email.address = cursor.getString(d1Idx);
					email.type = cursor.getInt(d2Idx);
					email.label = ContactsContract.CommonDataKinds.Email.getTypeLabel(c.getResources(), email.type, cursor.getString(d3Idx)).toString();
					model.emails.add(email);
				}
				else if (mime.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
					Organization org = new Organization();
					org.id = cursor.getString(idIdx);
					org.company = cursor.getString(d1Idx);
					org.type = cursor.getInt(d2Idx);
					// For organisations DATA1 is the company and DATA4 the job title.
					org.title = cursor.getString(d4Idx);					
					org.label = ContactsContract.CommonDataKinds.Organization.getTypeLabel(c.getResources(), org.type, cursor.getString(d3Idx)).toString();
					model.orgs.add(org);
				}				
				else if (mime.equals("vnd.android.cursor.item/sip_address")) {
					model.internetCallId = cursor.getString(idIdx);
					model.internetCall = cursor.getString(d1Idx);
				}
				else if (mime.equals(Im.CONTENT_ITEM_TYPE)) {
					InstantMessage im = new InstantMessage();
					im.id = cursor.getString(idIdx);
					im.account = cursor.getString(d1Idx);
					im.protocol = cursor.getInt(d5Idx);  //protocol is stored in data5
					im.protocolLabel = c.getString(Im.getProtocolLabelResource(im.protocol));
					model.ims.add(im);
				}				
				else if (mime.equals(Nickname.CONTENT_ITEM_TYPE)) {
					model.nicknameId = cursor.getString(idIdx);
					model.nickname = cursor.getString(d1Idx);
				}
				else if (mime.equals(Note.CONTENT_ITEM_TYPE)) {
					model.notesId = cursor.getString(idIdx);
					model.notes = cursor.getString(d1Idx);
				}
				else if (mime.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
					PostalAddressEntry entry = new PostalAddressEntry();
					entry.id = cursor.getString(idIdx);
					// Street, city, region and postcode come from DATA4, DATA7, DATA8 and DATA9.
					entry.street = cursor.getString(d4Idx);
					entry.city = cursor.getString(d7Idx);
					entry.state = cursor.getString(d8Idx);
					entry.zip = cursor.getString(d9Idx);
					entry.type = cursor.getInt(d2Idx);
					entry.label = ContactsContract.CommonDataKinds.Email.getTypeLabel(c.getResources(), entry.type, cursor.getString(d3Idx)).toString();
					model.addresses.add(entry);
				}
				else if (mime.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
					Website site = new Website();
					site.id = cursor.getString(idIdx);
					site.url = cursor.getString(d1Idx);
					model.websites.add(site);
				}
				cursor.moveToNext();
			}
		}
		cursor.close();		
		
		// With no matching rows this is a Contact whose only field set is the id.
		return model;
	}
	
	public static void writePhoto(Context context, HttpExchange r, String photoId, boolean plainDecode) throws IOException {
 		// The photo is read by the Data row's _id, not by contact id; data15 is the column that
 		// holds the image bytes.
 		Cursor c = context.getContentResolver().query(
				Data.CONTENT_URI,
				new String[] { "data15"}, 
				"_id=?", 
				new String[] { String.valueOf(photoId) },
				null);
		
		if (c == null) {
			r.sendResponseHeaders(404, 0L);
			return;
		}

		OutputStream out = r.getResponseBody();
		if (c.moveToFirst()) {
			int photoIdx = c.getColumnIndex("data15");
			byte[] data = c.getBlob(photoIdx);
			c.close();
			
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			
			Bitmap bmp = null;
			// plainDecode decodes the stored bytes as they are; otherwise
			// ImageUtil.createContactPhotoIcon builds the image from the same stream.
			if (plainDecode) {
				bmp = BitmapFactory.decodeStream(stream);
			}
			else {
				bmp = ImageUtil.createContactPhotoIcon(context, stream);
			}
			// Bytes that do not decode to an image give a 404 instead of an empty 200.
			if (bmp == null) {
				r.sendResponseHeaders(404, 0L);
				return;
			}
			
			r.sendResponseHeaders(200, 0L);
			r.getResponseHeaders().set("Content-Type", "image/png");
			// PNG is lossless, so the quality argument 75 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 75, out);
			out.close();
		}
		else {
			c.close();
			Log.v("RWD", "photo not found: " + photoId);
			r.sendResponseHeaders(404, 0L);
		}		
	}
	
	public static byte[] getContactListResponse(Context context, HttpExchange request) {
		URI uri = request.getRequestURI();
		String q = uri.getRawQuery();
		String groupId = RequestUtil.getParameter(q, "id");
		
		ArrayList list = new ArrayList(); 
		// A missing id or "/" means the client asked for the top level, which lists groups rather
		// than contacts.
		if (groupId == null || groupId.equals("/")) {
			//from all contact groups
			ArrayList groups = ContactHandler.getContactGroups(context);
			for(Iterator it = groups.iterator(); it.hasNext();) {
				ContactGroup model = (ContactGroup)it.next();
				// Groups flagged as deleted are hidden from the list.
				if (model.deleted == 1) {
					continue;
				}
				
				ContactFolder folder = new ContactFolder();
				folder.id = model.id;
				folder.hasChildren = true;
				// A group with a system id is named by that id plus its account, a named account
				// group by title plus account, and any other group, such as "All Contacts", by its
				// title alone.
				folder.isSystem = (model.systemId != null);
				if (folder.isSystem) {
					folder.name = new StringBuilder().append(model.systemId).append(" <").append(model.name).append(">").toString();
					folder.rawName = model.systemId;
				}
				else if (model.name != null && model.name.length() > 0) {
					folder.name = new StringBuilder().append(model.title).append(" <").append(model.name).append(">").toString();
					folder.rawName = model.title;
				}
				else {
					folder.name = model.title;
					folder.rawName = model.title;
				}
				//treat the starred group like a system group
				if (model.title.equals("Starred in Android")) {
					folder.isSystem = true;
				}

				folder.accountName = model.name; //account name
				list.add(folder);
 			}
		} 
		else {
			if ("-1".equals(groupId)) {
				list = getAllContacts(context, groupId, "");
			}
			else {
				list = getContactsInGroup(context, groupId);
			}
		}
	
		// Groups and contacts alike are ordered by ContactFolder's natural ordering before being
		// turned into JSON.
		Collections.sort(list);
		
		String json = ContactFolder.toJSON(list);
		return json.getBytes();
	}
	
	public static String findGroupId(Context context, String accountName, String accountType) {
		String gid = null;
		String[] projection = { Groups._ID, Groups.TITLE, Groups.SYSTEM_ID };
		
		// String.valueOf turns a null account name or type into the text "null", which is then
		// matched literally.
		String w = Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND " + Groups.DELETED + "=0";
		String[] in = { String.valueOf(accountName), String.valueOf(accountType) };
		Cursor cursor = context.getContentResolver().query(Groups.CONTENT_URI, projection, w, in, "title asc");

		if (cursor != null) {
			int groupIdIdx = cursor.getColumnIndex(Groups._ID);
			int groupTitleIdx = cursor.getColumnIndex(Groups.TITLE);
			int systemIdIdx = cursor.getColumnIndex(Groups.SYSTEM_ID);

			if (cursor.moveToFirst()) {
				ContactGroup model = new ContactGroup();
				String firstGroupId = null;
				String contactsGroupId = null;
				
				while(!cursor.isAfterLast()) {
					model.id = cursor.getString(groupIdIdx);
					model.title = cursor.getString(groupTitleIdx);
					model.systemId = cursor.getString(systemIdIdx);

					if (firstGroupId == null) {
						firstGroupId = model.id;
					}
					// Example: groups titled "Family" and "My Contacts", with the second having a
					// system id starting with "Contacts", give the second id; without such a group
					// the first by title, "Family", is returned; with no rows the result is null.
					if (model.systemId != null && model.systemId.startsWith("Contacts")) {
						contactsGroupId = model.id;
						break;
					}
					cursor.moveToNext();
				}
				gid = (contactsGroupId != null ? contactsGroupId : firstGroupId);
			}
			cursor.close();
		}
		return gid;
	}
	
	public static ArrayList getContactsInGroup(Context c, String groupId) {
		ArrayList list = new ArrayList();
		String[] from = { GroupMembership.RAW_CONTACT_ID, GroupMembership.CONTACT_ID };
		// Only Data rows of the group-membership kind whose group row id equals groupId are
		// selected.
		String whereClause = GroupMembership.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "' AND " + GroupMembership.GROUP_ROW_ID + "=?";
		String[] whereArgs = { String.valueOf(groupId) };
		Cursor cursor = c.getContentResolver().query(Data.CONTENT_URI, from, whereClause, whereArgs, null);
		
		if (cursor != null) {
			int rawContactIdIdx = cursor.getColumnIndex(GroupMembership.RAW_CONTACT_ID);
			int contactIdIdx = cursor.getColumnIndex(GroupMembership.CONTACT_ID); 
			
			if (cursor.moveToFirst()) {
				while(!cursor.isAfterLast()) {
					ContactFolder model = new ContactFolder();
					model.rawId = cursor.getString(rawContactIdIdx);
					model.id = cursor.getString(contactIdIdx);
					
					// The raw contact id is looked up in byPersonId, the person id loaded into
					// ContactCache.
					Mobile mobile = (Mobile)ContactCache.byPersonId.get(Integer.parseInt(model.rawId));
					if (mobile == null) {
						try {
							// Members missing from the cache are named from their Data rows as
							// "first last", with index 0 and no photo.
							Contact c2 = ContactHandler.getContactDetail(c, model.rawId);
							model.index = 0;
							model.name = c2.firstName + " " + (c2.lastName != null ? c2.lastName : "");
							model.rawName = model.name;
							model.photoId = null;							
						}
						catch (Exception e) {
							// If the detail lookup throws, the member is skipped and the cursor
							// still advances before continuing.
							Log.e("RWD", "get contact detail by rawid failed: " + model.rawId);
							cursor.moveToNext();
							continue;
						}
						Log.e("RWD", "Can't find raw contact id: " + model.rawId);
					}
					else {
						model.index = mobile.index;
						model.name = mobile.name;
						model.rawName = mobile.name;
						model.photoId = mobile.photoId;
					}
					model.hasChildren = false;
					list.add(model);
					cursor.moveToNext();
				}
			}
			cursor.close();
			Collections.sort(list);
		}
		return list;
	}
	
	public static byte[] getContactDetailResponse(Context context, HttpExchange request) {
		URI uri = request.getRequestURI();
		String q = uri.getRawQuery();
		String contactId = RequestUtil.getParameter(q, "id");
		
		String out = "";
		try {
			Contact model = getContactDetail(context, contactId);
			if (model != null) {
				out = model.toJson();
			} 
			else {
				// A null detail, for example from an unknown or "undefined" id, becomes this
				// message rather than JSON.
				out = "Error: can't find this contact on phone side now, please refresh contact window and try again.";
			}
		}
		catch(Exception e) {
			out = "Error: " + ErrorLog.getErrorMessage(e);
		}		
		return out.getBytes();
	}	
	
	public static void getPhoto(Context context, HttpExchange request) throws IOException {
		URI uri = request.getRequestURI();
		String q = uri.getRawQuery();
		String photoId = RequestUtil.getParameter(q, "id");
		// Passes false so the stored photo goes through ImageUtil.createContactPhotoIcon.
		writePhoto(context, request, photoId, false);	
	}
	
	public static byte[] getEmailsByIds(Context context, String theIds) {
		// Ids are separated by ';', and empty pieces are skipped below.
		String ids[] = theIds.split(";");
		
		StringBuilder w = new StringBuilder("");
		for(int i=0;i<ids.length;i++) {
			String id = ids[i];
			if (id.length() > 0) {
				// Example: "12;;34;" builds raw_contact_id='12' OR raw_contact_id='34' once the
				// trailing " OR " is removed; sqlEscapeString quotes each id.
				w.append(GroupMembership.RAW_CONTACT_ID + "=" + DatabaseUtils.sqlEscapeString(id)).append(" OR ");
			}
		}

		int wlen = w.length();
		
		byte[] outemail = "".getBytes();
		
		if (wlen > 0) {
			//drop the trailing " OR "
			w.delete(wlen - 4, wlen);
			StringBuilder liststr = new StringBuilder("");
			
			try {
				String[] from = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE };
				Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, from, w.toString(), null, "display_name COLLATE LOCALIZED ASC");
				if (c.moveToFirst()) {
					int numberIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					int nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);			
					int typeIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);			
					while(!c.isAfterLast()) {
						int type = c.getInt(typeIdx);
						// Only numbers typed as mobile are listed.
						if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
							String name = c.getString(nameIdx);
							// Prefixing "\r\n" lets the check match a name at the start of a line,
							// so only the first mobile number for each display name is kept, in
							// display-name order.
							if (("\r\n" + liststr).indexOf("\r\n" + name + " <") == -1) {
								// Each line has the "Name <number>" shape that splitLines and
								// extractAddress take apart.
								liststr.append(name).append(" <").append(c.getString(numberIdx)).append(">\r\n");
							}
						}
						c.moveToNext();
					}
				}			
				c.close();			
				outemail = liststr.toString().getBytes();			
			}
			catch(Exception e) {
				String errmsg = ErrorLog.getErrorMessage(e);
				outemail = ("Error: " + errmsg).getBytes();
			}
		}
		else {
			// Input with no usable ids returns this message without querying the provider.
			outemail = "Error: no mobile numbers found!".getBytes();
		}
		return outemail;		
	}	
	
	public static void getPhotoDecoded(Context context, HttpExchange request) throws IOException {
		URI uri = request.getRequestURI();
		String q = uri.getRawQuery();
		String photoId = RequestUtil.getParameter(q, "id");
		// Passes true so the stored photo is decoded as it is.
		writePhoto(context, request, photoId, true);	
	}
	
	public static byte[] callNumber(Context context, HttpExchange request) {
		URI uri = request.getRequestURI();
		String q = uri.getRawQuery();
		String phoneNo = RequestUtil.getParameter(q, "phoneNo");
		// "true" is the success reply; any exception while starting the call is returned as
		// "Error: " text instead.
		String message = "true";
		try {
			Intent i = new Intent(Intent.ACTION_CALL);  
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    //required when starting from a non-activity context
			// Uri.encode escapes characters such as '#' so they survive in the tel: URI.
			i.setData(Uri.parse("tel:" + Uri.encode(phoneNo)));
			context.startActivity(i);
		}
		catch(Exception e) {
			message = "Error: " + ErrorLog.getErrorMessage(e);
		}		
		return message.getBytes();
	}
	
	public static byte[] getAccounts(Context context, HttpExchange request) {
		Account[] accounts = AccountManager.get(context).getAccounts();
		StringBuilder output = new StringBuilder();
		for(int i=0;i<accounts.length;i++) {
			Account acc = accounts[i];		
			// Each account becomes one "name (type)" line ending in "\r\n".
			output.append(acc.name).append(" (").append(acc.type).append(")\r\n");
		}
		return output.toString().getBytes();
	}	
	
	public static byte[] getGroupEmails(Context context, HttpExchange request) {
		URI uri = request.getRequestURI();
		String q = uri.getRawQuery();
		String groupId = RequestUtil.getParameter(q, "id");
		
		// The raw ids of the group's members are joined with ';' into the same form
		// getEmailsByQuery takes from its "ids" parameter.
		ArrayList list = getContactsInGroup(context, groupId);
		StringBuilder rs = new StringBuilder("");
		for(Iterator it = list.iterator();it.hasNext();) {
			ContactFolder item = (ContactFolder)it.next();
			rs.append(item.rawId).append(";");
		}
		return getEmailsByIds(context, rs.toString());
	}
	
	public static byte[] getEmailsByQuery(Context context, HttpExchange request) {
		URI uri = request.getRequestURI();
		String q = uri.getRawQuery();
		// The "ids" parameter holds raw contact ids separated by ';', as getEmailsByIds expects.
		String ids = RequestUtil.getParameter(q, "ids");	
		return getEmailsByIds(context, ids);
	}	
}
