/*
 * Edits and reads contact groups through the contacts provider for HTTP requests. Each writing
 * handler reads its parameters from the raw query string and wraps one insert, delete or update in
 * a one-element batch for applyBatch. It replies true on success, or Error: followed by ErrorLog's
 * message for any exception. getGroupMembers instead replies with the raw contact IDs of a group's
 * members, each followed by a comma.
 */
package net.galletor.httpserver.handlers;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import net.galletor.config.ErrorLog;
import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.RequestUtil;

import java.util.ArrayList;

public class GroupHandler
{
	/**
	 * A group membership is a data row of the GroupMembership MIME type: its raw contact ID points
	 * at the contact and its group row ID points at the group. Only this handler also prints the
	 * stack trace on failure.
	 */
	public static byte[] addToGroup(Context context, HttpExchange request)
	{
		/************* Add contact to a group *******************/
		String query = request.getRequestURI().getRawQuery();
		String rawId = RequestUtil.getParameter(query, "rawId");
		String groupId = RequestUtil.getParameter(query, "groupId");
		try{
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
					.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
					.build());
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			return "true".getBytes();
		}catch(Exception ex){
			ex.printStackTrace();
			return ("Error: " + ErrorLog.getErrorMessage(ex)).getBytes();
		}
	}

	public static byte[] removeFromGroup(Context context, HttpExchange request)
	{
		/************* Delete contact from a group *******************/
		String query = request.getRequestURI().getRawQuery();
		String rawId = RequestUtil.getParameter(query, "rawId");
		String groupId = RequestUtil.getParameter(query, "groupId");
		try{
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// The selection matches MIME type, raw contact ID and group ID together, so only the
			// membership row for that pair is removed and the contact's other data rows stay. No
			// expected count is set, so a pair that is not a member still yields true.
			ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(ContactsContract.Data.MIMETYPE + "=? and "
							+ ContactsContract.Data.RAW_CONTACT_ID + "=? and "
							+ ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?",
							new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
						rawId, groupId})
					.build());
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			return "true".getBytes();
		}catch(Exception ex){
			return ("Error: " + ErrorLog.getErrorMessage(ex)).getBytes();
		}
	}

	public static byte[] createGroup(Context context, HttpExchange request)
	{
		try{
			final String query = request.getRequestURI().getRawQuery();
			final String account = RequestUtil.getParameter(query, "account");
			final String title = RequestUtil.getParameter(query, "title");
			// The account parameter has the form name (type). For Phone (local), the type begins
			// at index 7 and ends before the ) at 12, giving local, and the name is Phone. Without
			// a space followed by an opening parenthesis, the begin index becomes 1 and a
			// substring call throws, which the catch reports as an error. A missing account throws
			// the same way.
			final int accountTypeBegin = account.indexOf(" (") + 2;
			final String accountType = account.substring(accountTypeBegin, account.indexOf(")", accountTypeBegin));
			final String accountName = account.substring(0, accountTypeBegin - 2);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI)
					.withValue(ContactsContract.Groups.TITLE, title)
					.withValue(ContactsContract.Groups.ACCOUNT_TYPE, accountType)
					.withValue(ContactsContract.Groups.ACCOUNT_NAME, accountName)
					.build());
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			return "true".getBytes();
		}catch(Exception ex){
			return ("Error: " + ErrorLog.getErrorMessage(ex)).getBytes();
		}
	}

	public static byte[] deleteGroup(Context context, HttpExchange request)
	{
		String query = request.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		try{
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Targets only the group row with the given _ID. An ID that matches nothing changes no
			// rows and still yields true.
			ops.add(ContentProviderOperation.newDelete(ContactsContract.Groups.CONTENT_URI)
					.withSelection(ContactsContract.Groups._ID + "=?",
							new String[]{String.valueOf(id)})
					.build());
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			return "true".getBytes();
		}catch(Exception ex){
			return ("Error: " + ErrorLog.getErrorMessage(ex)).getBytes();
		}
	}

	public static byte[] renameGroup(Context context, HttpExchange request)
	{
		String query = request.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		String title = RequestUtil.getParameter(query, "title");
		try{
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Only TITLE changes. As with delete, an unmatched ID is still reported as true.
			ContentProviderOperation op = ContentProviderOperation.newUpdate(ContactsContract.Groups.CONTENT_URI)
					.withSelection(ContactsContract.Groups._ID + "=?",
						new String[]{String.valueOf(id)})
					.withValue(ContactsContract.Groups.TITLE, title)
					.build();
			ops.add(op);
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

			return "true".getBytes();
		}catch(Exception ex){
			return ("Error: " + ErrorLog.getErrorMessage(ex)).getBytes();
		}
	}

	public static byte[] getGroupMembers(Context context, HttpExchange request)
	{
		try{
			String query = request.getRequestURI().getRawQuery();
			String id = RequestUtil.getParameter(query, "id");
			String[] projection = new String[] {ContactsContract.Data.RAW_CONTACT_ID};
			// The MIME type goes into the selection as a quoted literal; only the group ID is
			// bound as an argument.
			String selection = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=? AND "
					+ ContactsContract.Data.MIMETYPE + "='"
					+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
			Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection,
					new String[]{String.valueOf(id)}, null);

			StringBuilder stringBuilder = new StringBuilder();
			// A null cursor throws here and the catch reports it. A group with no members gives an
			// empty body, while two members give, for example, 12,15, with a trailing comma.
			if(cursor.moveToFirst()) {
				int dataIndex = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
				while(!cursor.isAfterLast()) {
					String rawId = cursor.getString(dataIndex);
					stringBuilder.append(rawId).append(",");
					cursor.moveToNext();
				}
			}
			cursor.close();

			return stringBuilder.toString().getBytes();
		}catch(Exception ex){
			return ("Error: " + ErrorLog.getErrorMessage(ex)).getBytes();
		}
	}

}
