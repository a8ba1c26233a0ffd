/*
 * Holds one contact's fields and serializes them with toJSON into a single object literal. The
 * five string fields come first, then six arrays in a fixed order: phone numbers, emails,
 * addresses, orgs, IMs and websites. Each array comes from its own append helper, which follows
 * the same separator pattern. Before writing, toJSON replaces the null string fields with empty
 * strings, and the change stays on the object. The nested classes are plain records whose string
 * fields start as empty strings.
 */
package net.galletor.httpserver.model;

import java.util.ArrayList;
import java.util.List;

import net.galletor.httpserver.util.UrlEncoding;

/**
 * toJSON emits a JavaScript object literal: keys are unquoted and values are single-quoted strings
 * passed through UrlEncoding.encode. Numeric type fields stay unquoted.
 */
public class ContactDetail {
	/**
	 * Any of these may be null; toJSON turns a null into an empty string on the object itself.
	 */
	public String firstName, lastName, nickname, internetCall, notes;
	/**
	 * The lists start empty but may be set to null, and each helper then writes an empty array
	 * instead.
	 */
	public List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
	public List<Email> emails = new ArrayList<Email>();
	public List<Address> addresses = new ArrayList<Address>();
	public List<ORG> orgs = new ArrayList<ORG>();
	public List<IM> IMs = new ArrayList<IM>();
	public List<Website> websites = new ArrayList<Website>();
	
	public String toJSON() {
		// Runs first so the five scalar fields reach UrlEncoding.encode as empty strings rather
		// than null.
		initEmpty();
	
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		
		// first name
		builder.append("firstName: ").append("'").append(UrlEncoding.encode(firstName)).append("'").append(", ");
		
		// last name
		builder.append("lastName: ").append("'").append(UrlEncoding.encode(lastName)).append("'").append(", ");
		
		// nick name
		builder.append("nickname: ").append("'").append(UrlEncoding.encode(nickname)).append("'").append(", ");
		
		// internet call
		builder.append("internetCall: ").append("'").append(UrlEncoding.encode(internetCall)).append("'").append(", ");
		
		// Note
		builder.append("notes: ").append("'").append(UrlEncoding.encode(notes)).append("'").append(", ");
		
		appendPhoneNumbers(builder);
		// The helpers never write a trailing separator, so the caller puts ", " between groups and
		// none after websites.
		builder.append(", ");
		
		appendEmails(builder);
		builder.append(", ");
		
		appendAddresses(builder);
		builder.append(", ");
		
		appendOrgs(builder);
		builder.append(", ");
		
		appendIMs(builder);
		builder.append(", ");
		
		appendWebsites(builder);

		builder.append("}");
		
		return builder.toString();
	}
	
	private void initEmpty() {
		if (firstName == null) firstName = "";
		if (lastName == null) lastName = "";
		if (nickname == null) nickname = "";
		if (internetCall == null) internetCall = "";
		if (notes == null) notes = "";
	}
	
	/**
	 * The firstRecord flag puts a comma before every record except the first, so two numbers give
	 * [{...},{...}] and none give [].
	 */
	private void appendPhoneNumbers(StringBuilder builder) {
		if (phoneNumbers != null) {
			builder.append("phoneNumbers: [");
			
			boolean firstRecord = true;
			for(PhoneNumber m : phoneNumbers) {
				if (firstRecord) {
					firstRecord = false;
				} else {
					builder.append(",");
				}
				
				builder.append("{");
				
				// The type is written as a bare integer, for example type: 2, unlike the quoted
				// strings that follow.
				builder.append("type: ").append(m.type);
				
				builder.append(", label: ").append("'").append(UrlEncoding.encode(m.label)).append("'");
				
				builder.append(", phoneNo: ").append("'").append(UrlEncoding.encode(m.phoneNo)).append("'");
				
				builder.append("}");
			}
			
			builder.append("]");
		} else {
			// A null list produces the same text as an empty one.
			builder.append("phoneNumbers: []");
		}
	}
	
	private void appendEmails(StringBuilder builder) {
		if (emails != null) {
			builder.append("emails: [");
			
			boolean firstRecord = true;
			for(Email m : emails) {
				if (firstRecord) {
					firstRecord = false;
				} else {
					builder.append(",");
				}
				
				builder.append("{");
				
				builder.append("type: ").append(m.type);
				
				builder.append(", label: ").append("'").append(UrlEncoding.encode(m.label)).append("'");
				
				builder.append(", address: ").append("'").append(UrlEncoding.encode(m.address)).append("'");
				
				builder.append("}");
			}
			
			builder.append("]");
		} else {
			builder.append("emails: []");
		}
	}
	
	private void appendAddresses(StringBuilder builder) {
		if (addresses != null) {
			builder.append("addresses: [");
			
			boolean firstRecord = true;
			for(Address m : addresses) {
				if (firstRecord) {
					firstRecord = false;
				} else {
					builder.append(",");
				}
				
				builder.append("{");
				
				// Each address becomes {type, label, street, city, state, zip} in that order, with
				// every string quoted and encoded.
				builder.append("type: ").append(m.type);
				
				builder.append(", label: ").append("'").append(UrlEncoding.encode(m.label)).append("'");
				
				builder.append(", street: ").append("'").append(UrlEncoding.encode(m.street)).append("'");
				
				builder.append(", city: ").append("'").append(UrlEncoding.encode(m.city)).append("'");
				
				builder.append(", state: ").append("'").append(UrlEncoding.encode(m.state)).append("'");
				
				builder.append(", zip: ").append("'").append(UrlEncoding.encode(m.zip)).append("'");
				
				builder.append("}");
			}
			
			builder.append("]");
		} else {
			builder.append("addresses: []");
		}
	}
	
	private void appendOrgs(StringBuilder builder) {
		if (orgs != null) {
			builder.append("orgs: [");
			
			boolean firstRecord = true;
			for(ORG m : orgs) {
				if (firstRecord) {
					firstRecord = false;
				} else {
					builder.append(",");
				}
				
				builder.append("{");
				
				// Each org becomes {type, label, company, title}, with only type unquoted.
				builder.append("type: ").append(m.type);
				
				builder.append(", label: ").append("'").append(UrlEncoding.encode(m.label)).append("'");
				
				builder.append(", company: ").append("'").append(UrlEncoding.encode(m.company)).append("'");
				
				builder.append(", title: ").append("'").append(UrlEncoding.encode(m.title)).append("'");
				
				builder.append("}");
			}
			
			builder.append("]");
		} else {
			builder.append("orgs: []");
		}
	}
	
	private void appendIMs(StringBuilder builder) {
		if (IMs != null) {
			// The key is written in lowercase as ims, though the field is named IMs.
			builder.append("ims: [");
			
			boolean firstRecord = true;
			for(IM m : IMs) {
				if (firstRecord) {
					firstRecord = false;
				} else {
					builder.append(",");
				}
				
				builder.append("{");
				
				// The protocol is a bare integer here, and its label goes under protocolLabel.
				builder.append("protocol: ").append(m.protocol);
				
				builder.append(", protocolLabel: ").append("'").append(UrlEncoding.encode(m.protocolLabel)).append("'");
				
				builder.append(", account: ").append("'").append(UrlEncoding.encode(m.account)).append("'");
				
				builder.append("}");
			}
			
			builder.append("]");
		} else {
			builder.append("ims: []");
		}
	}
	
	private void appendWebsites(StringBuilder builder) {
		if (websites != null) {
			builder.append("websites: [");
			
			boolean firstRecord = true;
			for(Website m : websites) {
				if (firstRecord) {
					firstRecord = false;
				} else {
					builder.append(",");
				}
				
				builder.append("{");
				
				// Websites carry only a url, with no type or label, unlike the other record kinds.
				builder.append("url: ").append("'").append(UrlEncoding.encode(m.url)).append("'");
				
				builder.append("}");
			}
			
			builder.append("]");
		} else {
			builder.append("websites: []");
		}
	}
	
	//////////////////////////////Inner Classes//////////////////////////////
	public static class PhoneNumber {
		/**
		 * The type is emitted as a number by appendPhoneNumbers.
		 */
		public int type;
		public String label = "";
		public String phoneNo = "";
	}
	
	public static class Email {
		public int type;
		public String label = "";
		public String address = "";
	}
	
	public static class Address {
		/**
		 * All five strings default to empty, so a partly filled address still serializes as quoted
		 * empty values.
		 */
		public int type;
		public String label = "", street = "", city = "", state = "", zip = "";
	}
	
	public static class ORG {
		public int type;
		public String label = "", company = "", title = "";
	}
	
	public static class IM {
		/**
		 * The protocol is emitted unquoted; protocolLabel and account are encoded strings.
		 */
		public int protocol;
		public String protocolLabel = "", account = "";
	}
	
	public static class Website {
		public String url = "";
	}
	
}
