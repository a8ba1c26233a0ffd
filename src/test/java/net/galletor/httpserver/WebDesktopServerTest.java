package net.galletor.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.R;
import net.galletor.rmp.RemoteMobile;
import net.galletor.rmp.WebServer;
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
public class WebDesktopServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private WifiInfo wifi;

	@Before
	public void setUp() throws Exception {
		// All services, preferences and system services below come from this one test application.
		app = RuntimeEnvironment.getApplication();
		// The phone's Wi-Fi address is this machine's loopback.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		// A Wi-Fi connection whose address is the loopback, which the status line then shows.
		wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		// The Wi-Fi manager now reports this connection to any code asking for it.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}

	/** Saves the settings and creates HTTPService, as the Start button's service start does. */
	private ServiceController<HTTPService> startServer(int port, String password, boolean ssl) {
		// Starts from the saved settings so only port, password and SSL change.
		PrefModel m = Preferences.getPref(app);
		m.port = port;
		m.password = password;
		m.SSLEnabled = ssl;
		Preferences.save(app, m);
		// Robolectric does not run startService, so the service is created directly after saving.
		return Robolectric.buildService(HTTPService.class).create();
	}

	private static HttpURLConnection get(String url, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so a login's 302 and its Set-Cookie can be checked.
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		return c;
	}

	private static String body(HttpURLConnection c) throws Exception {
		// Codes of 400 and above keep their body in the error stream, such as the login page of a
		// 401.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		// A missing stream gives "", so assertions on the body never see null.
		return in == null ? "" : IOUtils.toString(in, "UTF-8");
	}

	@Test
	public void screenStartsServerThatServesPageAndRoutesThenStops() throws Exception {
		File folder = tmp.newFolder();
		new File(folder, "notes.txt").createNewFile();
		WebServer screen = Robolectric.buildActivity(WebServer.class).setup().get();
		((EditText) screen.findViewById(R.id.portText)).setText("100");
		// Port 100 is below 1025, so the click only shows the port error.
		screen.findViewById(R.id.startButton).performClick();
		assertEquals(screen.getText(R.string.err_port), ShadowToast.getTextOfLatestToast());
		// No service was started for the refused port.
		assertEquals(null, shadowOf(app).getNextStartedService());

		((EditText) screen.findViewById(R.id.portText)).setText("18971");
		screen.findViewById(R.id.startButton).performClick();
		// The valid port was saved before the service start.
		assertEquals(18971, Preferences.getPref(app).port);
		Intent start = shadowOf(app).getNextStartedService();
		// The recorded start intent is used to create the service, since Robolectric only records
		// it.
		ServiceController<HTTPService> service = Robolectric.buildService(HTTPService.class, start).create();
		try {
			// Runs the main thread's pending messages so the status text reaches the screen before
			// it is read.
			shadowOf(Looper.getMainLooper()).idle();
			TextView status = (TextView) screen.findViewById(R.id.statusTxt);
			// The address comes from the faked Wi-Fi connection and the port just entered.
			assertEquals(" http://127.0.0.1:18971/ in PC browser", status.getText().toString());
			assertTrue(WebServerManager.bridgeRunning);
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// The Start path posts the notification under the id HTTPService cancels.
			assertNotNull(shadowOf(nm).getNotification(R.string.web_desktop));

			HttpURLConnection page = get("http://localhost:18971/", null);
			assertEquals(200, page.getResponseCode());
			assertTrue(page.getContentType().startsWith("text/html"));
			// The home page holds the upload form that posts to /addFile.
			assertTrue(body(page).contains("action=\"/addFile"));
			// id takes a folder path on the phone; here it is the temporary folder holding
			// notes.txt.
			HttpURLConnection files = get("http://localhost:18971/getFiles?id=" + folder.getPath(), null);
			assertEquals(200, files.getResponseCode());
			assertTrue(body(files).contains("notes.txt"));
		} finally {
			// Stopping in finally frees the port even when an assertion above failed.
			screen.findViewById(R.id.stopButton).performClick();
			assertEquals(HTTPService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			// Stop only records the stop request, so the service is destroyed here to run
			// onDestroy and stop the server.
			service.destroy();
		}
		// The flag that was set while running is cleared once the server stops.
		assertFalse(WebServerManager.bridgeRunning);
		try {
			// A refused connection proves the port was closed; connecting successfully fails the
			// test.
			new Socket("localhost", 18971).close();
			fail("port still open");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void passwordNeedsLoginAndSessionExpires() throws Exception {
		ServiceController<HTTPService> service = startServer(18972, "pw", false);
		try {
			HttpURLConnection c = get("http://localhost:18972/getFiles?id=/", null);
			// With a password set and no session cookie, a request gets 401 and the login form.
			assertEquals(401, c.getResponseCode());
			assertTrue(body(c).contains("action=\"/login\""));
			// A wrong password is refused with 401 as well.
			assertEquals(401, get("http://localhost:18972/login?password=bad", null).getResponseCode());

			c = get("http://localhost:18972/login?password=pw", null);
			assertEquals(302, c.getResponseCode());
			// Keeps only "name=value" from the cookie header, dropping attributes such as the
			// path.
			String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
			assertEquals(200, get("http://localhost:18972/", cookie).getResponseCode());
			// A session id the server never issued is refused.
			assertEquals(401, get("http://localhost:18972/", "RWDSESSION=forged").getResponseCode());

			// unused for longer than the 30 minute timeout: the session is gone
			RemoteMobileServer.sessions.get(cookie.split("=")[1]).time -= 29 * 60000L;
			// At 29 minutes unused the session is still within the timeout.
			assertEquals(200, get("http://localhost:18972/", cookie).getResponseCode());
			// Whatever the previous request set, the last use is now at least 31 minutes back,
			// past the timeout.
			RemoteMobileServer.sessions.get(cookie.split("=")[1]).time -= 31 * 60000L;
			assertEquals(401, get("http://localhost:18972/", cookie).getResponseCode());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void publicWebCamOpensCameraWithoutSession() throws Exception {
		// The public webcam preference opens camera requests to callers without a session.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("public_webcam", true).commit();
		ServiceController<HTTPService> service = startServer(18973, "pw", false);
		try {
			// Other pages still need login while the webcam is public.
			assertEquals(401, get("http://localhost:18973/getFiles?id=/", null).getResponseCode());
			// The camera request answers "true" without a cookie; the front flag asks for the
			// front camera.
			assertEquals("true", body(get("http://localhost:18973/openCamera?front=true", null)));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void unknownPathIs404AndFailingHandlerIs500() throws Exception {
		// An empty password lets requests through without login, so only routing and errors are
		// tested.
		ServiceController<HTTPService> service = startServer(18974, "", false);
		try {
			HttpURLConnection c = get("http://localhost:18974/noSuchPage.html", null);
			// A path with no page or handler gives 404.
			assertEquals(404, c.getResponseCode());
			c = get("http://localhost:18974/sendKey?keyCode=enter", null);
			// A key code that is not a number makes the handler fail, which gives 500.
			assertEquals(500, c.getResponseCode());
			// The body is the parse error's message for the text "enter".
			assertEquals("For input string: \"enter\"", body(c));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void sslServesHttpsWithSelfSignedKey() throws Exception {
		// not donated: the screen leaves the saved SSL choice unchecked and locked
		PrefModel m = Preferences.getPref(app);
		// Not donated with SSL saved as on, to check what the screen does with that pair.
		m.donated = false;
		m.SSLEnabled = true;
		Preferences.save(app, m);
		CheckBox box = (CheckBox) Robolectric.buildActivity(WebServer.class).setup().get().findViewById(R.id.sslEnabled);
		// The box must be both unchecked and disabled.
		assertFalse(box.isChecked() || box.isEnabled());
		// the default key length, long enough for the RSA-PSS signatures of TLS 1.3
		ServiceController<HTTPService> service = startServer(18975, "", true);
		try {
			SSLContext trustAll = SSLContext.getInstance("TLS");
			// A trust manager with no checks, so the server's self-signed certificate is accepted
			// by this client.
			trustAll.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:18975/").openConnection();
			c.setSSLSocketFactory(trustAll.getSocketFactory());
			// The hostname check is skipped as well, since the certificate name is not
			// "localhost".
			c.setHostnameVerifier((host, session) -> true);
			assertEquals(200, c.getResponseCode());
			// The page comes back over HTTPS as over HTTP.
			assertTrue(body(c).contains("Remote Web Desktop"));
			// The server's certificate names the web desktop as its subject.
			assertEquals("CN=Remote Web Desktop", ((X509Certificate) c.getServerCertificates()[0]).getSubjectX500Principal().getName());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void autoStartOnlyOnTheNamedWifi() {
		// Auto start is on only for the network named "home".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_start", true)
				.putString("auto_start_ssid", "home").commit();
		// The SSID is set in quotes, as Wi-Fi reports a named network.
		shadowOf(wifi).setSSID("\"office\"");
		Robolectric.buildActivity(RemoteMobile.class).setup();
		// On another network no service is started.
		assertEquals(null, shadowOf(app).getNextStartedService());
		shadowOf(wifi).setSSID("\"home\"");
		Robolectric.buildActivity(RemoteMobile.class).setup();
		// On the named network the RemoteMobile screen starts HTTPService.
		assertEquals(HTTPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
