/*
 * Turns HTTP requests into writes on Android's contacts provider and answers each with a byte
 * array for the response body. The methods that take an HttpExchange read query parameters from
 * the raw query through RequestUtil.getParameter, check or parse some of them, and dispatch on the
 * "dataType" parameter to per-kind helpers. Each helper builds one ContentProviderOperation and
 * runs it through applyBatch on ContactsContract.AUTHORITY. A helper returns
 * ResponseBytes.TRUE_BYTES, or "Error: " plus the ErrorLog message when an exception is thrown.
 * Inserts attach new Data rows to a raw contact id, which insertRawContact reports in its
 * "true(id)" reply. Updates and deletes of data address a Data row by its own _ID.
 */
package net.galletor.httpserver.handlers;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;

import java.net.URI;
import java.util.ArrayList;

import net.galletor.config.ErrorLog;
import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.RequestUtil;

/**
 * Has only static methods and no fields, so calls share no state here beyond the contacts provider
 * they write to.
 */
public class ContactsWriter {
	/**
	 * Sets DATA5 on the Data row with this id, with no mimetype check. For an Im row DATA5 is
	 * PROTOCOL, the only kind its caller passes. On a row of another kind it writes whatever
	 * that kind keeps in DATA5.
	 */
	public static byte[] updateDataInt(Context context, String id, int type) {
		byte[] resBytes = null;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// The selection is the Data row's own _ID; DATA5 receives the int as given, with no
			// range check, and the row's other columns keep their values.
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(BaseColumns._ID + "=?",
					new String[] { id }).withValue(ContactsContract.Data.DATA5, type)
				.build());
			// No expected count is set on the operation, so an id that matches no row still ends
			// in the TRUE_BYTES reply; only a thrown exception turns into an error.
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			// Every helper answers failure this way: "Error: " followed by ErrorLog's message,
			// encoded with the platform default charset by getBytes().
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Adds a new phone Data row to the raw contact with this id; typeInt is a Phone TYPE_
	 * constant, or -1 for the default. The id string is not parsed here, so a missing or
	 * non-numeric rawId goes to the provider as given, and any exception that results becomes the
	 * error reply.
	 */
	public static byte[] insertPhone(Context context, String id, int typeInt,
		String number) {
		byte[] resBytes;
		// -1 is the "no type given" value that insertDataValue passes; for example dataType=phone
		// there gives a row with TYPE_HOME.
		if (typeInt == -1)
			typeInt = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Besides TYPE, the row stores LABEL as the context's localized text for the type's
			// label resource, so a TYPE_HOME phone also carries that type's display string.
			ops.add(ContentProviderOperation.newInsert(
				ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE,
					Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
					number)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
					typeInt)
				.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
					context.getString(Phone.getTypeLabelResource(typeInt)))
				.build());
			// A one-element batch, so the insert either happens or throws; there is no partial
			// result to report.
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Adds an Organization row with company and title, using TYPE_WORK for -1. insertDataValue
	 * fills only one of the two, e.g. dataType=title gives company "" and the value as title.
	 */
	public static byte[] insertOrganization(Context context, String id,
		int typeInt, String company, String title) {
		byte[] resBytes;
		if (typeInt == -1)
			typeInt = Organization.TYPE_WORK;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// LABEL gets the localized text of Organization.getTypeLabelResource(typeInt), as
			// insertPhone does for phones.
			ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE,
					Organization.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
				.withValue(Organization.COMPANY, company)
				.withValue(Organization.TITLE, title)
				.withValue(Organization.TYPE, typeInt)
				.withValue(
					Organization.LABEL,
					context.getString(Organization
						.getTypeLabelResource(typeInt))).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Adds a StructuredPostal row; the argument order is street, city, state, postalCode, and
	 * state is stored in REGION while postalCode goes to POSTCODE. Each call makes a new address
	 * row, so entering street and then city through insertDataValue yields two separate rows, each
	 * with one field set and the rest "".
	 */
	public static byte[] insertPostalAddress(Context context, String id,
		int typeInt, String street, String city, String state,
		String postalCode) {
		byte[] resBytes;
		// -1 becomes TYPE_WORK, the same default as organizations, while phones and emails default
		// to TYPE_HOME.
		if (typeInt == -1)
			typeInt = StructuredPostal.TYPE_WORK;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE,
					StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
				.withValue(
					ContactsContract.CommonDataKinds.StructuredPostal.STREET,
					street)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
					city)
				.withValue(
					ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
					postalCode)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
					state)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
					typeInt)
				.withValue(
					ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
					context.getString(StructuredPostal
						.getTypeLabelResource(typeInt))).build());

			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Adds a SipAddress row holding only the address; SIP rows get no type or label here.
	 */
	public static byte[] insertSipAddress(Context context, String id,
		String sipAddress) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE,
					SipAddress.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
				.withValue(SipAddress.SIP_ADDRESS, sipAddress).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Adds a StructuredName row with given and family name. insertDataValue calls it with one name
	 * set and the other "", so each call makes its own name row instead of filling the one
	 * insertRawContact created.
	 */
	public static byte[] insertName(Context context, String id, String fname,
		String lname) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(
					ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
				.withValue(
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
					fname)
				.withValue(
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
					lname).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Creates a raw contact in the account named by the accountType and accountName query
	 * parameters, gives it a name row and adds it to the group ContactHandler.findGroupId reports
	 * for that account. On success the reply is "true(" + new id + ")", e.g. "true(42)", carrying
	 * the id that the data insert methods take as rawId.
	 */
	public static byte[] insertRawContact(Context context, HttpExchange request) {
		byte[] resBytes;
		URI uri = request.getRequestURI();
		String query = uri.getRawQuery();
		String accountType = RequestUtil.getParameter(query, "accountType");
		String accountName = RequestUtil.getParameter(query, "accountName");
		try {
			ContentValues values = new ContentValues();
			// Either parameter is null when absent from the query and is put as given.
			values.put(RawContacts.ACCOUNT_TYPE, accountType);
			values.put(RawContacts.ACCOUNT_NAME, accountName);

			// Unlike the helpers, these inserts go one by one through insert() rather than a
			// batch, so each step is committed before the next starts.
			Uri rawContactUri = context.getContentResolver().insert(
				RawContacts.CONTENT_URI, values);
			// parseId reads the last path segment of the returned row Uri as the new raw contact
			// id; a null Uri would make this throw and produce the error reply.
			long id = ContentUris.parseId(rawContactUri);

			// The same ContentValues is reused, so it must be cleared before each new row, or the
			// account columns would be sent along to the Data table.
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
			values.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			// The display name "NewContact" is stored in a StructuredName row; later fname and
			// lname inserts add further name rows rather than replacing this one.
			values.put(
				ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
				"NewContact");
			context.getContentResolver().insert(
				ContactsContract.Data.CONTENT_URI, values);

			// the new contact joins the account's default group
			String groupId = ContactHandler.findGroupId(context, accountName,
				accountType);
			// When no group is found, the raw contact and its name row have already been inserted
			// and stay; only the reply becomes an error.
			if (groupId != null) {
				values.clear();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
				values.put(ContactsContract.Data.MIMETYPE,
					GroupMembership.CONTENT_ITEM_TYPE);
				// GROUP_ROW_ID receives the group id string exactly as findGroupId returned it.
				values.put(GroupMembership.GROUP_ROW_ID, groupId);
				context.getContentResolver().insert(
					ContactsContract.Data.CONTENT_URI, values);
				resBytes = ("true(" + id + ")").getBytes();
			} else {
				resBytes = ("Error: can't found the default group, "
					+ "please add a group for this account at first!")
					.getBytes();
			}
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Adds an Email row; -1 becomes TYPE_HOME and LABEL holds the type's localized label, as for
	 * phones. Email.DATA is the address column.
	 */
	public static byte[] insertEmail(Context context, String id, int type,
		String email) {
		byte[] resBytes;
		if (type == -1)
			type = Email.TYPE_HOME;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE,
					Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
				.withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
				.withValue(
					ContactsContract.CommonDataKinds.Email.LABEL,
					context.getString(Email.getTypeLabelResource(type)))
				.build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Adds a Nickname row; DATA1 is the column that Nickname.NAME names, and no type is set.
	 */
	public static byte[] insertNickname(Context context, String id, String name) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE,
					Nickname.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
				.withValue(Nickname.DATA1, name).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Deletes the raw contact whose id is the "rawId" query parameter.
	 */
	public static byte[] deleteRawContact(Context context, HttpExchange request) {
		URI uri = request.getRequestURI();
		String rawId = RequestUtil.getParameter(uri.getRawQuery(), "rawId");
		try {
			// parseInt serves only as a check: null, empty, a sign alone or non-digit text throws
			// and returns the "invalid raw id" reply before any provider call. Values beyond int
			// range, e.g. "3000000000", are rejected too.
			Integer.parseInt(rawId);
		} catch (Exception e) {
			return "Error: invalid raw id".getBytes();
		}
		byte[] resBytes;
		if (rawId == null || rawId.length() == 0 || rawId.indexOf('%') >= 0
			|| rawId.indexOf('_') >= 0) {
			return "Error: raw contact id was not assigned".getBytes();
		}
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// The id is a bound selection argument on RawContacts.CONTENT_URI, so its text is
			// never spliced into the selection string.
			ops.add(ContentProviderOperation
				.newDelete(ContactsContract.RawContacts.CONTENT_URI)
				.withSelection(RawContacts._ID + "=?", new String[] { rawId })
				.build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Adds an Im row; typeInt is stored as PROTOCOL, not TYPE, and -1 becomes PROTOCOL_AIM. No
	 * label is written, and Im.DATA holds the handle.
	 */
	public static byte[] insertIm(Context context, String id, int typeInt,
		String imId) {
		byte[] resBytes;
		if (typeInt == -1)
			typeInt = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
				.withValue(ContactsContract.CommonDataKinds.Im.DATA, imId)
				.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
					typeInt).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Adds a Note row holding only the text in Note.NOTE.
	 */
	public static byte[] insertNote(Context context, String id, String note) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
				.build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * insert a phone, email, address...
	 */
	public static byte[] insertDataByType(Context context, HttpExchange request) {
		URI uri = request.getRequestURI();
		String query = uri.getRawQuery();
		// rawId names the raw contact the new row attaches to and is passed on unparsed.
		String id = RequestUtil.getParameter(query, "rawId");
		String typeStr = RequestUtil.getParameter(query, "type");
		int type;
		try {
			// type is parsed before dataType is looked at, so a missing or non-numeric type gives
			// "invalid type" even when dataType is unknown. A type of -1 passes through, and each
			// helper maps it to its own default.
			type = Integer.parseInt(typeStr);
		} catch (NumberFormatException e) {
			return "Error: invalid type".getBytes();
		}

		String dataType = RequestUtil.getParameter(query, "dataType");

		// Each branch inserts an empty-valued row of the chosen kind with the given type; e.g.
		// dataType=email&type=2 calls insertEmail with type 2 and address "". For "im" the number
		// becomes the protocol.
		if ("phone".equals(dataType)) {
			return insertPhone(context, id, type, "");
		} else if ("email".equals(dataType)) {
			return insertEmail(context, id, type, "");
		} else if ("org".equals(dataType)) {
			return insertOrganization(context, id, type, "", "");
		} else if ("address".equals(dataType)) {
			return insertPostalAddress(context, id, type, "", "", "", "");
		} else if ("im".equals(dataType)) {
			return insertIm(context, id, type, "");
		}

		// Reached for any other dataType, including null when the parameter is missing.
		return "Error: unknown type".getBytes();
	}

	/**
	 * Adds a Website row; DATA1 is the URL column and no type is set.
	 */
	public static byte[] insertWebsite(Context context, String id,
		String webSite) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
				.withValue(ContactsContract.CommonDataKinds.Website.DATA1, webSite)
				.build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Reads rawId, value and dataType and inserts a new row holding the value under its kind's
	 * default type, since -1 is passed to the helpers that take a type.
	 */
	public static byte[] insertDataValue(Context context, HttpExchange request) {
		URI uri = request.getRequestURI();
		String query = uri.getRawQuery();
		String id = RequestUtil.getParameter(query, "rawId");
		String value = RequestUtil.getParameter(query, "value");

		String dataType = RequestUtil.getParameter(query, "dataType");

		// Name, organization and address fields each create a separate row; e.g. dataType=zip with
		// value 12345 inserts a postal row with POSTCODE 12345, TYPE_WORK, and "" in street, city
		// and region.
		if ("fname".equals(dataType)) {
			return insertName(context, id, value, "");
		} else if ("lname".equals(dataType)) {
			return insertName(context, id, "", value);
		} else if ("phone".equals(dataType)) {
			return insertPhone(context, id, -1, value);
		} else if ("email".equals(dataType)) {
			return insertEmail(context, id, -1, value);
		} else if ("company".equals(dataType)) {
			return insertOrganization(context, id, -1, value, "");
		} else if ("title".equals(dataType)) {
			return insertOrganization(context, id, -1, "", value);
		} else if ("street".equals(dataType)) {
			return insertPostalAddress(context, id, -1, value, "", "", "");
		} else if ("city".equals(dataType)) {
			return insertPostalAddress(context, id, -1, "", value, "", "");
		} else if ("zip".equals(dataType)) {
			return insertPostalAddress(context, id, -1, "", "", "", value);
		} else if ("state".equals(dataType)) {
			return insertPostalAddress(context, id, -1, "", "", value, "");
		} else if ("nickname".equals(dataType)) {
			return insertNickname(context, id, value);
		} else if ("note".equals(dataType)) {
			return insertNote(context, id, value);
		} else if ("im".equals(dataType)) {
			return insertIm(context, id, -1, value);
		} else if ("internetCall".equals(dataType)) {
			return insertSipAddress(context, id, value);
		} else if ("website".equals(dataType)) {
			return insertWebsite(context, id, value);
		}

		// Reached for any other dataType, including null when the parameter is missing.
		return "Error: unknown type".getBytes();
	}

	/**
	 * Sets GIVEN_NAME on the StructuredName row with this Data _ID; the id is a Data row id, not a
	 * raw contact id.
	 */
	public static byte[] updateFirstName(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// The selection needs both the _ID and the StructuredName mimetype, so an id that
			// belongs to another kind of row leaves that row untouched.
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id,
						StructuredName.CONTENT_ITEM_TYPE })
				.withValue(StructuredName.GIVEN_NAME, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Deletes one Data row by the _ID in the "id" parameter. The parse check rejects null and
	 * non-int text before the provider is called.
	 */
	public static byte[] deleteData(Context context, HttpExchange request) {
		URI uri = request.getRequestURI();
		String id = RequestUtil.getParameter(uri.getRawQuery(), "id");
		try {
			Integer.parseInt(id);
		} catch (Exception e) {
			return "Error: invalid raw id".getBytes();
		}
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// No mimetype is checked, so a row of any kind with this _ID is removed.
			ops.add(ContentProviderOperation
				.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(BaseColumns._ID + "=?", new String[] { id })
				.build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);

			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Sets FAMILY_NAME on the StructuredName row with this Data _ID, with the same mimetype guard
	 * as updateFirstName.
	 */
	public static byte[] updateLastName(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id,
						StructuredName.CONTENT_ITEM_TYPE })
				.withValue(StructuredName.FAMILY_NAME, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * update contact's data value...
	 */
	public static byte[] updateDataValue(Context context, HttpExchange request) {
		// This is the update counterpart of insertDataValue. The id is a Data row _ID, not a raw
		// contact id, and each dataType maps to one setter that also checks the row's mimetype.
		URI uri = request.getRequestURI();
		String query = uri.getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		String val = RequestUtil.getParameter(query, "value");

		String dataType = RequestUtil.getParameter(query, "dataType");

		// A matching dataType with the wrong row kind updates nothing: "fname" with the id of a
		// phone row matches no row because of the mimetype guard.
		if ("fname".equals(dataType)) {
			return updateFirstName(context, id, val);
		} else if ("lname".equals(dataType)) {
			return updateLastName(context, id, val);
		} else if ("email".equals(dataType)) {
			return updateEmail(context, id, val);
		} else if ("phone".equals(dataType)) {
			return updatePhone(context, id, val);
		} else if ("company".equals(dataType)) {
			return updateCompany(context, id, val);
		} else if ("title".equals(dataType)) {
			return updateTitle(context, id, val);
		} else if ("street".equals(dataType)) {
			return updateStreet(context, id, val);
		} else if ("city".equals(dataType)) {
			return updateCity(context, id, val);
		} else if ("zip".equals(dataType)) {
			return updateZip(context, id, val);
		} else if ("state".equals(dataType)) {
			return updateState(context, id, val);
		} else if ("nickname".equals(dataType)) {
			return updateNickname(context, id, val);
		} else if ("note".equals(dataType)) {
			return updateNote(context, id, val);
		} else if ("im".equals(dataType)) {
			return updateIm(context, id, val);
		} else if ("internetCall".equals(dataType)) {
			return updateSipAddress(context, id, val);
		} else if ("website".equals(dataType)) {
			return updateWebsite(context, id, val);
		}

		// Reached for any other dataType, including null when the parameter is missing.
		return "Error: unknown type".getBytes();
	}

	/**
	 * Sets NUMBER on the phone row with this Data _ID; TYPE and LABEL keep their values, since
	 * only updateDataByType writes those.
	 */
	public static byte[] updatePhone(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id, Phone.CONTENT_ITEM_TYPE })
				.withValue(Phone.NUMBER, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * update a phone, email, address... Type
	 */
	public static byte[] updateDataByType(Context context, HttpExchange request) {
		// The id is a Data row _ID; type must parse as an int before dataType is checked, or the
		// reply is "invalid type".
		URI uri = request.getRequestURI();
		String query = uri.getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		String typeStr = RequestUtil.getParameter(query, "type");
		int type;
		try {
			type = Integer.parseInt(typeStr);
		} catch (NumberFormatException e) {
			return "Error: invalid type".getBytes();
		}

		String dataType = RequestUtil.getParameter(query, "dataType");

		// An Im row keeps its chosen value in PROTOCOL (DATA5), not TYPE, so it takes the separate
		// path through updateDataInt.
		if ("im".equals(dataType)) {
			return updateDataInt(context, id, type);
		} else {
			// label stays "" when dataType names none of the kinds below, and the update still
			// runs, writing the type and an empty label.
			String label = "";
			if ("phone".equals(dataType)) {
				// Label text comes from each kind's own label resources, so one number gives
				// different words per kind; for example 2 is Phone.TYPE_MOBILE but
				// Email.TYPE_WORK.
				label = context.getString(Phone.getTypeLabelResource(type));
			} else if ("email".equals(dataType)) {
				label = context.getString(Email.getTypeLabelResource(type));
			} else if ("org".equals(dataType)) {
				label = context.getString(Organization.getTypeLabelResource(type));
			} else if ("address".equals(dataType)) {
				label = context.getString(StructuredPostal.getTypeLabelResource(type));
			} else if ("phone".equals(dataType)) {
				label = context.getString(Phone.getTypeLabelResource(type));
			}

			try {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				// Im.TYPE and Im.LABEL are DATA2 and DATA3, the same columns Phone, Email,
				// Organization and StructuredPostal use for TYPE and LABEL, so these constants
				// reach the right columns for those kinds; the selection has no mimetype check.
				ops.add(ContentProviderOperation
					.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(BaseColumns._ID + "=?",
						new String[] { id }).withValue(Im.TYPE, type)
					.withValue(Im.LABEL, label).build());
				context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
				return ResponseBytes.TRUE_BYTES;
			} catch (Exception e) {
				return ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
			}
		}
	}

	/**
	 * Sets the address column Email.DATA on the email row with this Data _ID; type and label are
	 * kept.
	 */
	public static byte[] updateEmail(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id, Email.CONTENT_ITEM_TYPE })
				.withValue(Email.DATA, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Sets STREET on the postal row with this Data _ID; the other address columns keep their
	 * values.
	 */
	public static byte[] updateStreet(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id,
						StructuredPostal.CONTENT_ITEM_TYPE })
				.withValue(StructuredPostal.STREET, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Sets CITY on the postal row with this Data _ID; the other address columns keep their values.
	 */
	public static byte[] updateCity(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id,
						StructuredPostal.CONTENT_ITEM_TYPE })
				.withValue(StructuredPostal.CITY, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * The "state" value goes to REGION, matching where insertPostalAddress stores it.
	 */
	public static byte[] updateState(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id,
						StructuredPostal.CONTENT_ITEM_TYPE })
				.withValue(StructuredPostal.REGION, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * The "zip" value goes to POSTCODE, matching where insertPostalAddress stores it.
	 */
	public static byte[] updateZip(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id,
						StructuredPostal.CONTENT_ITEM_TYPE })
				.withValue(StructuredPostal.POSTCODE, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Sets COMPANY on the Organization row with this Data _ID; title, type and label keep their
	 * values.
	 */
	public static byte[] updateCompany(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id,
						Organization.CONTENT_ITEM_TYPE })
				.withValue(Organization.COMPANY, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Sets TITLE on the Organization row with this Data _ID; company, type and label keep their
	 * values.
	 */
	public static byte[] updateTitle(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id,
						Organization.CONTENT_ITEM_TYPE })
				.withValue(Organization.TITLE, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Sets SIP_ADDRESS on the SipAddress row with this Data _ID.
	 */
	public static byte[] updateSipAddress(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id,
						SipAddress.CONTENT_ITEM_TYPE })
				.withValue(SipAddress.SIP_ADDRESS, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Writes DATA1, the column insertNickname fills, on the Nickname row with this Data _ID.
	 */
	public static byte[] updateNickname(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id,
						Nickname.CONTENT_ITEM_TYPE })
				.withValue(Nickname.DATA1, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Note.DATA1 is the same column as Note.NOTE, which insertNote writes.
	 */
	public static byte[] updateNote(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id,
						Note.CONTENT_ITEM_TYPE })
				.withValue(Note.DATA1, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Website.DATA1 is the URL column that insertWebsite writes.
	 */
	public static byte[] updateWebsite(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id,
						Website.CONTENT_ITEM_TYPE })
				.withValue(Website.DATA1, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}

	/**
	 * Sets the handle in Im.DATA; the protocol is changed only through updateDataByType with
	 * dataType=im.
	 */
	public static byte[] updateIm(Context context, String id, String val) {
		byte[] resBytes;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
					BaseColumns._ID + "=? and "
						+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { id, Im.CONTENT_ITEM_TYPE })
				.withValue(Im.DATA, val).build());
			context.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, ops);
			resBytes = ResponseBytes.TRUE_BYTES;
		} catch (Exception e) {
			resBytes = ("Error: " + ErrorLog.getErrorMessage(e)).getBytes();
		}
		return resBytes;
	}
}
