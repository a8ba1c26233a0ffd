package net.galletor.httpserver.actions;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.StringTokenizer;

import net.galletor.httpserver.model.Mobile;
import net.galletor.httpserver.util.DigitUtil;

/**
 * Contact Action For Android 1.6
 */
public class ContactActions16 {

	public static HashMap<String, Mobile> CONTACTS = new HashMap<String, Mobile>();//联系人
	public static ArrayList<String> CLEAN_NUMBERS = new ArrayList<String>();//联系人电话
	public static HashMap<Integer, Mobile> CONTACTS_IDMAP = new HashMap<Integer, Mobile>();
    public static String MOBILES;
    public static final String ADDRESS_SEP = ", ";

	public static String getContactNameByAddress(String address) {
		String digits = DigitUtil.keepDigits(address);
		Mobile mobile = CONTACTS.get(digits);
		
		if(mobile != null)
			return mobile.name;
		
		int aLen = digits.length();
		if(aLen >= 6){
			for(String number : CLEAN_NUMBERS){
				int sLen = number.length();
				if(aLen > sLen){					
					int p = digits.lastIndexOf(number);
					if(p > 0 && p >= aLen - sLen){//search the last string
						mobile = CONTACTS.get(number);
						if(mobile != null){							
							return mobile.name;
						}
					}
				}else if(aLen < sLen){
					int p = number.lastIndexOf(digits);
					if(p > 0 && p >= sLen - aLen){
						mobile = CONTACTS.get(number);
						if(mobile != null){							
							return mobile.name;
						}
					}
				}
			}
		}
		
		return "";
	}

	public static String getContactNameByPersonId(int personId, String address) {
		Mobile mobile = CONTACTS_IDMAP.get(personId);
		
		if(mobile != null)
			return mobile.name;		
		else
			return getContactNameByAddress(address);
	}
	
	public static void loadAllContacts(Context context){
    	String sortOrder = Contacts.Phones.NAME
    			+ " COLLATE LOCALIZED ASC";
		Cursor c = context.getContentResolver().query(Contacts.Phones.CONTENT_URI, 
    			null, null, null, sortOrder);
    	
    	if(c == null || c.getCount() == 0){
    		if(c != null)
    			c.close();
    		return;
    	}

    	CONTACTS.clear();
    	CLEAN_NUMBERS.clear();
    	CONTACTS_IDMAP.clear();
    	
		Log.d("Remote Mobile", "Load all contacts");
		int index = 0;

    	try{    	
        	while (c.moveToNext()) {
	    		try{
	    			Mobile m = new Mobile();
	    			m.index = index++;
	    			//_id  name  number  number_key  label  person 
	    			//type  entry_display_name  last_time_contacted
	    			m.name = c.getString(c.getColumnIndex(Contacts.Phones.DISPLAY_NAME));
	    			m.phone = c.getString(c.getColumnIndex(Contacts.Phones.NUMBER));
	    			if(m.phone == null)
	    				continue;
	    			m.personId = c.getInt(c.getColumnIndex(Contacts.Phones.PERSON_ID));
	    			CONTACTS_IDMAP.put(m.personId, m);
	    			String number = DigitUtil.keepDigits(m.phone);
	    			CLEAN_NUMBERS.add(number);
	    			CONTACTS.put(number, m);
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	    	}

		}catch(Exception e){
    		e.printStackTrace();
    		Log.e("Remote Mobile", e.getMessage());
    	}finally{
    		c.close();
    	}
	}
	
	public static void addContacts(Context context){
    	String sortOrder = Contacts.Phones.NAME
    			+ " COLLATE LOCALIZED ASC";
		Cursor c = context.getContentResolver().query(Contacts.Phones.CONTENT_URI, 
    			null, null, null, sortOrder);
    	
    	if(c == null || c.getCount() == 0){
    		if(c != null)
    			c.close();
    		return;
    	}

		Log.d("Remote Mobile", "Add contacts by API 1.6-");
		int index = 0;

		try{
        	while (c.moveToNext()) {
    			try{
	    			Mobile m = new Mobile();
	    			m.index = index++;
	    			m.name = c.getString(c.getColumnIndex(Contacts.Phones.DISPLAY_NAME));
	    			m.phone = c.getString(c.getColumnIndex(Contacts.Phones.NUMBER));
	    			if(m.phone == null)
	    				continue;
	    			m.personId = c.getInt(c.getColumnIndex(Contacts.Phones.PERSON_ID));
	    			CONTACTS.put(DigitUtil.keepDigits(m.phone), m);
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	    	}
		}catch(Exception e){
    		e.printStackTrace();
    		Log.e("Remote Mobile", e.getMessage());
    	}finally{
    		c.close();
    	}
	}
	
	public static void printAll(){
		Collection<Mobile> mobiles = ContactActions16.CONTACTS.values();
		for(Mobile m : mobiles){
			Log.v("Remote Mobile", m.personId + " " + m.name + "  " + m.phone);
		}
	}

	public static byte[] getPhoneList() {
		if(MOBILES == null){
			ArrayList<Mobile> mobiles = new ArrayList<Mobile>();
			mobiles.addAll(CONTACTS.values());
			Collections.sort(mobiles);
			MOBILES = Mobile.listToJson(mobiles);
		}
		
		return MOBILES.getBytes();
	}

	public static String[] getValidPhones(String phones) {
		ArrayList<String> addrs = new ArrayList<String>();
		
		StringTokenizer token = new StringTokenizer(phones, "\r\n");
		while(token.hasMoreTokens()){
			String s = token.nextToken().trim();
			if(s.length() > 0)
				addrs.add(s);
		}
		
		return addrs.toArray(new String[0]);
	}
	
	public static String filterOutPhoneNumber(String phones) {
		String validPhone = phones;
		int p1 = phones.indexOf('<');
		int p2 = phones.indexOf('>', p1);
		
		if(p1 >= 0 && p2 > p1){
			validPhone = phones.substring(p1 + 1, p2);
		}
		
		return validPhone.trim();
	}
}
