/*
 * Serializes a contact and its child lists to a JavaScript object literal with unquoted keys and
 * single-quoted values. toJson first calls fillDefaults, writes the scalar fields, then lets each
 * append helper write one array, joined by ", ". Free text passes through UrlEncoding.encode, ids
 * are written raw and numeric type or protocol codes go unquoted. A null list becomes an empty
 * array; each element must be of the helper's class or the cast throws ClassCastException.
 */
package net.galletor.httpserver.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.galletor.httpserver.util.UrlEncoding;

/**
 * Contact fields.
 * 
 */
public class Contact {	
	/**
	 * Not written by toJson; structureId is written instead.
	 */
	public String id;
	public String firstName;
	public String lastName;
	
	// Name nick name info
	public String nicknameId;
	public String nickname;
	
	// Name internet call
	public String internetCallId;
	public String internetCall;
	
	// Name notes
	public String notesId;
	public String notes;
	
	/**
	 * Written as "-1" when null, like the other id fields.
	 */
	public String structureId;
	
	/**
	 * Holds PhoneNumber objects; the other lists below hold Email, PostalAddressEntry,
	 * Organization, InstantMessage and Website objects, in that order.
	 */
	public List phoneNumbers = new ArrayList();
	public List emails = new ArrayList();
	public List addresses = new ArrayList();
	public List orgs = new ArrayList();
	public List ims = new ArrayList();
	public List websites = new ArrayList();
	
	private void appendPhoneNumbers(StringBuilder b) {
		if (this.phoneNumbers == null) {
			b.append("phoneNumbers: []");
			return;
		}
		b.append("phoneNumbers: [");
		// first puts commas only between entries, so two numbers give "[{...},{...}]" with no
		// trailing comma.
		boolean first = true;
		for (Iterator i = this.phoneNumbers.iterator(); i.hasNext();) {			
			PhoneNumber pn = (PhoneNumber) i.next();
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append("{")
				.append("id: ").append("'").append(pn.id).append("'").append(", ")
				.append("type: ").append(pn.type).append(", ")
				.append("label: ").append("'").append(UrlEncoding.encode(pn.label)).append("'").append(", ")
				.append("phoneNo: ").append("'").append(UrlEncoding.encode(pn.phoneNo)).append("'")
			.append("}");
		}
		b.append("]");
		return;
	}
	
	/**
	 * Changes the fields in place, so after toJson none of these is null. Text defaults to "" and
	 * ids to "-1".
	 */
	private void fillDefaults() {
		firstName = firstName == null ? "" : firstName;
		lastName = lastName == null ? "" : lastName;
		nickname = nickname == null ? "" : nickname;
		internetCall = internetCall == null ? "" : internetCall;
		notes = notes == null ? "" : notes;
		
		structureId = structureId == null ? "-1" : structureId;
		nicknameId = nicknameId == null ? "-1" : nicknameId;
		internetCallId = internetCallId == null ? "-1" : internetCallId;
		notesId = notesId == null ? "-1" : notesId;
	}	
	
	/**
	 * Same pattern as phone numbers; address is encoded, id is not.
	 */
	private void appendEmails(StringBuilder b) {
		if (this.emails == null) {
			b.append("emails: []");
			return;
		}		
		b.append("emails: [");
		boolean first = true;
		for (Iterator i = emails.iterator(); i.hasNext(); ) {
			Email e = (Email) i.next();
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append("{")
				.append("id: ").append("'").append(e.id).append("'").append(", ")
				.append("type: ").append(e.type).append(", ")
				.append("label: ").append("'").append(UrlEncoding.encode(e.label)).append("'").append(", ")
				.append("address: ").append("'").append(UrlEncoding.encode(e.address)).append("'")
			.append("}");
		}
		b.append("]");
	}
	
	/**
	 * Writes street, city, state and zip, each encoded, after the id, type and label.
	 */
	private void appendAddresses(StringBuilder b) {
		if (this.addresses == null) {
			b.append("addresses: []");
			return;
		}
		b.append("addresses: [");
		boolean first = true;
		for (Iterator i = addresses.iterator(); i.hasNext(); ) {
			PostalAddressEntry pae = (PostalAddressEntry) i.next();
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append("{")
				.append("id: ").append("'").append(pae.id).append("'").append(", ")
				.append("type: ").append(pae.type).append(", ")
				.append("label: ").append("'").append(UrlEncoding.encode(pae.label)).append("'").append(", ")
				.append("street: ").append("'").append(UrlEncoding.encode(pae.street)).append("'").append(", ")
				.append("city: ").append("'").append(UrlEncoding.encode(pae.city)).append("'").append(", ")
				.append("state: ").append("'").append(UrlEncoding.encode(pae.state)).append("'").append(", ")
				.append("zip: ").append("'").append(UrlEncoding.encode(pae.zip)).append("'")
			.append("}");
		}
		b.append("]");
	}

	/**
	 * company and title are encoded; type goes out as a bare number.
	 */
	private void appendOrgs(StringBuilder b) {
		if (this.orgs == null) {
			b.append("orgs: []");
			return;
		}
		b.append("orgs: [");
		boolean first = true;
		for (Iterator i = this.orgs.iterator(); i.hasNext(); ) {
			Organization org = (Organization) i.next();
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append("{")
				.append("id: ").append("'").append(org.id).append("'").append(", ")
				.append("type: ").append(org.type).append(", ")
				.append("label: ").append("'").append(UrlEncoding.encode(org.label)).append("'").append(", ")
				.append("company: ").append("'").append(UrlEncoding.encode(org.company)).append("'").append(", ")
				.append("title: ").append("'").append(UrlEncoding.encode(org.title)).append("'")
			.append("}");
		}
		b.append("]");
	}
	
	/**
	 * protocol is written unquoted as a number, with its label and account encoded.
	 */
	private void appendIms(StringBuilder b) {
		if (this.ims == null) {
			b.append("ims: []");
			return;
		}
		b.append("ims: [");
		boolean first = true;
		for (Iterator i = this.ims.iterator(); i.hasNext(); ) {
			InstantMessage im = (InstantMessage) i.next();
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append("{")
				.append("id: ").append("'").append(im.id).append("'").append(", ")
				.append("protocol: ").append(im.protocol).append(", ")
				.append("protocolLabel: ").append("'").append(UrlEncoding.encode(im.protocolLabel)).append("'").append(", ")
				.append("account: ").append("'").append(UrlEncoding.encode(im.account)).append("'")
			.append("}");
		}
		b.append("]");
	}
	
	/**
	 * Only id and the encoded url are written.
	 */
	private void appendWebsites(StringBuilder b) {
		if (this.websites == null) {
			b.append("websites: []");
			return;
		}
		b.append("websites: [");
		boolean first = true;
		for (Iterator i = this.websites.iterator(); i.hasNext(); ) {
			Website website = (Website) i.next();
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append("{")
				.append("id: ").append("'").append(website.id).append("'").append(", ")
				.append("url: ").append("'").append(UrlEncoding.encode(website.url)).append("'")
			.append("}");
		}
		b.append("]");
	}
	/**
	 * Returns JSON representation of this contact.
	 */
	public String toJson() {
		fillDefaults();
		StringBuilder b = new StringBuilder();
		b.append("{")
			.append("structureId: ").append("'").append(this.structureId).append("'").append(", ")
			.append("firstName: ").append("'").append(UrlEncoding.encode(this.firstName)).append("'").append(", ")
			.append("lastName: ").append("'").append(UrlEncoding.encode(this.lastName)).append("'").append(", ")
			.append("nicknameId: ").append("'").append(this.nicknameId).append("'").append(", ")
			.append("nickname: ").append("'").append(UrlEncoding.encode(this.nickname)).append("'").append(", ")
			.append("internetCallId: ").append("'").append(this.internetCallId).append("'").append(", ")
			.append("internetCall: ").append("'").append(UrlEncoding.encode(this.internetCall)).append("'").append(", ")
			.append("notesId: ").append("'").append(this.notesId).append("'").append(", ")
			.append("notes: ").append("'").append(UrlEncoding.encode(this.notes)).append("'").append(", ");
		// Sections always come in this order, and the separators are added here rather than by the
		// helpers.
		appendPhoneNumbers(b);
		b.append(", ");
		appendEmails(b);
		b.append(", ");
		appendAddresses(b);
		b.append(", ");
		appendOrgs(b);
		b.append(", ");
		appendIms(b);
		b.append(", ");
		appendWebsites(b);
		// Closes the object directly after websites, so no comma trails.
		b.append("}");
		return b.toString();
	}
	
}
