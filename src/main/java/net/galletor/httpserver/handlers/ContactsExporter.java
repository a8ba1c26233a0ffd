/*
 * Builds an in-memory phone-contact cache and a table of localized contact type labels for the
 * HTTP server. loadAllContacts collects the contact IDs of raw contacts not flagged as deleted
 * into the static contactIds list. It then calls loadPhoneNumbers, which walks every phone data
 * row and files a Mobile into the ContactCache collections for each row whose contact ID is in
 * that list. contactIds is cleared before and after that pass, so the public loadPhoneNumbers
 * called on its own finds an empty list and caches nothing. exportJson does not touch the cache:
 * it turns fixed type-code tables into a brace-delimited text body.
 */
package net.galletor.httpserver.handlers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.Log;

import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.model.Mobile;
import net.galletor.httpserver.model.RawRecord;
import net.galletor.httpserver.util.DigitUtil;

import java.util.ArrayList;

public class ContactsExporter
{
	/**
	 * Contact IDs gathered by loadAllContacts, stored as boxed Integers. The contains check in
	 * loadPhoneNumbers matches because the int it passes is boxed to an equal Integer. An ID can
	 * appear once per raw contact that shares it, which does not change that check.
	 */
	private static ArrayList contactIds = new ArrayList();

	/**
	 * Load all contact to local cache.
	 * */
	public static void loadAllContacts(Context context) {
		// All five cache collections and the ID list are emptied first, so a reload drops entries
		// from an earlier run even when the queries below return nothing.
		ContactCache.byNumber.clear();
		ContactCache.numberKeys.clear();
		ContactCache.byPersonId.clear();
		ContactCache.byContactId.clear();
		ContactCache.byDisplayName.clear();
		contactIds.clear();

		// Load all contact IDs
		Log.v("RWD", "Load all contacts for 2.0+");
		String[] projection = new String[]{
				ContactsContract.RawContacts.CONTACT_ID,
				ContactsContract.RawContacts.ACCOUNT_NAME,
				ContactsContract.RawContacts.ACCOUNT_TYPE,
				ContactsContract.RawContacts.DELETED
		};
		ContentResolver cr = context.getContentResolver();
		// When the resolver returns null, the caches stay empty and loadPhoneNumbers is not
		// called.
		Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
				projection, null, null, null);

		if(cursor != null)
		{
			int idColumn = cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
			int deletedColumn = cursor.getColumnIndex(ContactsContract.RawContacts.DELETED);

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt(idColumn);
					// A DELETED value of 1 marks a raw contact that the provider holds for
					// deletion, and its ID is left out. A phone row is kept later only when some
					// non-deleted raw contact carries the same contact ID.
					boolean deleted = cursor.getInt(deletedColumn) == 1;
					if(!deleted)
						contactIds.add(id);
					cursor.moveToNext();
				}
			}

			cursor.close();

			// Now load all phone numbers
			loadPhoneNumbers(context);

			// The ID list serves only as a filter for the phone pass, so it is emptied once that
			// pass ends.
			contactIds.clear();
		}
	}

	/**
	 * Uses the first flag so commas fall only between elements. A record with sortOrder 2 and tag
	 * T under type email yields email: [{type: 2, label: 'T'}], and an empty array yields email:
	 * []. Keys are unquoted and tags go between single quotes as they stand.
	 */
	private static void appendLabelArray(StringBuilder stringBuilder, String type, RawRecord[] labels) {
		stringBuilder.append(type + ": [");
		boolean first = true;
		for(RawRecord label : labels){
			if(first)
				first = false;
			else
				stringBuilder.append(",");
			stringBuilder.append("{")
					.append("type: ").append(label.sortOrder)
					.append(", ")
					.append("label: ").append("'").append(label.tag)
					.append("'")
					.append("}");
		}
		stringBuilder.append("]");
	}

	/**
	 * Produces {phone: [...], email: [...], address: [...], organization: [...], im: [...]} in
	 * that fixed order. Each label is resolved through the context for the current locale, and the
	 * text is encoded with the platform default charset.
	 */
	public static byte[] exportJson(Context context, HttpExchange request)
	{
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("{");
		appendLabelArray(stringBuilder, "phone", phoneTypeLabels(context));
		stringBuilder.append(", ");
		appendLabelArray(stringBuilder, "email", emailTypeLabels(context));
		stringBuilder.append(", ");
		appendLabelArray(stringBuilder, "address", addressTypeLabels(context));
		stringBuilder.append(", ");
		appendLabelArray(stringBuilder, "organization", organizationTypeLabels(context));
		stringBuilder.append(", ");
		appendLabelArray(stringBuilder, "im", imProtocolLabels(context));
		stringBuilder.append("}");

		return stringBuilder.toString().getBytes();
	}

	/**
	 * Depends on contactIds having been filled by loadAllContacts. Rows come back sorted by
	 * display name under localized collation.
	 */
	public static void loadPhoneNumbers(Context context)
	{
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE
		};
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection,
				null,
				null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		// A null cursor leaves the caches as they were. An empty cursor skips the loop but is
		// still closed below.
		if(cursor == null)
			return;

		if(cursor.moveToFirst()){
			int rawIdIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
			int contactIdIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int displayNameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int photoIdIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
			int typeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

			// The index follows the sort order and advances only for rows that pass the contact ID
			// filter. It advances before the null-number check, so a row without a number still
			// uses up an index and the stored indexes can skip values.
			int order = 1;

			while(!cursor.isAfterLast()){
				int rawId = cursor.getInt(rawIdIdx);
				int id = cursor.getInt(contactIdIdx);

				// The cursor must move before continue, or the loop would read the same row
				// forever.
				if(!contactIds.contains(id))
				{
					cursor.moveToNext();
					continue;
				}

				try{
					Mobile mobile = new Mobile();
					mobile.index = order++;
					mobile.personId = rawId;
					mobile.contactId = id;
					mobile.phone = cursor.getString(numberIdx);
					mobile.photoId = cursor.getString(photoIdIdx);
					// getTypeLabel maps the stored type code to a localized label. The row's own
					// custom label column is not queried, so custom-typed numbers get the fixed
					// text Other.
					mobile.typeLabel = Phone.getTypeLabel(
									context.getResources(),
									cursor.getInt(typeIdx),
									"Other").toString();
					// A row with a null number is dropped after its Mobile is built, so nothing
					// about it is cached.
					if(mobile.phone == null){
						cursor.moveToNext();
						continue;
					}

					mobile.name = cursor.getString(displayNameIdx);
					
					// A contact with several numbers contributes one Mobile per number, all with
					// the same contact ID and display name.
					ContactCache.byPersonId.put(mobile.personId, mobile);
					ContactCache.byContactId.put(mobile.contactId, mobile);
					ContactCache.byDisplayName.put(mobile.name, mobile);
					// The number collections hold the keepDigits form of the number rather than
					// the stored string, so any lookup against byNumber or numberKeys must put its
					// key through the same conversion.
					String phoneNumber = DigitUtil.keepDigits(mobile.phone);
					ContactCache.byNumber.put(phoneNumber, mobile);
					ContactCache.numberKeys.add(phoneNumber);

				}catch(Exception ex){
					Log.e("RWD", "queryAllPhoneNumbersForContact", ex);
				}

				cursor.moveToNext();
			}
		}

		cursor.close();
	}

	/**
	 * Pairs phone type codes 1 through 7 with the localized string whose resource ID
	 * Phone.getTypeLabelResource gives for each code, in ascending code order.
	 */
	private static RawRecord[] phoneTypeLabels(Context context){
		RawRecord[] records = new RawRecord[7];
		records[0] = new RawRecord();
		records[0].sortOrder = 1;
		records[0].tag = context.getString(Phone.getTypeLabelResource(records[0].sortOrder));
		records[1] = new RawRecord();
		records[1].sortOrder = 2;
		records[1].tag = context.getString(Phone.getTypeLabelResource(records[1].sortOrder));
		records[2] = new RawRecord();
		records[2].sortOrder = 3;
		records[2].tag = context.getString(Phone.getTypeLabelResource(records[2].sortOrder));
		records[3] = new RawRecord();
		records[3].sortOrder = 4;
		records[3].tag = context.getString(Phone.getTypeLabelResource(records[3].sortOrder));
		records[4] = new RawRecord();
		records[4].sortOrder = 5;
		records[4].tag = context.getString(Phone.getTypeLabelResource(records[4].sortOrder));
		records[5] = new RawRecord();
		records[5].sortOrder = 6;
		records[5].tag = context.getString(Phone.getTypeLabelResource(records[5].sortOrder));
		records[6] = new RawRecord();
		records[6].sortOrder = 7;
		records[6].tag = context.getString(Phone.getTypeLabelResource(records[6].sortOrder));
		return records;
	}

	/**
	 * Same scheme as the phone table, for email type codes 1 to 3.
	 */
	private static RawRecord[] emailTypeLabels(Context context){
		RawRecord[] records = new RawRecord[3];
		records[0] = new RawRecord();
		records[0].sortOrder = 1;
		records[0].tag = context.getString(Email.getTypeLabelResource(records[0].sortOrder));
		records[1] = new RawRecord();
		records[1].sortOrder = 2;
		records[1].tag = context.getString(Email.getTypeLabelResource(records[1].sortOrder));
		records[2] = new RawRecord();
		records[2].sortOrder = 3;
		records[2].tag = context.getString(Email.getTypeLabelResource(records[2].sortOrder));
		return records;
	}

	private static RawRecord[] addressTypeLabels(Context context){
		RawRecord[] records = new RawRecord[3];
		records[0] = new RawRecord();
		records[0].sortOrder = 1;
		records[0].tag = context.getString(StructuredPostal.getTypeLabelResource(records[0].sortOrder));
		records[1] = new RawRecord();
		records[1].sortOrder = 2;
		records[1].tag = context.getString(StructuredPostal.getTypeLabelResource(records[1].sortOrder));
		records[2] = new RawRecord();
		records[2].sortOrder = 3;
		records[2].tag = context.getString(StructuredPostal.getTypeLabelResource(records[2].sortOrder));
		return records;
	}

	private static RawRecord[] organizationTypeLabels(Context context){
		RawRecord[] records = new RawRecord[2];
		records[0] = new RawRecord();
		records[0].sortOrder = 1;
		records[0].tag = context.getString(Organization.getTypeLabelResource(records[0].sortOrder));
		records[1] = new RawRecord();
		records[1].sortOrder = 2;
		records[1].tag = context.getString(Organization.getTypeLabelResource(records[1].sortOrder));
		return records;
	}

	/**
	 * IM protocol codes are listed as 0, 5, 6, 7, 1, 8, 4, 3, 2 rather than in numeric order.
	 * appendLabelArray keeps array order, so clients receive them in this sequence, each with its
	 * code in the type field.
	 */
	private static RawRecord[] imProtocolLabels(Context context){
		RawRecord[] records = new RawRecord[9];
		records[0] = new RawRecord();
		records[0].sortOrder = 0;
		records[0].tag = context.getString(Im.getProtocolLabelResource(records[0].sortOrder));
		records[1] = new RawRecord();
		records[1].sortOrder = 5;
		records[1].tag = context.getString(Im.getProtocolLabelResource(records[1].sortOrder));
		records[2] = new RawRecord();
		records[2].sortOrder = 6;
		records[2].tag = context.getString(Im.getProtocolLabelResource(records[2].sortOrder));
		records[3] = new RawRecord();
		records[3].sortOrder = 7;
		records[3].tag = context.getString(Im.getProtocolLabelResource(records[3].sortOrder));
		records[4] = new RawRecord();
		records[4].sortOrder = 1;
		records[4].tag = context.getString(Im.getProtocolLabelResource(records[4].sortOrder));
		records[5] = new RawRecord();
		records[5].sortOrder = 8;
		records[5].tag = context.getString(Im.getProtocolLabelResource(records[5].sortOrder));
		records[6] = new RawRecord();
		records[6].sortOrder = 4;
		records[6].tag = context.getString(Im.getProtocolLabelResource(records[6].sortOrder));
		records[7] = new RawRecord();
		records[7].sortOrder = 3;
		records[7].tag = context.getString(Im.getProtocolLabelResource(records[7].sortOrder));
		records[8] = new RawRecord();
		records[8].sortOrder = 2;
		records[8].tag = context.getString(Im.getProtocolLabelResource(records[8].sortOrder));
		return records;
	}

}
