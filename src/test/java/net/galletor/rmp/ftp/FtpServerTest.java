/*
 * Tests the FTP feature end to end over real sockets on 127.0.0.1. setUp makes the reported Wi-Fi
 * address the loopback, so the URL the tab shows and the address in PASV replies both point at
 * this machine. The tests start FTPService from the FTPServer tab or directly from saved
 * FtpSettings, and talk to it through the Ftp class. They also check the HTTP service routes that
 * start and stop it. Each test uses its own port.
 */
package net.galletor.rmp.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.R;
import net.galletor.rmp.service.HTTPService;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The phone's Wi-Fi address is this machine's loopback.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	@Test
	public void tabStartsServerForLoginAndTransferThenStops() throws Exception {
		File home = tmp.newFolder();
		// init_path in the default shared preferences becomes the FTP home folder; donated set to
		// false selects the limits checked by DESCUSER below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("init_path", home.getPath()).commit();
		PrefModel m = Preferences.getPref(app);
		m.donated = false;
		Preferences.save(app, m);

		FTPServer tab = Robolectric.buildActivity(FTPServer.class).setup().get();
		TextView status = (TextView) tab.findViewById(R.id.ftpStatusTxt);
		((EditText) tab.findViewById(R.id.ftpPortText)).setText("18991");
		((EditText) tab.findViewById(R.id.ftpPasswordText)).setText("pw");
		tab.findViewById(R.id.startButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pw", FtpSettingsStore.load(app).password);
		// The tab only records a service start, so the service is built from that intent; the
		// status text is checked after it is created.
		Intent start = shadowOf(app).getNextStartedService();
		ServiceController<FTPService> service = Robolectric.buildService(FTPService.class, start).create();
		// The shown URL combines the Wi-Fi address set up above and the port typed into the tab.
		assertEquals(" ftp://127.0.0.1:18991/ in Browser/Explorer", status.getText().toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(R.string.ftp_service_started));

		try (Ftp ftp = new Ftp(18991)) {
			// Standard FTP reply codes: 331 asks for a password, 530 rejects the login, 230
			// accepts it, 150 opens a transfer and 226 ends it.
			assertTrue(ftp.cmd("USER admin").startsWith("331"));
			assertTrue(ftp.cmd("PASS wrong").startsWith("530"));
			// After the 530 the login starts again from USER.
			ftp.cmd("USER admin");
			assertTrue(ftp.cmd("PASS pw").startsWith("230"));
			ftp.cmd("TYPE I");
			Socket data = ftp.pasv();
			assertTrue(ftp.cmd("STOR hello.txt").startsWith("150"));
			data.getOutputStream().write("hello ftp".getBytes("UTF-8"));
			// Closing the data socket ends the upload; cmd(null) then reads the 226 reply without
			// sending anything.
			data.close();
			assertTrue(ftp.cmd(null).startsWith("226"));
			assertEquals("hello ftp", new String(Files.readAllBytes(new File(home, "hello.txt").toPath()), "UTF-8"));
			data = ftp.pasv();
			assertTrue(ftp.cmd("RETR hello.txt").startsWith("150"));
			assertEquals("hello ftp", IOUtils.toString(data.getInputStream(), "UTF-8"));
			assertTrue(ftp.cmd(null).startsWith("226"));
			// Not donated: the user's idle limit is 100 s.
			assertTrue(ftp.cmd("SITE DESCUSER admin").contains("idletime        : 100"));
		}

		// Stopping records a service stop, the service is destroyed, the status text returns to
		// the start prompt, and the port refuses connections.
		tab.findViewById(R.id.stopButton).performClick();
		assertNotNull(shadowOf(app).getNextStoppedService());
		service.destroy();
		assertEquals(tab.getString(R.string.prompt_start_service), status.getText().toString());
		try {
			new Socket("127.0.0.1", 18991).close();
			fail("FTP server still up");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void missingHomeFallsBackToRoot() throws Exception {
		// A home path that does not exist gives home directory "/"; with these settings DESCUSER
		// reports an idle time of 0.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("init_path", "/no/such/dir").commit();
		FtpSettings settings = new FtpSettings();
		settings.port = 18992;
		FtpSettingsStore.save(app, settings);
		ServiceController<FTPService> service = Robolectric.buildService(FTPService.class).create();
		try (Ftp ftp = new Ftp(18992)) {
			ftp.cmd("USER admin");
			// The password is never set on these settings, and PASS any still logs in.
			assertTrue(ftp.cmd("PASS any").startsWith("230"));
			String user = ftp.cmd("SITE DESCUSER admin");
			assertTrue(user, user.contains("homedirectory   : /\n"));
			assertTrue(user, user.contains("idletime        : 0\n"));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void webDesktopRoutesStartAndStopFtp() throws Exception {
		FtpSettings settings = new FtpSettings();
		settings.password = "pw";
		settings.port = 18993;
		FtpSettingsStore.save(app, settings);
		PrefModel m = Preferences.getPref(app);
		m.port = 18988;
		Preferences.save(app, m);
		ServiceController<HTTPService> web = Robolectric.buildService(HTTPService.class).create();
		try {
			// The reply includes headers, so only the end of the text after the blank line is
			// checked. The URL uses the Host header name phone.local rather than the Wi-Fi
			// address, plus the saved password and FTP port. This route also starts FTPService.
			assertTrue(get("/getFtpUrl").endsWith("\r\n\r\nftp://admin:pw@phone.local:18993"));
			assertEquals(FTPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertTrue(get("/getFtpPage").contains("<a href='ftp://admin:pw@phone.local:18993'"));
			get("/stopFtpService");
			assertEquals(FTPService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		} finally {
			web.destroy();
		}
	}

	@Test
	public void startRefusesBadPort() {
		FTPServer tab = Robolectric.buildActivity(FTPServer.class).setup().get();
		// Both "1000" and a non-number are rejected with the err_port toast.
		for (String port : new String[] { "1000", "x" }) {
			((EditText) tab.findViewById(R.id.ftpPortText)).setText(port);
			tab.findViewById(R.id.startButton).performClick();
			assertEquals(tab.getString(R.string.err_port), ShadowToast.getTextOfLatestToast());
		}
		// Idling first means any start posted to the main thread would already be recorded, so the
		// null result shows that no start happened.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** A request to the web desktop on 18988, as a browser that reached the phone as phone.local. */
	private static String get(String path) throws Exception {
		// A raw socket is used so the Host header can be set to phone.local. Reading to end of
		// stream returns only once the server closes the connection, and the 20 second timeout
		// bounds that wait.
		try (Socket s = new Socket("127.0.0.1", 18988)) {
			s.setSoTimeout(20000);
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: phone.local:18988\r\n\r\n").getBytes("UTF-8"));
			return IOUtils.toString(s.getInputStream(), "UTF-8");
		}
	}

	/** A raw FTP control connection. */
	static class Ftp implements AutoCloseable {
		final Socket socket;
		final BufferedReader in;
		final Writer out;

		/**
		 * Connects to the control port; the cmd(null) at the end reads the server's greeting, so
		 * the first cmd call gets its own reply.
		 */
		Ftp(int port) throws Exception {
			socket = new Socket("127.0.0.1", port);
			// The 10 second read timeout makes a missing reply fail the test instead of hanging
			// it.
			socket.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			cmd(null);
		}

		/** Sends the command (if any), returns the whole reply. */
		String cmd(String c) throws Exception {
			if (c != null) {
				out.write(c + "\r\n");
				out.flush();
			}
			StringBuilder reply = new StringBuilder();
			String line;
			// Reads lines until one starts with three digits and a space, which is the final line
			// of a reply. For "211-Features" followed by "211 End", both lines are returned.
			do {
				line = in.readLine();
				reply.append(line).append('\n');
			} while (!line.matches("\\d{3} .*"));
			return reply.toString();
		}

		Socket pasv() throws Exception {
			String r = cmd("PASV");
			String[] n = r.substring(r.indexOf('(') + 1, r.indexOf(')')).split(",");
			return new Socket(n[0] + "." + n[1] + "." + n[2] + "." + n[3],
					Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]));
		}

		/**
		 * Closes only the control socket; data sockets are closed by the caller.
		 */
		public void close() throws Exception {
			socket.close();
		}
	}
}
