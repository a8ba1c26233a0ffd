/*
 * Checks the relay bridge of HTTPService. setUp turns the bridge on in the preferences for one
 * account and port. Each test then starts the service and polls the status message kept by
 * RemoteMobileApp until it shows an expected prefix. With a Relay running, a browser connection to
 * the relay port for the account's md5 uid must reach the web desktop, and that port must go away
 * once the service is destroyed. Without a relay, the status must show a bridge error.
 */
package net.galletor.httpserver.bridge;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.RemoteMobileApp;
import net.galletor.rmp.service.HTTPService;
import net.galletor.stubs.RealSleepClock;
import net.galletor.stubs.Relay;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class BridgeTest {
	private static final String ACCOUNT = "me@example.com";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PrefModel m = Preferences.getPref(app);
		m.bridgeEnabled = true;
		m.account = ACCOUNT;
		m.port = 18987;
		Preferences.save(app, m);
	}

	@Test
	public void browserReachesWebDesktopThroughRelay() throws Exception {
		Relay relay = new Relay(88);
		// The relay keys browser ports by this uid, the md5 of the account saved in setUp.
		String uid = Md5Util.md5(ACCOUNT);
		try {
			ServiceController<HTTPService> web = Robolectric.buildService(HTTPService.class).create();
			try {
				// Requests go out only after the status shows the bridge being made.
				waitFor(() -> status() != null && status().startsWith("Ping OK, making bridge"));
				String page = get(relay.browserPort(uid), "/");
				assertTrue(page, page.startsWith("HTTP/1.1 200"));
				assertTrue(page, page.contains("<html"));
				// in bridge mode the FTP route only prompts
				assertTrue(get(relay.browserPort(uid), "/getFtpUrl").endsWith("/FTPPrompt.json"));
			} finally {
				web.destroy();
			}
			// "#stop" drops the bridge at the relay
			waitFor(() -> relay.browserPort(uid) == -1);
		} finally {
			relay.close();
		}
	}

	@Test
	public void noRelayShowsBridgeError() throws Exception {
		ServiceController<HTTPService> web = Robolectric.buildService(HTTPService.class).create();
		try {
			waitFor(() -> status() != null && status().startsWith("Bridge Err: "));
		} finally {
			web.destroy();
		}
	}

	private String status() {
		return RemoteMobileApp.getStatusMessage(app);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms for at most 20 s; a timeout fails with "timed out" instead of
		// hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	private static String get(int port, String path) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			// The read timeout makes a stalled reply through the relay fail the test rather than
			// block it.
			s.setSoTimeout(20000);
			// The Host names the phone's port, as a browser reaching the phone through the relay
			// would send it; the reply is read until the connection closes.
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: phone.local:18987\r\n\r\n").getBytes("UTF-8"));
			return IOUtils.toString(s.getInputStream(), "UTF-8");
		}
	}
}
