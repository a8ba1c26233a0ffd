// Stand-in for the phone's contacts provider (com.android.contacts), SQLite-backed.
package net.galletor.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which the host
 * JVM does not have. Backed by an in-memory SQLite database with the tables raw_contacts, data and
 * groups; it answers the URIs the contact handlers use (RawContacts, Data, Phone, Email and Groups
 * CONTENT_URIs, with or without a row id) with insert, update, delete and applyBatch (one
 * transaction). As on a device: every raw contact is its own contact (contact_id = _id);
 * deleting a raw contact or a group only sets its DELETED flag, and the data of deleted raw
 * contacts is no longer listed; a data row needs an existing raw contact; the Data views carry
 * the contact's display_name (given and family name, else the name row's display name, else the
 * first phone number) and photo_id (the contact's photo data row). Tests register it with
 * Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts").
 */
public class ContactsProviderStub extends ContentProvider {
	private static final int RAW = 1, RAW_ID = 2, DATA = 3, DATA_ID = 4, PHONES = 5, EMAILS = 6, GROUPS = 7, GROUP_ID = 8;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW);
		MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUP_ID);
	}
	private static final String NAME = "(SELECT COALESCE(NULLIF(TRIM(IFNULL(n.data2, '') || ' ' || IFNULL(n.data3, '')), ''), NULLIF(n.data1, ''))"
			+ " FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = 'vnd.android.cursor.item/name'"
			+ " AND COALESCE(NULLIF(TRIM(IFNULL(n.data2, '') || ' ' || IFNULL(n.data3, '')), ''), NULLIF(n.data1, '')) IS NOT NULL ORDER BY n._id LIMIT 1)";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
		StringBuilder cols = new StringBuilder();
		for (int i = 1; i <= 14; i++) {
			cols.append(", data").append(i).append(" TEXT");
		}
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
				+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0" + cols + ", data15 BLOB)");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, system_id TEXT,"
				+ " account_name TEXT, account_type TEXT, group_visible INTEGER NOT NULL DEFAULT 1,"
				+ " deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id, r.account_name AS account_name,"
				+ " r.account_type AS account_type, COALESCE(" + NAME + ", (SELECT p.data1 FROM data p WHERE"
				+ " p.raw_contact_id = r._id AND p.mimetype = 'vnd.android.cursor.item/phone_v2' ORDER BY p._id LIMIT 1))"
				+ " AS display_name, (SELECT f._id FROM data f WHERE f.raw_contact_id = r._id AND"
				+ " f.mimetype = 'vnd.android.cursor.item/photo' ORDER BY f._id LIMIT 1) AS photo_id"
				+ " FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id WHERE r.deleted = 0");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int match = match(uri);
		qb.setTables(table(match, true));
		if (match == PHONES || match == EMAILS) {
			qb.appendWhere("mimetype=");
			qb.appendWhereEscapeString(match == PHONES ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
					: ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		} else if (match == RAW_ID || match == DATA_ID || match == GROUP_ID) {
			qb.appendWhere("_id=?");
		}
		// The device sorts "COLLATE LOCALIZED" by the phone's locale; here case-insensitively.
		String order = sortOrder == null ? null : sortOrder.replaceAll("(?i)COLLATE\\s+LOCALIZED", "COLLATE NOCASE");
		return qb.query(db, projection, selection, args(uri, match, selectionArgs), null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		ContentValues v = new ContentValues(values);
		if (match == PHONES || match == EMAILS) {
			v.put(ContactsContract.Data.MIMETYPE, match == PHONES ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
					: ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		}
		String table = table(match, false);
		if (table.equals("data")) {
			String raw = v.getAsString(ContactsContract.Data.RAW_CONTACT_ID);
			if (raw == null || android.database.DatabaseUtils.longForQuery(db,
					"SELECT COUNT(*) FROM raw_contacts WHERE _id = ?", new String[] { raw }) == 0) {
				throw new IllegalArgumentException("raw_contact_id is required and must exist: " + raw);
			}
		}
		long id = db.insertOrThrow(table, null, v);
		if (table.equals("raw_contacts")) {
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
		}
		Uri base = table.equals("raw_contacts") ? ContactsContract.RawContacts.CONTENT_URI
				: table.equals("groups") ? ContactsContract.Groups.CONTENT_URI : ContactsContract.Data.CONTENT_URI;
		return ContentUris.withAppendedId(base, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		return db.update(table(match, false), values, where(uri, match, selection), args(uri, match, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		String table = table(match, false);
		String where = where(uri, match, selection);
		selectionArgs = args(uri, match, selectionArgs);
		if (table.equals("data")) {
			return db.delete(table, where, selectionArgs);
		}
		// Raw contacts and groups stay until the account's sync; they are only flagged.
		ContentValues v = new ContentValues();
		v.put("deleted", 1);
		return db.update(table, v, where, selectionArgs);
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	private static String table(int match, boolean forQuery) {
		if (match == RAW || match == RAW_ID) {
			return "raw_contacts";
		}
		if (match == GROUPS || match == GROUP_ID) {
			return "groups";
		}
		return forQuery ? "view_data" : "data";
	}

	private static String where(Uri uri, int match, String selection) {
		if (match != RAW_ID && match != DATA_ID && match != GROUP_ID) {
			return selection;
		}
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	/**
	 * The id of an item URI goes first, before the caller's own arguments.
	 */
	private static String[] args(Uri uri, int match, String[] selectionArgs) {
		if (match != RAW_ID && match != DATA_ID && match != GROUP_ID) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}
}
