package net.galletor.httpserver.actions;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.RequestUtil;
import net.galletor.httpserver.model.ContactGroup;
import net.galletor.httpserver.model.ContactDetail;
import net.galletor.httpserver.model.ContactFolder;
import net.galletor.httpserver.model.Mobile;
import net.galletor.httpserver.util.ImageUtil;

/**
 * Contact Action
 */
public class ContactActions {

	public static byte[] getContacts(Context context, HttpExchange ctx) {
		String query = ctx.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		
		ArrayList<ContactFolder> folders = new ArrayList<ContactFolder>();
		
		if(id == null || id.equals("/")){//parent folder
			ArrayList<ContactGroup> groups = getGroups(context);
			for(ContactGroup group : groups){
				if(group.deleted == 1)
					continue;
				
				ContactFolder cf = new ContactFolder();
				
				cf.id = group.id;
				cf.hasChildren = true;
				cf.isSystem = group.systemId != null;

				if(cf.isSystem){
					cf.name = group.systemId + " <" + group.name + ">";
					cf.rawName = group.systemId;
				}else{				
					cf.name = group.title + " <" + group.name + ">";
					cf.rawName = group.title;
				}
				
				if(group.title.equals("Starred in Android"))
					cf.isSystem = true;
				
				cf.accountName = group.name;
				folders.add(cf);
			}
		}else{
			folders = getContactsByGroupId(context, id);
		}
		
		Collections.sort(folders);
		
		return ContactFolder.toJSON(folders).getBytes();
	}
	
	public static byte[] getContactDetail(Context context, HttpExchange ctx) {
		String query = ctx.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		
		byte[] r = null;
		
		try{
			ContactDetail contact = ContactActions.getContactDetailByRawId(context, id);
			if(contact != null)
				r = contact.toJSON().getBytes();
			else
				r = "Error: can't find this contact on phone side now, please refresh contact window and try again.".getBytes();
		}catch(Exception e){
			r = ("Error: " + e.getMessage()).getBytes();
		}
		
		return r;
	}
	
	public static ContactDetail getContactDetailByRawId(Context context, String rawId) throws Exception{		
		String[] projection = { 
				ContactsContract.Data.MIMETYPE, //0 
				ContactsContract.Data.DATA1, //1
				ContactsContract.Data.DATA2, //2
				ContactsContract.Data.DATA3, //3 
				ContactsContract.Data.DATA4, //4 
				ContactsContract.Data.DATA5, //5
				ContactsContract.Data.DATA6, //6 
				ContactsContract.Data.DATA7, //7
				ContactsContract.Data.DATA8, //8
				ContactsContract.Data.DATA9, //9
				};
        String wherePerson = "raw_contact_id=?";
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, wherePerson,
        		new String[]{String.valueOf(rawId)}, null);
        
        if(c == null)
        	return null;
        
    	int mimeColumnIndex = c.getColumnIndex(projection[0]);
    	int data1ColumnIndex = c.getColumnIndex(projection[1]);
    	int data2ColumnIndex = c.getColumnIndex(projection[2]);
    	int data3ColumnIndex = c.getColumnIndex(projection[3]);
    	int data4ColumnIndex = c.getColumnIndex(projection[4]);
    	int data5ColumnIndex = c.getColumnIndex(projection[5]);
    	int data6ColumnIndex = c.getColumnIndex(projection[6]);
    	int data7ColumnIndex = c.getColumnIndex(projection[7]);
    	int data8ColumnIndex = c.getColumnIndex(projection[8]);
    	int data9ColumnIndex = c.getColumnIndex(projection[9]);
    	
    	ContactDetail cd = new ContactDetail();
    	
        if(c.moveToFirst()) { 
            while(!c.isAfterLast()) {
            	String mimeType = c.getString(mimeColumnIndex);            	
            	
            	if(mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)){//name
            		cd.firstName = c.getString(data2ColumnIndex);
            		cd.lastName = c.getString(data3ColumnIndex);
        		}else if(mimeType.equals(Phone.CONTENT_ITEM_TYPE)){//phone
    				ContactDetail.PhoneNumber number = new ContactDetail.PhoneNumber();
    				number.phoneNo = c.getString(data1ColumnIndex);
    				number.type = c.getInt(data2ColumnIndex);
    				number.label = Phone.getTypeLabel(context.getResources(), number.type, 
    						c.getString(data3ColumnIndex)).toString();
        			cd.phoneNumbers.add(number);
        		}else if(mimeType.equals(Email.CONTENT_ITEM_TYPE)){
    				ContactDetail.Email email = new ContactDetail.Email();
    				email.address = c.getString(data1ColumnIndex);
    				email.type = c.getInt(data2ColumnIndex);
    				email.label = Email.getTypeLabel(context.getResources(), email.type, 
    						c.getString(data3ColumnIndex)).toString();
        			cd.emails.add(email);
        		}else if(mimeType.equals(Organization.CONTENT_ITEM_TYPE)){
    				ContactDetail.ORG org = new ContactDetail.ORG();
    				org.company = c.getString(data1ColumnIndex);
    				org.type = c.getInt(data2ColumnIndex);
    				org.title = c.getString(data4ColumnIndex);
    				org.label = Organization.getTypeLabel(context.getResources(), org.type,
    						c.getString(data3ColumnIndex)).toString();

        			cd.orgs.add(org);
        		}else if(mimeType.equals(SipAddress.CONTENT_ITEM_TYPE)){
        			cd.internetCall = c.getString(data1ColumnIndex);
        		}else if(mimeType.equals(Im.CONTENT_ITEM_TYPE)){
    				ContactDetail.IM im = new ContactDetail.IM();
    				im.account = c.getString(data1ColumnIndex);
    				im.protocol = c.getInt(data5ColumnIndex);
    				im.protocolLabel = Im.getProtocolLabel(context.getResources(), im.protocol,
    						c.getString(data6ColumnIndex)).toString();

        			cd.IMs.add(im);
        		}else if(mimeType.equals(Nickname.CONTENT_ITEM_TYPE)){
        			cd.nickname = c.getString(data1ColumnIndex);
        		}else if(mimeType.equals(Note.CONTENT_ITEM_TYPE)){
        			cd.notes = c.getString(data1ColumnIndex);
        		}else if(mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)){
    				ContactDetail.Address addr = new ContactDetail.Address();
    				addr.street = c.getString(data4ColumnIndex);
    				addr.city = c.getString(data7ColumnIndex);
    				addr.state = c.getString(data8ColumnIndex);
    				addr.zip = c.getString(data9ColumnIndex);
    				addr.type = c.getInt(data2ColumnIndex);
    				addr.label = Email.getTypeLabel(context.getResources(), addr.type, 
    						c.getString(data3ColumnIndex)).toString();

        			cd.addresses.add(addr);
        		}else if(mimeType.equals(Website.CONTENT_ITEM_TYPE)){
    				ContactDetail.Website website = new ContactDetail.Website();
    				website.url = c.getString(data1ColumnIndex);
        			cd.websites.add(website);
        		}
                c.moveToNext();
            }
        } 
        c.close(); 
		
		return cd;
	}

	public static void loadPhoneNumbersByContactId(Context context, String id) throws IOException{
	}
	
	public static void getPhotoById(Context context, HttpExchange ctx) throws IOException{
		String query = ctx.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		ContactActions.getPhotoById(context, ctx, id, false);
	}
	public static void getLargePhotoById(Context context, HttpExchange ctx) throws IOException{
		String query = ctx.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		ContactActions.getPhotoById(context, ctx, id, true);
	}
	
	public static void getPhotoById(Context context, HttpExchange ctx, String id, boolean getLarge) throws IOException{
		String photoColumn = ContactsContract.Data.DATA15;
		
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{photoColumn}, "_id=?", new String[]{String.valueOf(id)}, null);
		
		if(c == null){
			ctx.sendResponseHeaders(404, 0);
			return;
		}
		
		OutputStream os = ctx.getResponseBody();
        if(c.moveToFirst()) { // data exist
        	byte[] photoBlob = c.getBlob(c.getColumnIndex(photoColumn));
            c.close();
            
            Bitmap img = null;
            
        	ByteArrayInputStream bais = new ByteArrayInputStream(photoBlob);
        	
            if(getLarge)
            	img = BitmapFactory.decodeStream(bais);
            else
            	img = ImageUtil.createContactPhotoIcon(context, bais);
            
            if(img == null){
            	ctx.sendResponseHeaders(404, 0);
            	return;
            }
            
            ctx.sendResponseHeaders(200, 0);
            ctx.getResponseHeaders().add("Content-Type", "image/png");
            img.compress(CompressFormat.PNG, 75, os);
            
            os.close();
        }else{
        	c.close();
        	Log.v("Remote Mobile", "not find photo");
        	ctx.sendResponseHeaders(404, 0);
        } 
	}

	public static ArrayList<ContactFolder> getContactsByGroupId(Context context, String groupId) {
        ArrayList<ContactFolder> items = new ArrayList<ContactFolder>();
        String[] projection = {"raw_contact_id", "contact_id"};
        String[] params = {String.valueOf(groupId)};
        String condition = "mimetype='vnd.android.cursor.item/group_membership' AND data1=?";
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, condition, params, null);

        if (c != null) {
            int rawContactIdColumnIndex = c.getColumnIndex(projection[0]);
            int contactIdColumnIndex = c.getColumnIndex(projection[1]);
            
            if(c.moveToFirst()) { 
                while(!c.isAfterLast()) {
                	ContactFolder item = new ContactFolder();
                	String rawId = c.getString(rawContactIdColumnIndex);
                	item.rawId = rawId;
                	item.id = c.getString(contactIdColumnIndex);

                	Mobile m = ContactActions16.CONTACTS_IDMAP.get(Integer.parseInt(rawId));
                	if(m == null){
                		Log.e("Remote Mobile", "Can't find raw contact id: " + rawId);
                		c.moveToNext();
                		continue;
                	}
                	
                	item.index = m.index;
                	item.name = m.name;
                	item.rawName = m.name;
                	item.photoId = m.photoId;
                	item.hasChildren = false;

                	items.add(item);
                    c.moveToNext();
                }
            }

            c.close();
            
            Collections.sort(items);
            
            return items;
        }
        
        return items;   
    }
	
	public static ArrayList<ContactGroup> getGroups(Context context){
		Log.d("Remote Mobile", "get contact groups");
		ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
		
	    String[] projection = {
	        		Groups._ID,
	        		Groups.TITLE,
	        		Groups.SYSTEM_ID,
	        		Groups.DELETED,
	        		Groups.ACCOUNT_NAME,
	        		Groups.ACCOUNT_TYPE
					};

        Cursor c = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, null, null, "title asc");

        if (c != null) {
        	int idColumnIndex = c.getColumnIndex(Groups._ID);
       		int titleColumnIndex = c.getColumnIndex(Groups.TITLE);
       		int systemIdColumnIndex = c.getColumnIndex(Groups.SYSTEM_ID);
       		int deletedColumnIndex = c.getColumnIndex(Groups.DELETED);
       		int accountNameColumnIndex = c.getColumnIndex(Groups.ACCOUNT_NAME);
       		c.getColumnIndex(Groups.ACCOUNT_TYPE);
            
            if(c.moveToFirst()) { 
                while(!c.isAfterLast()) 
                { 
                	ContactGroup group = new ContactGroup();
                	group.id = c.getString(idColumnIndex);
                	group.title = c.isNull(titleColumnIndex) ? "" : c.getString(titleColumnIndex);
                	group.systemId = c.getString(systemIdColumnIndex);
                	group.deleted = c.getInt(deletedColumnIndex);
                	group.name = c.getString(accountNameColumnIndex);
                	
                	groups.add(group);
                    c.moveToNext();
                }
            }				
				
			c.close();
        }
        
        return groups;
	}


	public static byte[] makeCall(Context context, HttpExchange ctx) {
		String query = ctx.getRequestURI().getRawQuery();		
		String phoneNo = RequestUtil.getParameter(query, "phoneNo");
		try{
			//直接拨打电话
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("tel:" + phoneNo));
			context.startActivity(intent);
		}catch(Exception e){
			return ("Error: " + e.getMessage()).getBytes();
		}
		
		return "true".getBytes();
	}

	public static byte[] getAccounts(Context context, HttpExchange ctx) {
		Account[] accounts = AccountManager.get(context).getAccounts();
		StringBuilder sb = new StringBuilder();
		for(Account a:accounts){
			sb.append(a.name).append(" (").append(a.type).append(")\r\n");
		}

		return sb.toString().getBytes();
	}

	public static byte[] getMobilesByGroupId(Context context, HttpExchange ctx) {
		String query = ctx.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		ArrayList<ContactFolder> folders = ContactActions.getContactsByGroupId(context, id);
		StringBuilder sb = new StringBuilder("");
		for(ContactFolder cf : folders){
			sb.append(cf.rawId).append(";");
		}
		return ContactActions.getMobilesByIds(context, sb.toString());
	}

	public static byte[] getMobilesByIds(Context context, HttpExchange ctx) {
		String query = ctx.getRequestURI().getRawQuery();		
		String ids = RequestUtil.getParameter(query, "ids");
		return ContactActions.getMobilesByIds(context, ids);
	}

	public static byte[] getMobilesByIds(Context context, String ids) {
		byte[] r = null;
		String[] idsArr = ids.split(";");
		StringBuilder idsSB = new StringBuilder("");
		for(String id : idsArr){
			if(id.length() > 0){
				idsSB.append(Data.RAW_CONTACT_ID + "=" + DatabaseUtils.sqlEscapeString(id)).append(" OR ");
			}
		}
		
		int l = idsSB.length();
		if(l > 0){
			idsSB.delete(l-4, l);
		}else{
			return "Error: no mobile numbers found!".getBytes();
		}
		
		try{
			String[] projection = new String[] {
					Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE
			};
			
			StringBuilder sb = new StringBuilder("");
			
			Cursor phone = context.getContentResolver().query(Phone.CONTENT_URI, projection, idsSB.toString(), null,
					
					Phone.DISPLAY_NAME
					+ " COLLATE LOCALIZED ASC");

			String name = null;
			String number = null;
			
			if(phone.moveToFirst()) {
				int numCol = phone.getColumnIndex(Phone.NUMBER);
				int nameCol = phone.getColumnIndex(Phone.DISPLAY_NAME);
				int typeCol = phone.getColumnIndex(Phone.TYPE);
				
			 	while (!phone.isAfterLast()) {
			 		int type = phone.getInt(typeCol);
			 		if(type != Phone.TYPE_MOBILE){
			 			phone.moveToNext();
			 			continue;
					}
					name = phone.getString(nameCol);
					int p = ("\r\n" + sb).indexOf("\r\n" + name + " <");
					if(p == -1){
						number = phone.getString(numCol);
						sb.append(name).append(" <").append(number).append(">\r\n");
					}
					
					phone.moveToNext();
				}
			 }	
			 
			phone.close();
			 
			r = sb.toString().getBytes();
		}catch(Exception e){
			r = ("Error: " + e.getMessage()).getBytes();
		}

		return r;
	}
}
