/*
 * Drives the contact routes of HTTPService over raw HTTP against a contacts provider registered
 * under com.android.contacts. setUp seeds it with one account, that account's system group and one
 * raw contact whose data rows cover name, phones, email, address, organization, IM, nickname,
 * note, SIP, website and group membership. The static ContactCache maps and cached JSON are
 * cleared before the service is created, so each server builds its cache from this test's rows.
 * Replies are read through get, which requires status 200 and returns the body, or through raw for
 * the whole reply. Server writes are cross-checked by querying the provider directly through cr.
 */
package net.galletor.httpserver.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.Socket;

import javax.imageio.ImageIO;

import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.service.HTTPService;
import net.galletor.stubs.ContactsProviderStub;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The contact routes over HTTP, against the contacts provider stand-in: a phone with the account
 * me@example.com, its system group "Contacts" and one contact, Ann Lee.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsRoutesTest {
	/**
	 * Account query parameters, with the "@" already encoded as %40.
	 */
	private static final String ACC = "accountName=me%40example.com&accountType=com.example";
	private static final int PORT = 18980;
	private ServiceController<HTTPService> server;
	private Application app;
	private ContentResolver cr;
	/**
	 * Row ids the provider assigns on insert; routes and expected replies refer to them.
	 */
	private long groupId, annId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
		cr = app.getContentResolver();
		// Registering the account is what makes /getAccounts list it.
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.example"));
		// what the account's sync brings: its system group and a contact in it
		ContentValues v = new ContentValues();
		v.put(Groups.TITLE, "My Contacts");
		// The listing shows rawName 'Contacts' and isSystem:true while the title is "My Contacts",
		// so groups are named by their system id.
		v.put(Groups.SYSTEM_ID, "Contacts");
		v.put(Groups.ACCOUNT_NAME, "me@example.com");
		v.put(Groups.ACCOUNT_TYPE, "com.example");
		// parseId takes the trailing numeric segment of the returned URI.
		groupId = ContentUris.parseId(cr.insert(Groups.CONTENT_URI, v));
		v.clear();
		v.put(RawContacts.ACCOUNT_NAME, "me@example.com");
		v.put(RawContacts.ACCOUNT_TYPE, "com.example");
		annId = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
		// Each call adds one data row to Ann; the "data2" values are type codes, so the phone "+1
		// 555-0100" with type 2 is reported as Mobile.
		data("name", "data2", "Ann", "data3", "Lee");
		data("phone_v2", "data1", "+1 555-0100", "data2", "2");
		data("phone_v2", "data1", "555-0199", "data2", "1");
		data("email_v2", "data1", "ann@example.com", "data2", "2");
		data("postal-address_v2", "data4", "1 Main St", "data7", "Springfield", "data8", "IL", "data9", "62701",
				"data2", "1");
		data("organization", "data1", "Acme", "data4", "Boss", "data2", "1");
		data("im", "data1", "ann.lee", "data5", "5");
		data("nickname", "data1", "Annie");
		data("note", "data1", "likes tea");
		data("sip_address", "data1", "ann@sip.example");
		data("website", "data1", "http://ann.example");
		// The membership row stores the group id as text.
		data("group_membership", "data1", "" + groupId);
		// the server (re)loads the contacts cache at its start; no entries of an earlier test
		ContactCache.byPersonId.clear();
		ContactCache.byContactId.clear();
		ContactCache.cachedJson = null;
		PrefModel m = Preferences.getPref(app);
		m.port = PORT;
		Preferences.save(app, m);
		// Created after the rows are seeded, so the cache loaded at start-up contains Ann.
		server = Robolectric.buildService(HTTPService.class).create();
	}

	@After
	public void tearDown() {
		server.destroy();
	}

	@Test
	public void listsGroupsContactsAndDetail() throws Exception {
		String groups = get("/getContactListResponse");
		// Names are URL-encoded with "+" for a space, and a group's name is its system id followed
		// by the account in angle brackets.
		assertTrue(groups, groups.contains("id:'" + groupId + "',name:'Contacts+%3Cme%40example.com%3E',rawName:'Contacts',"
				+ "hasChildren:true,isSystem:true"));
		assertTrue(groups, groups.contains("id:'-1',name:'All+Contacts'"));
		// a second raw contact joined into Ann's contact, as another synced account brings: Ann is listed once
		ContentValues v = new ContentValues();
		v.put(RawContacts.ACCOUNT_NAME, "other@example.com");
		String copy = "" + ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
		v.clear();
		v.put(RawContacts.CONTACT_ID, annId);
		// The second raw contact is joined to Ann by setting its CONTACT_ID after the insert.
		cr.update(RawContacts.CONTENT_URI, v, RawContacts._ID + "=?", new String[] { copy });
		String all = get("/getContactListResponse?id=-1");
		assertTrue(all, all.startsWith("{folders: [{rawId:'" + annId + "',id:'" + annId + "',name:'Ann+Lee',"));
		// Ann is the only contact and sits in the group, so the group listing equals All Contacts.
		assertEquals(all, get("/getContactListResponse?id=" + groupId));

		String d = get("/getContactDetailResponse?id=" + annId);
		for (String s : new String[] { "firstName: 'Ann', lastName: 'Lee'", "nickname: 'Annie'",
				"internetCall: 'ann%40sip.example'", "notes: 'likes+tea'",
				"phoneNo: '%2B1+555-0100'", "type: 2, label: 'Mobile'", "address: 'ann%40example.com'",
				"street: '1+Main+St', city: 'Springfield', state: 'IL', zip: '62701'", "type: 1, label: 'Work', company: 'Acme', title: 'Boss'",
				"protocol: 5, protocolLabel: 'Hangouts', account: 'ann.lee'", "url: 'http%3A%2F%2Fann.example'" }) {
			assertTrue(s + " in " + d, d.contains(s));
		}
		// rowId returns the lowest phone_v2 id, which is "+1 555-0100" since it was inserted
		// first, and the detail must pair that id with type 2.
		assertTrue(d, d.contains("id: '" + rowId("phone_v2") + "', type: 2"));
		assertTrue(d, d.contains("notesId: '" + rowId("note") + "'"));
	}

	@Test
	public void writesChangeTheContacts() throws Exception {
		String r = get("/insertRawContact?" + ACC);
		assertTrue(r, r.matches("true\\(\\d+\\)"));
		// The reply has the form "true(<id>)"; substring(5, length - 1) strips "true(" and ")", so
		// "true(7)" gives "7".
		String id = r.substring(5, r.length() - 1);
		// The new raw contact joins the account's default group.
		assertTrue(get("/getContactListResponse?id=" + groupId).contains("rawId:'" + id + "'"));
		assertEquals("true", get("/insertDataValue?rawId=" + id + "&dataType=phone&value=555-0123"));
		assertEquals("true", get("/insertDataByType?rawId=" + id + "&dataType=email&type=2"));
		String d = get("/getContactDetailResponse?id=" + id);
		// insertDataByType adds an email row of type 2 with an empty address.
		assertTrue(d, d.contains("phoneNo: '555-0123'") && d.contains("type: 2, label: 'Work', address: ''"));

		// Takes the row ids of the name, the first phone and the first email from the detail
		// reply.
		String name = id(d, "structureId"), phone = id(d, "phoneNumbers: [{id"), email = id(d, "emails: [{id");
		assertEquals("true", get("/updateDataValue?id=" + name + "&dataType=fname&value=Bob"));
		assertEquals("true", get("/updateDataValue?id=" + email + "&dataType=email&value=bob%40example.com"));
		assertEquals("true", get("/updateDataByType?id=" + phone + "&dataType=phone&type=3"));
		// The phone's type is changed and the row is then deleted, leaving phoneNumbers empty.
		assertEquals("true", get("/deleteData?id=" + phone));
		d = get("/getContactDetailResponse?id=" + id);
		assertTrue(d, d.contains("firstName: 'Bob'") && d.contains("address: 'bob%40example.com'"));
		assertTrue(d, d.contains("phoneNumbers: []"));
		// The list picks up the first-name change.
		assertTrue(get("/getContactListResponse?id=" + groupId).contains("name:'Bob"));

		assertEquals("true", get("/deleteRawContact?rawId=" + id));
		assertFalse(get("/getContactListResponse?id=" + groupId).contains("rawId:'" + id + "'"));
	}

	@Test
	public void managesGroups() throws Exception {
		// Each account is listed as "name (type)" followed by CRLF.
		assertEquals("me@example.com (com.example)\r\n", get("/getAccounts"));
		assertEquals("true", get("/createGroup?account=me%40example.com+(com.example)&title=Friends"));
		String friends = find("title = 'Friends'");
		// a group that the account's sync made without a title
		ContentValues v = new ContentValues();
		v.put(Groups.ACCOUNT_NAME, "me@example.com");
		cr.insert(Groups.CONTENT_URI, v);
		assertTrue(get("/getContactListResponse").contains("name:'Friends+%3Cme%40example.com%3E',rawName:'Friends'"));
		assertEquals("true", get("/renameGroup?id=" + friends + "&title=Pals"));
		assertEquals("true", get("/addToGroup?rawId=" + annId + "&groupId=" + friends));
		// Each member's raw id is followed by a comma.
		assertEquals(annId + ",", get("/getGroupMembers?id=" + friends));
		String pals = get("/getContactListResponse?id=" + friends);
		assertTrue(pals, pals.contains("rawId:'" + annId + "'"));
		assertEquals("true", get("/removeFromGroup?rawId=" + annId + "&groupId=" + friends));
		assertEquals("", get("/getGroupMembers?id=" + friends));
		assertEquals("true", get("/deleteGroup?id=" + friends));
		assertFalse(get("/getContactListResponse").contains("Pals"));
	}

	@Test
	public void exportsLabelsCacheMobilesAndCalls() throws Exception {
		String labels = get("/exportJson");
		assertTrue(labels, labels.startsWith("{phone: [{type: 1, label: 'Home'},{type: 2, label: 'Mobile'}"));
		assertTrue(labels, labels.contains("im: [{type: 0, label: 'AIM'}"));
		String json = get("/getContactsJson");
		assertTrue(json, json.contains("name: 'Ann+Lee', phone: '%2B1+555-0100', personId: '" + annId + "'"));
		// only mobile numbers, one line a contact
		assertEquals("Ann Lee <+1 555-0100>\r\n", get("/getGroupEmails?id=" + groupId));
		assertEquals("Ann Lee <+1 555-0100>\r\n", get("/getEmailsByQuery?ids=" + annId + ";"));

		assertEquals("true", get("/callNumber?phoneNo=555-0100"));
		// The call route starts an ACTION_CALL activity with a tel: URI, which the shadow records.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555-0100", call.getDataString());
	}

	@Test
	public void servesThePhotoAsPng() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 48x48 PNG built with ImageIO on the JVM, stored in the photo row's data15 column.
		ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, annId);
		v.put(Data.MIMETYPE, "vnd.android.cursor.item/photo");
		v.put("data15", png.toByteArray());
		long photo = ContentUris.parseId(cr.insert(Data.CONTENT_URI, v));
		// The listing refers to the photo by its data row id.
		assertTrue(get("/getContactListResponse?id=-1").contains("photo:'" + photo + "'"));
		for (String route : new String[] { "/getPhoto?id=", "/getPhotoDecoded?id=" }) {
			String r = raw(route + photo);
			assertTrue(r, r.startsWith("HTTP/1.1 200"));
			assertTrue(r, r.contains("\r\n\r\n\u0089PNG"));
		}
	}

	@Test
	public void reportsErrors() throws Exception {
		String cantFind = "Error: can't find this contact on phone side now, please refresh contact window and try again.";
		// The id "undefined" gives this fixed message, and a missing id gives some "Error: "
		// reply.
		assertEquals(cantFind, get("/getContactDetailResponse?id=undefined"));
		assertTrue(get("/getContactDetailResponse").startsWith("Error: "));
		assertEquals("Error: unknown type", get("/insertDataValue?rawId=" + annId + "&dataType=fax&value=1"));
		assertEquals("Error: unknown type", get("/updateDataValue?id=1&dataType=fax&value=1"));
		assertEquals("Error: unknown type", get("/insertDataByType?rawId=" + annId + "&dataType=fax&type=1"));
		// A type that is not a number is reported as invalid; an unknown data type as unknown.
		assertEquals("Error: invalid type", get("/insertDataByType?rawId=" + annId + "&dataType=phone&type=x"));
		assertEquals("Error: invalid raw id", get("/deleteRawContact?rawId=x"));
		assertTrue(get("/insertDataValue?rawId=999&dataType=note&value=x").startsWith("Error: "));
		// An account with no default group is refused.
		assertTrue(get("/insertRawContact?accountName=other&accountType=com.example").startsWith(
				"Error: can't found the default group"));
		assertTrue(get("/createGroup?account=nobrackets&title=X").startsWith("Error: "));
		// raw is used here because get fails on any status other than 200.
		assertTrue(raw("/getPhoto?id=999").startsWith("HTTP/1.1 404"));
	}

	/**
	 * kv holds column/value pairs, and the mime name gets the vnd.android.cursor.item/ prefix.
	 */
	private void data(String mime, String... kv) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, annId);
		v.put(Data.MIMETYPE, "vnd.android.cursor.item/" + mime);
		for (int i = 0; i < kv.length; i += 2) {
			v.put(kv[i], kv[i + 1]);
		}
		cr.insert(Data.CONTENT_URI, v);
	}

	private long rowId(String mime) {
		// Sorting by _id returns the first row inserted for the mime type; at least one such row
		// must exist.
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data._ID }, "mimetype=?",
				new String[] { "vnd.android.cursor.item/" + mime }, "_id");
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private String find(String where) {
		// where is passed as SQL selection text, and the first matching group's id is returned.
		Cursor c = cr.query(Groups.CONTENT_URI, new String[] { Groups._ID }, where, null, null);
		c.moveToFirst();
		String id = c.getString(0);
		c.close();
		return id;
	}

	/** The quoted value after key in a detail reply. */
	private static String id(String json, String key) {
		// Finds the key, then the quote after it, so "structureId: '12'" yields "12".
		int i = json.indexOf('\'', json.indexOf(key)) + 1;
		return json.substring(i, json.indexOf('\'', i));
	}

	private String get(String path) throws Exception {
		String r = raw(path);
		assertTrue(r, r.startsWith("HTTP/1.1 200"));
		// The 4 skips the CRLF CRLF that ends the headers.
		return r.substring(r.indexOf("\r\n\r\n") + 4);
	}

	/** The whole HTTP reply of a route from the running server. */
	private String raw(String path) throws Exception {
		// Reads until the server closes the connection; ISO-8859-1 turns each byte into one char,
		// so binary bodies survive.
		Socket s = new Socket("localhost", PORT);
		try {
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes("ISO-8859-1"));
			return new String(IOUtils.toByteArray(s.getInputStream()), "ISO-8859-1");
		} finally {
			s.close();
		}
	}
}
