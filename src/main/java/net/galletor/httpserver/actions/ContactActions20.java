/*
 * Rebuilds the shared contact caches held in ContactActions16 from the Android contacts provider.
 * loadAllContacts clears those caches and IDS, then collects the contact IDs of raw contacts not
 * flagged as deleted. It then calls queryAllPhoneNumbersForContact, which walks every phone row
 * sorted by display name and keeps only rows whose contact ID is in IDS. IDS is shared static
 * state that must be filled before the phone query runs and is emptied afterward, so running the
 * phone query while IDS is empty adds nothing.
 */
package net.galletor.httpserver.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;

import net.galletor.httpserver.model.Mobile;
import net.galletor.httpserver.util.DigitUtil;

public class ContactActions20 {
	/**
	 * Contact IDs of live raw contacts, filled and emptied within loadAllContacts; several raw
	 * contacts can share one contact ID, so duplicates may occur, which contains() tolerates.
	 */
	private static ArrayList<Integer> IDS = new ArrayList<Integer>();
	
	public static void loadAllContacts(Context ctx){
		// Clearing happens before the query, so a null cursor leaves all caches empty rather than
		// stale.
		ContactActions16.CONTACTS.clear();
		ContactActions16.CLEAN_NUMBERS.clear();
		ContactActions16.CONTACTS_IDMAP.clear();
		IDS.clear();
		Log.d("Remote Mobile", "Load all contacts for 2.0+");
		String[] projection = {
				RawContacts.CONTACT_ID,
				RawContacts.DELETED
		};
		
		ContentResolver cr = ctx.getContentResolver();
		Cursor rawContactCursor = cr.query(
				RawContacts.CONTENT_URI, 
				projection,
				null,
				null,
				null);
		if(rawContactCursor != null){
			int contactIdIndex = rawContactCursor.getColumnIndex(RawContacts.CONTACT_ID);
			int deletedIndex = rawContactCursor.getColumnIndex(RawContacts.DELETED);
			if (rawContactCursor.moveToFirst()) {
			    while (!rawContactCursor.isAfterLast()) {
			    	int contactId = rawContactCursor.getInt(contactIdIndex);
			    	// Only a DELETED value of exactly 1 excludes a row; every other value counts
			    	// as live.
			    	boolean deleted = rawContactCursor.getInt(deletedIndex) == 1;
			    	
			    	if(!deleted){
			    		IDS.add(contactId);
			    	}
			    	
			    	rawContactCursor.moveToNext();
			    }
			}
			rawContactCursor.close();
			
			// Must run after the ID pass because it filters phone rows against IDS.
			queryAllPhoneNumbersForContact(ctx);
			
			IDS.clear();
		}
	}
	
	public static void queryAllPhoneNumbersForContact(Context ctx){
		int rid, cid;
		
		String[] projection = {
				Phone.RAW_CONTACT_ID,
				Phone.CONTACT_ID,
				Phone.DISPLAY_NAME,
				Phone.PHOTO_ID,
				Phone.NUMBER,
				Phone.TYPE
		};
		
		ContentResolver cr = ctx.getContentResolver();
		Cursor phoneCursor = cr.query(
				Phone.CONTENT_URI, 
                projection,
                null, 
                null,
                Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		
		if (phoneCursor.moveToFirst()) {
			int ridIndex = phoneCursor.getColumnIndex(Phone.RAW_CONTACT_ID);
			int cidIndex = phoneCursor.getColumnIndex(Phone.CONTACT_ID);
			int phoneIndex = phoneCursor.getColumnIndex(Phone.NUMBER);
			int nameIndex = phoneCursor.getColumnIndex(Phone.DISPLAY_NAME);
			int photoIndex = phoneCursor.getColumnIndex(Phone.PHOTO_ID);
			// Numbering starts at 1 and advances only for rows that pass the ID filter, including
			// rows later dropped for a null number: rows A (kept), B (null number), C (kept) get 1
			// and 3.
			int index = 1;
			
			while(!phoneCursor.isAfterLast()){
				rid = phoneCursor.getInt(ridIndex);
				cid = phoneCursor.getInt(cidIndex);
				
				if(!IDS.contains(cid)){
					phoneCursor.moveToNext();
					continue;
				}
				
				Mobile mob = new Mobile();
				mob.index = index++;
				mob.personId = rid;
				mob.phone = phoneCursor.getString(phoneIndex);
				mob.photoId = phoneCursor.getString(photoIndex);
				if(mob.phone == null) {
					phoneCursor.moveToNext();
					continue;
				}
				
				mob.name = phoneCursor.getString(nameIndex);
				// Keyed by raw contact ID, so a raw contact with several numbers keeps only its
				// last row here, while CONTACTS is keyed by the digits-only number and
				// CLEAN_NUMBERS receives that number for every accepted row.
				ContactActions16.CONTACTS_IDMAP.put(mob.personId, mob);
				String phoneClean = DigitUtil.keepDigits(mob.phone);
				ContactActions16.CONTACTS.put(phoneClean, mob);
				ContactActions16.CLEAN_NUMBERS.add(phoneClean);
				
				phoneCursor.moveToNext();
			}								
		}
		// Counts distinct raw contact IDs, not phone numbers.
		Log.v("Remote Mobile", "Total contacts: " + ContactActions16.CONTACTS_IDMAP.size());
		
		phoneCursor.close();
	}
}
