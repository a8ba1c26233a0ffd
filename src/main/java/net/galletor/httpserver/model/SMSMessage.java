/*
 * Loads one message row from a Cursor and derives display strings for sender and recipient. toJSON
 * writes a subset of the fields as an object literal, and messagesToJSON wraps a list under a
 * messages key. init must run first, since toJSON encodes sender, which only initSender sets.
 */
package net.galletor.httpserver.model;

import android.database.Cursor;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.galletor.httpserver.actions.ContactActions16;

public class SMSMessage extends Model {
	public int _id, thread_id, person, type;
	public int protocol, read, status;
	public long date;
	public String address, body, sender, personName, receiptName;
	public ArrayList<Integer> persons;
	
	public String toJSON() {
        Date d = new Date(this.date);
        // Formatted with the device's default time zone and locale, as year-month-day with a
        // 24-hour time.
        String dStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        boolean isRead = read == 1;
		
		StringBuilder builder = new StringBuilder();
		// Replaces a null body on the object itself, so it reaches URLEncoder.encode as an empty
		// string.
		if (body == null)
			body = "";
		builder.append("{")
				.append("_id: ").append("'").append(_id).append("'").append(", ")
				.append("read: ").append(isRead).append(", ")
				.append("sender: ").append("'").append(URLEncoder.encode(sender)).append("'").append(", ")
				.append("body: ").append("'").append(URLEncoder.encode(body)).append("'").append(", ")
				.append("date: ").append("'").append(dStr).append("'")
				.append("}");
		
		return builder.toString();
	}
	
	private void initSender() {
		sender = address;
		personName = "";
		receiptName = "";
		
        if (type == 3) { // draft
            sender = "Draft";
        } else if (type == 2) { // sent message
            sender = "Me";
            if (address != null) {
                personName = ContactActions16.getContactNameByAddress(address);
                // Commas in the looked-up name become spaces.
                personName = personName.replace(',', ' ');
                
                if (personName.length() > 0) {
                	// A name of "Ann Lee" with address 12345 gives "Ann Lee <12345>"; with no name
                	// found, the bare address is used.
                	receiptName = personName + " <" + address + ">";
                } else {
    				receiptName = address;
                }
            }
        } else {
            if (address != null) {
            	personName = ContactActions16.getContactNameByPersonId(person, address);
            	personName = personName.replace(',', ' ');
            	
            	if (personName.length() > 0) {
                    sender = personName + " <" + address + ">";
            	}
				// The received-message case copies sender, so receiptName is either "name
				// <address>" or the bare address.
				receiptName = sender;
            }
        }
	}

	@Override
	public void init(Cursor c) {
        _id = c.getInt(c.getColumnIndex("_id"));
        thread_id = c.getInt(c.getColumnIndex("thread_id"));
        address = c.getString(c.getColumnIndex("address"));
        person = c.getInt(c.getColumnIndex("person"));
        date = c.getLong(c.getColumnIndex("date"));
        protocol = c.getInt(c.getColumnIndex("protocol"));
        read = c.getInt(c.getColumnIndex("read"));
        status = c.getInt(c.getColumnIndex("status"));
        type = c.getInt(c.getColumnIndex("type"));
        body = c.getString(c.getColumnIndex("body"));

        // Runs after address, person and type are read, since initSender depends on all three.
        initSender();
	}
	
	public static String messagesToJSON(ArrayList<SMSMessage> messages) {
		return messagesToJSON(messages, false);
	}
	
	public static String messagesToJSON(ArrayList<SMSMessage> messages, boolean replaceNewLine) {
		if (messages.size() != 0) {
			StringBuilder builder = new StringBuilder();
			builder.append("{");
			
			builder.append("messages: [");

			for (SMSMessage msg : messages) {
				if (replaceNewLine && msg.body != null) {
					// This changes the stored body of each message in place, and the inserted <br>
					// tags are then URL-encoded with the rest of the body.
					msg.body = msg.body.replaceAll("\n", "<br>");
				}
				
				builder.append(msg.toJSON()).append(", ");
			}
			
			if (builder.length() > 0)
				builder.delete(builder.length() - 2, builder.length());

			builder.append("]");

			builder.append("}");
			
			return builder.toString();
		} else {
			return "{messages: []}";
		}
	}
}
