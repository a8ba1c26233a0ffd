package net.galletor.httpserver.model;

/**
 * Text fields start as "" for encoding in Contact.appendPhoneNumbers. type is written unquoted.
 */
public class PhoneNumber {
	
	public String id; // raw id
	public int type;
	public String label = ""; // custom label
	public String phoneNo = "";
}
