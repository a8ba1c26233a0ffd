/*
 * Exercises the web desktop's file routes end to end. Each test starts HTTPService on PORT over a
 * Robolectric external storage directory that setUp empties, sends raw HTTP/1.1 requests through
 * call or get, and checks the reply body and, through respHeaders, the headers of the last reply.
 * Paths go into queries URL-encoded by q, and several ids are joined with %3B, an encoded
 * semicolon. Upload tests either stream a multipart body over a socket or call FileActions.addFile
 * and FileUtil.html5Upload directly with an in-memory HttpExchange. A preference change is saved
 * before the call it must affect.
 */
package net.galletor.httpserver.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import net.galletor.httpserver.Headers;
import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.model.ContactFolder;
import net.galletor.httpserver.model.SMSMessage;
import net.galletor.httpserver.util.FileUtil;
import net.galletor.httpserver.util.ImageUtil;
import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;

import net.galletor.rmp.service.HTTPService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Fixed port: setUp writes it into the preferences before the service is created, and every
	 * request in this class connects to it.
	 */
	private static final int PORT = 18981;
	private File sd;
	private ServiceController<HTTPService> server;
	/**
	 * Headers of the most recent reply, parsed by call and replaced on each call, so a test reads
	 * them right after the request it checks.
	 */
	private Headers respHeaders;

	@Before
	public void setUp() throws Exception {
		// The storage is reported as mounted, so code that checks the storage state sees the card
		// as present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		// Without this, files left by an earlier test would show up in listings and set off the
		// "already exists" replies.
		FileUtils.cleanDirectory(sd);
		// The sdCardInfo test shows the scale: 256 * 100 blocks are reported as 100 MB, so this is
		// a 1000 MB card with 500 MB free.
		ShadowStatFs.registerStats(sd, 256 * 1000, 256 * 500, 256 * 500);
		PrefModel pref = Preferences.getPref(app);
		pref.port = PORT;
		// Saved before the service is created, so the new server listens on PORT.
		Preferences.save(app, pref);
		// Each test gets a fresh server; tearDown destroys it so the next test's server can bind
		// the same port.
		server = Robolectric.buildService(HTTPService.class).create();
	}

	@After
	public void tearDown() {
		server.destroy();
	}

	/** One request to the running web desktop, as a browser sends it; returns the body. */
	private String call(String pathAndQuery, byte[] body, String... headers) throws Exception {
		try (Socket socket = new Socket("localhost", PORT)) {
			// The method follows the body: a non-empty body makes a POST, an empty one a GET, and
			// Content-Length is sent in both cases (0 for a GET).
			StringBuilder req = new StringBuilder(body.length > 0 ? "POST " : "GET ").append(pathAndQuery).append(" HTTP/1.1\r\nHost: localhost\r\n");
			// Extra headers are read as name/value pairs, so headers must have an even length.
			for (int i = 0; i < headers.length; i += 2) req.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
			req.append("Content-Length: ").append(body.length).append("\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			// ISO-8859-1 maps each char to one byte, and the paths are already URL-encoded, so the
			// request goes out byte for byte.
			out.write(req.toString().getBytes("ISO-8859-1"));
			out.write(body);
			out.flush();
			// Reads until end of stream, so this returns only after the server closes the
			// connection.
			String raw = IOUtils.toString(socket.getInputStream(), "ISO-8859-1");
			int end = raw.indexOf("\r\n\r\n");
			// Any status other than 200 fails the test, with the whole reply as the message.
			assertTrue(raw, raw.startsWith("HTTP/1.1 200 "));
			respHeaders = new Headers();
			for (String line : raw.substring(0, end).split("\r\n")) {
				// Lines without a colon, such as the status line, are skipped; "Content-Type:
				// application/octet-stream" becomes the name Content-Type with the trimmed value
				// application/octet-stream.
				if (line.indexOf(':') > 0) respHeaders.add(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
			}
			// The 4 skips the CRLF CRLF that ends the headers.
			return raw.substring(end + 4);
		}
	}

	/** Calls the upload handler directly with a request of the given body. */
	private String upload(byte[] body) throws Exception {
		// Builds the request in memory, so a body over 10 MB never passes through a socket.
		Headers h = new Headers();
		h.add("Content-Type", MULTIPART);
		h.add("Content-Length", String.valueOf(body.length));
		// The id is the card root, so the upload lands directly in sd.
		HttpExchange http = new HttpExchange(URI.create("/addFile?id=" + q(sd)), h, new ByteArrayInputStream(body), new ByteArrayOutputStream());
		return new String(FileActions.addFile(app, http));
	}

	private String get(String pathAndQuery, String... headers) throws Exception {
		return call(pathAndQuery, new byte[0], headers);
	}

	/**
	 * Form encoding turns "/" into %2F and a space into "+"; "/a b" becomes "%2Fa+b".
	 */
	private static String q(File f) throws Exception {
		return URLEncoder.encode(f.getPath(), "UTF-8");
	}

	private static byte[] multipart(String name, byte[] content) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The filename goes in as given, so a test can pass a Windows path or an already-encoded
		// name and check how the server derives the stored name.
		b.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		b.write(content);
		// The closing "--XyZ--" delimiter ends the one and only part; its boundary must match
		// MULTIPART.
		b.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		return b.toByteArray();
	}

	private static final String MULTIPART = "multipart/form-data; boundary=XyZ";

	/** Descriptors this process still holds open on f. */
	private static int openDescriptors(File f) throws Exception {
		int n = 0;
		// Relies on /proc/self/fd, where each entry is a symbolic link to whatever an open
		// descriptor points at.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// A descriptor closed between listFiles and readSymbolicLink throws; the catch
				// skips it instead of failing the count.
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(f.getCanonicalPath())) n++;
			} catch (Exception closedMeanwhile) {
			}
		}
		return n;
	}

	private static ContactFolder group(String account, String name) {
		// A folder with children set and an account and name, as the sort test needs.
		ContactFolder f = new ContactFolder();
		f.hasChildren = true;
		f.accountName = account;
		f.name = name;
		return f;
	}

	@Test
	public void listsRootsFoldersAndFiles() throws Exception {
		// Music has a subfolder and so must report hasChildren:true; "empty" has none; b.txt is a
		// 5-byte file.
		new File(sd, "Music/Live").mkdirs();
		new File(sd, "empty").mkdir();
		FileUtils.writeStringToFile(new File(sd, "b.txt"), "hello");

		String roots = get("/getFolders");
		// Called without an id, getFolders lists roots: the card, with rawId 'null' and its
		// encoded path as id, and SYSROOT.
		assertTrue(roots, roots.contains("{rawId:'null',id:'" + q(sd) + "',name:'" + sd.getName() + "',rawName:'" + sd.getName() + "',hasChildren:true"));
		assertTrue(roots, roots.contains("id:'%2FSYSROOT',name:'SYSROOT',rawName:'SYSROOT',hasChildren:true"));

		String sub = get("/getFolders?id=" + q(sd));
		assertTrue(sub, sub.contains("id:'" + q(new File(sd, "Music")) + "',name:'Music',rawName:'Music',hasChildren:true"));
		assertTrue(sub, sub.contains("name:'empty',rawName:'empty',hasChildren:false"));
		// getFolders lists folders only, so the file must not appear.
		assertFalse(sub, sub.contains("b.txt"));

		String files = get("/getFiles?id=" + q(sd));
		// The whole reply must match exactly one file entry: size 5 for "hello" and a date given
		// to the minute.
		assertTrue(files, files.matches("\\{files: \\[\\{id:'" + q(new File(sd, "b.txt")) + "',name:'b.txt',size:5,date:'\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d'\\}\\]\\}"));
		assertTrue(get("/getFolders?id=%2FSYSROOT").contains("name:'tmp'"));
	}

	@Test
	public void addsRenamesCopiesMovesAndDeletes() throws Exception {
		File a = new File(sd, "a");
		// On success addFolder replies "true" followed by the encoded absolute path of the new
		// folder; rename replies the same way.
		assertEquals("true" + URLEncoder.encode(a.getAbsolutePath(), "UTF-8"), get("/addFolder?id=" + q(sd) + "&name=a"));
		File b = new File(sd, "b");
		assertEquals("true" + URLEncoder.encode(b.getAbsolutePath(), "UTF-8"), get("/rename?id=" + q(a) + "&name=b"));
		assertTrue(b.isDirectory() && !a.exists());

		File t1 = new File(sd, "t1.txt"), t2 = new File(sd, "t2.txt");
		FileUtils.writeStringToFile(t1, "one");
		FileUtils.writeStringToFile(t2, "two");
		// Two ids joined by %3B are copied in one call, and the sources stay in place.
		assertEquals("true", get("/copyFile?id=" + q(t1) + "%3B" + q(t2) + "&to=" + q(b)));
		assertEquals("two", FileUtils.readFileToString(new File(b, "t2.txt")));
		assertTrue(t1.exists());

		File c = new File(sd, "c");
		c.mkdir();
		// copyFolder copies b itself into c, so the file ends up at c/b/t1.txt.
		assertEquals("true", get("/copyFolder?id=" + q(b) + "&to=" + q(c)));
		assertEquals("one", FileUtils.readFileToString(new File(c, "b/t1.txt")));

		assertEquals("true", get("/move?id=" + q(t1) + "&to=" + q(c)));
		assertTrue(new File(c, "t1.txt").exists() && !t1.exists());

		// deleteFiles takes several ids the same way copyFile does.
		assertEquals("true", get("/deleteFiles?id=" + q(t2) + "%3B" + q(new File(c, "t1.txt"))));
		assertFalse(t2.exists());
		assertEquals("true", get("/deleteFolder?id=" + q(c)));
		assertFalse(c.exists());
	}

	@Test
	public void refusesExistingNamesAndUndeletableFiles() throws Exception {
		File d = new File(sd, "d"), e = new File(sd, "e"), x = new File(sd, "x.txt");
		d.mkdir();
		e.mkdir();
		FileUtils.writeStringToFile(x, "x");
		FileUtils.writeStringToFile(new File(e, "x.txt"), "old");
		new File(e, "d").mkdir();

		// Each conflict is answered with a plain message instead of "true", and the replies below
		// show that nothing was overwritten or moved.
		assertEquals("Folder d already exists.", get("/addFolder?id=" + q(sd) + "&name=d"));
		assertEquals("d rename failed: destination 'x.txt' already exists!", get("/rename?id=" + q(d) + "&name=x.txt"));
		assertEquals("Paste file failed: destination 'x.txt' already exists, all actions canceled!", get("/copyFile?id=" + q(x) + "&to=" + q(e)));
		assertEquals("Move failed: destination 'x.txt' already exists, all move canceled!", get("/move?id=" + q(x) + "&to=" + q(e)));
		assertEquals("Paste folder failed: destination 'd' already exists!", get("/copyFolder?id=" + q(d) + "&to=" + q(e)));
		assertEquals("old", FileUtils.readFileToString(new File(e, "x.txt")));
		assertTrue(x.exists() && d.exists());

		File gone = new File(sd, "gone.txt");
		// A missing file does not stop the batch: the reply lists each path that failed, ending
		// with CRLF, and x.txt is still deleted.
		assertEquals("File " + gone.getPath() + " can't be deleted\r\n", get("/deleteFiles?id=" + q(gone) + "%3B" + q(x)));
		assertFalse(x.exists());
	}

	@Test
	public void downloadNamesFileByBrowser() throws Exception {
		File f = new File(sd, "my file.txt");
		FileUtils.writeStringToFile(f, "content");
		String url = "/downloadFile?id=" + q(f);

		// With no User-Agent, the quoted raw name is sent.
		assertEquals("content", get(url));
		assertEquals("attachment;filename=\"my file.txt\"", respHeaders.getFirst("Content-Disposition"));
		assertEquals("application/octet-stream", respHeaders.getFirst("Content-Type"));
		get(url, "User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0)");
		// MSIE gets the bare name percent-encoded (%20, not "+"), Firefox gets filename* with a
		// utf8 prefix, and Safari and curl get the quoted raw name.
		assertEquals("attachment;filename=my%20file.txt", respHeaders.getFirst("Content-Disposition"));
		get(url, "User-Agent", "Mozilla/5.0 AppleWebKit Safari/605");
		assertEquals("attachment;filename=\"my file.txt\"", respHeaders.getFirst("Content-Disposition"));
		get(url, "User-Agent", "Mozilla/5.0 Gecko/20100101 Firefox/120.0");
		assertEquals("attachment;filename*=\"utf8''my%20file.txt\"", respHeaders.getFirst("Content-Disposition"));
		get(url, "User-Agent", "curl/8.0");
		assertEquals("attachment;filename=\"my file.txt\"", respHeaders.getFirst("Content-Disposition"));
	}

	@Test
	public void imageSizeAndViewer() throws Exception {
		File png = new File(sd, "pic.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// Writes a real 40x30 PNG, so the size route has actual image data to decode.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File txt = new File(sd, "note.txt");
		FileUtils.writeStringToFile(txt, "not an image");

		ShadowBitmapFactory.setAllowInvalidImageData(false); // decode like a device: no size for a non-image
		// The reply is width|height, and a file that cannot be decoded gives -1|-1.
		assertEquals("40|30", get("/getImageSize?id=" + q(png)));
		assertEquals("-1|-1", get("/getImageSize?id=" + q(txt)));
		assertNotNull(ImageUtil.createBitmapByScale(new ContextWrapper(app) { // no wallpaper service on the test phone
			@Override public int getWallpaperDesiredMinimumWidth() { return 0; }
			@Override public int getWallpaperDesiredMinimumHeight() { return 0; }
		}, png.getPath()));
		// After scaling, no descriptor on the PNG may stay open; checked through /proc.
		assertEquals(0, openDescriptors(png));
		assertTrue(ImageUtil.saveWallpaper(new ByteArrayInputStream("jpg".getBytes())));
		// Likewise, saving a wallpaper must leave the desktop file closed.
		assertEquals(0, openDescriptors(FileUtil.getDesktopFile()));
		// imageViewer returns the file's bytes as they are; both sides decode as ISO-8859-1, so
		// the comparison is byte for byte.
		assertEquals(FileUtils.readFileToString(png, "ISO-8859-1"), get("/imageViewer?id=" + q(png)));
	}

	@Test
	public void sdCardInfoShowsFreeAndTotalMegabytes() throws Exception {
		// 25600 blocks in total, 10240 free and 7680 available; the reply shows 30 MB, so the
		// route reports available blocks, not free ones.
		ShadowStatFs.registerStats(sd, 256 * 100, 256 * 40, 256 * 30);
		assertEquals("(Available: 30 MB / Total space: 100 MB)", get("/getSDCardInfo"));
	}

	@Test
	public void multipartUploadReportsProgressThenResultOnce() throws Exception {
		byte[] body = multipart("C:\\docs\\up.bin", new byte[400000]);
		try (Socket socket = new Socket("localhost", PORT)) {
			OutputStream out = socket.getOutputStream();
			out.write(("POST /addFile?id=" + q(sd) + " HTTP/1.1\r\nContent-Type: " + MULTIPART
					+ "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
			// Sends the headers and only half the body, so the upload is still running while
			// getProgress is polled over a second connection.
			out.write(body, 0, body.length / 2);
			out.flush();
			String progress = "0% finished";
			// Polls up to 100 times, 50 ms apart (about 5 s), until the progress leaves 0%.
			for (int i = 0; i < 100 && progress.equals("0% finished"); i++) {
				Thread.sleep(50);
				progress = get("/getProgress");
			}
			int percent = Integer.parseInt(progress.replace("% finished", ""));
			// Half the body is sent, so the percentage must be strictly between 0 and 100.
			assertTrue(progress, percent > 0 && percent < 100);
			out.write(body, body.length / 2, body.length - body.length / 2);
			out.flush();
			// Once the rest arrives, the reply body is "true".
			assertTrue(IOUtils.toString(socket.getInputStream(), "ISO-8859-1").endsWith("\r\n\r\ntrue"));
		}
		assertEquals(400000, new File(sd, "up.bin").length());
		// After a finished upload, getProgress answers "true" once and then falls back to "0%
		// finished".
		assertEquals("true", get("/getProgress"));
		assertEquals("0% finished", get("/getProgress"));
	}

	@Test
	public void ajaxUploadsBinaryThenBase64WithNameClash() throws Exception {
		// The multipart filename "a%20b.txt" is stored as "a b.txt", so percent escapes in the
		// name are decoded.
		assertEquals("true", call("/addFile4Ajax?id=" + q(sd), multipart("a%20b.txt", "bin".getBytes()), "Content-Type", MULTIPART));
		assertEquals("true", get("/getHTML5UploadStatus"));
		// The upload status is handed out once; the next read is empty.
		assertEquals("", get("/getHTML5UploadStatus"));
		assertEquals("bin", FileUtils.readFileToString(new File(sd, "a b.txt")));

		byte[] b64 = Base64.getEncoder().encode("decoded text".getBytes());
		// Base64 body with the name and size in headers (12 is the length of "decoded text"); "a
		// b.txt" already exists, so it is saved as "a b.txt_1".
		assertEquals("true", call("/addFile4Ajax?id=" + q(sd) + "&base64=true&byFileReader=true", b64, "UP-FILENAME", "a%20b.txt", "UP-SIZE", "12"));
		assertEquals("true", get("/getHTML5UploadStatus"));
		assertEquals("decoded text", FileUtils.readFileToString(new File(sd, "a b.txt_1")));

		Headers h = new Headers();
		h.add("UP-FILENAME", "a%20b.txt");
		// With these arguments the clash is handled differently: "a b.txt" is overwritten, no "_2"
		// file appears, and the status is the supplier's string.
		FileUtil.html5Upload(app, new HttpExchange(URI.create("/addFile4Ajax"), h, new ByteArrayInputStream("new".getBytes()),
				new ByteArrayOutputStream()), sd.getPath(), true, () -> "listened", true);
		assertEquals("listened", get("/getHTML5UploadStatus"));
		assertEquals("new", FileUtils.readFileToString(new File(sd, "a b.txt")));
		assertFalse(new File(sd, "a b.txt_2").exists());
	}

	@Test
	public void uploadsOverTenMegabytesNeedDonatedSettings() throws Exception {
		PrefModel pref = Preferences.getPref(app);
		pref.donated = false;
		// Saved before the upload, because addFile checks the donated setting during the call.
		Preferences.save(app, pref);
		// The content alone is exactly 10 * 1024 * 1024 bytes, and the multipart framing takes the
		// body past that.
		byte[] big = multipart("big.bin", new byte[10 * 1024 * 1024]);

		String refused = upload(big);
		// The refusal starts with "false: File uploaded failed: " and names the 10485760-byte
		// limit, and no file is written.
		assertTrue(refused, refused.startsWith("false: File uploaded failed: ") && refused.contains("10485760"));
		assertFalse(new File(sd, "big.bin").exists());

		pref.donated = true;
		Preferences.save(app, pref);
		assertEquals("true", upload(big));
		// The stored file has the content length exactly, without the multipart framing.
		assertEquals(10 * 1024 * 1024, new File(sd, "big.bin").length());
	}

	@Test
	public void sortsGroupsAndListsMessagesWithMissingFields() throws Exception {
		ContactFolder work = group("me@x", "Work"), noName = group("me@x", null), local = group(null, "Local"), noName2 = group("me@x", null);
		ArrayList<ContactFolder> groups = new ArrayList<ContactFolder>(Arrays.asList(work, noName, local, noName2));
		Collections.sort(groups);
		// The expected order puts the group with no account first, then groups of the same account
		// with null names before "Work".
		assertEquals(Arrays.asList(local, noName, noName2, work), groups);
		// Two groups with the same account and no name compare as equal.
		assertEquals(0, noName.compareTo(noName2));

		SMSMessage sms = new SMSMessage();
		sms.sender = "Me";
		String json = SMSMessage.messagesToJSON(new ArrayList<SMSMessage>(Collections.singletonList(sms)), true);
		// A message without a body gives body: '' in the JSON rather than failing.
		assertTrue(json, json.contains("body: ''"));
	}
}
