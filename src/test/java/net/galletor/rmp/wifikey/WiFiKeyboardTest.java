/*
 * Robolectric tests that run the Wi-Fi keyboard service from start to finish. Each test saves a
 * port in preferences and creates a BoundIme, which records what reaches its editor connection.
 * Where a test needs it, it also creates the HTTPService the keyboard started. Keys and text sent
 * to the sendKey route are checked in arrival order. The status bar is checked before and after a
 * server exists with a faked Wi-Fi address, and wake locks are checked across a restarted input
 * view.
 */
package net.galletor.rmp.wifikey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.R;
import net.galletor.rmp.service.HTTPService;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WiFiKeyboardTest {
	/** The IME bound to an editor: what the monitor sends to the editor is recorded. */
	public static class BoundIme extends WiFiIME {
		/**
		 * Filled from the editor overrides, possibly on another thread; tests poll it with
		 * timeouts so delivery that arrives later is still awaited.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		/**
		 * Released after the first requestStatusUpdate has run its super call; the key test waits
		 * on it before sending any request.
		 */
		final CountDownLatch monitorWaiting = new CountDownLatch(1);
		/**
		 * The wrapper has no target, so only these two overrides are used. Each call becomes one
		 * string, e.g. Enter gives "down 66" then "up 66".
		 */
		final InputConnection editor = new InputConnectionWrapper(null, false) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				return received.add("text " + text);
			}

			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				return received.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ")
						+ event.getKeyCode());
			}
		};

		@Override
		public InputConnection getCurrentInputConnection() {
			return editor;
		}

		@Override
		public void requestStatusUpdate() {
			super.requestStatusUpdate();
			// Counting down after super means the latch opens only once the inherited update has
			// returned.
			monitorWaiting.countDown();
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<BoundIme> ime;
	private ServiceController<HTTPService> server;

	@After
	public void stopAll() throws InterruptedException {
		// Both controllers are null when a test never created them, hence the checks.
		if (ime != null) ime.destroy();
		if (server != null) server.destroy();
		// the next keyboard's monitor starts only after this one has taken its stop command
		for (int i = 0; i < 500 && InputMonitor.running; i++) Thread.sleep(10);
	}

	/** Creates the keyboard, then the web desktop service it asks for, on the given port. */
	private BoundIme startKeyboard(int port) {
		PrefModel m = Preferences.getPref(app);
		// Saved before the service is built, so the saved port is in place at creation.
		m.port = port;
		Preferences.save(app, m);
		ime = Robolectric.buildService(BoundIme.class).create();
		// Creating the keyboard must have asked for HTTPService; this consumes that start intent.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(HTTPService.class.getName(), start.getComponent().getClassName());
		return ime.get();
	}

	private static void sendKey(String query) throws Exception {
		URL url = new URL("http://localhost:18989/sendKey?" + query);
		// The route answers the body "true" for each request, including the unmapped key code.
		assertEquals("true", IOUtils.toString(url.openStream(), "UTF-8"));
	}

	@Test
	public void keysAndTextSentToTheRouteReachTheInputConnection() throws Exception {
		BoundIme service = startKeyboard(18989);
		server = Robolectric.buildService(HTTPService.class, shadowOf(app).getNextStartedService()).create();
		assertTrue(service.monitorWaiting.await(5, TimeUnit.SECONDS));

		sendKey("keyCode=13");
		sendKey("keyCode=65"); // not a mapped key: ignored
		// Percent-encoded UTF-8 that decodes to "héllo wörld".
		sendKey("text=h%C3%A9llo%20w%C3%B6rld");

		assertEquals("down " + KeyEvent.KEYCODE_ENTER, service.received.poll(5, TimeUnit.SECONDS));
		assertEquals("up " + KeyEvent.KEYCODE_ENTER, service.received.poll(5, TimeUnit.SECONDS));
		assertEquals("text h\u00e9llo w\u00f6rld", service.received.poll(5, TimeUnit.SECONDS));
		// An empty queue after 200 ms shows that key code 65 produced no event.
		assertNull(service.received.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void statusBarShowsStartPromptOrTheAddressToOpen() throws Exception {
		BoundIme service = startKeyboard(18982);
		TextView statusBar = (TextView) service.onCreateInputView().findViewById(R.id.statusBar);
		assertEquals(app.getString(R.string.wifi_start_desktop), statusBar.getText().toString());

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.5"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		server = Robolectric.buildService(HTTPService.class).create();
		service.requestStatusUpdate();
		// Runs the work posted to the main looper so the status text is updated before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Built from the faked Wi-Fi address and the port 18982 saved for this test.
		assertEquals(" Open http://192.168.1.5:18982/ in PC browser", statusBar.getText().toString());
	}

	@Test
	public void restartedInputViewLeavesNoWakeLockHeld() {
		BoundIme service = startKeyboard(18979);
		service.onStartInputView(new EditorInfo(), false);
		// The lock from the first start must be released by the restart or the finish, as must the
		// latest one.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		service.onStartInputView(new EditorInfo(), true);
		service.onFinishInputView(true);
		assertFalse(first.isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
