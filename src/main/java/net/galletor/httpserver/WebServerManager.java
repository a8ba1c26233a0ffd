/*
 * startServer loads the WAR package, then builds and starts RemoteMobileServer, sets the running
 * flags, shows the address as status and preloads contacts. When bridge mode is on, it also sets
 * up and starts BridgeServer on a separate thread. stopServer clears the flags and shuts down
 * whatever is running. Both are synchronized on the class, so a start and a stop cannot
 * interleave. sendKey, openCamera, takePicture and closeCamera are routes, found by
 * RemoteMobileServer through their (Context, HttpExchange) signature.
 */
package net.galletor.httpserver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import net.galletor.config.ErrorLog;
import net.galletor.httpserver.bridge.BridgeServer;
import net.galletor.httpserver.handlers.ContactsExporter;
import net.galletor.httpserver.handlers.ResponseBytes;
import net.galletor.httpserver.util.IPUtil;
import net.galletor.httpserver.util.WarLoader;
import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.CameraPreview4Moto;
import net.galletor.rmp.R;
import net.galletor.rmp.RemoteMobileApp;
import net.galletor.rmp.ServerPreferences;
import net.galletor.rmp.ftp.FtpSettings;
import net.galletor.rmp.service.ServerState;
import net.galletor.rmp.wifikey.InputMonitor;
import net.galletor.rmp.wifikey.KeyCommand;

/**
 * Starts and stops the web desktop (RemoteMobileServer and, in bridge mode, BridgeServer) for
 * HTTPService. serverRunning and bridgeRunning are both true while the web desktop is up; the
 * bridge thread ends when both are false. Also holds the key and camera routes.
 */
public class WebServerManager {
	public static volatile boolean serverRunning = false;
	public static volatile boolean bridgeRunning = false;

	/**
	 * Set by startServer and reset to null by stopServer.
	 */
	private static RemoteMobileServer server;
	private static BridgeServer bridge;

	public static synchronized void startServer(final Context context) throws Exception {
		PrefModel settings = Preferences.getPref(context);
		// isStarting covers only loading and starting the listener. The finally clears it even
		// when loading or binding throws, and the exception then reaches the caller.
		RemoteMobileServer.isStarting = true;
		try {
			WarLoader.loadWarPackage(context.getResources().openRawResource(R.raw.war));
			server = new RemoteMobileServer(context, settings, ServerPreferences.getRSALen(context));
			server.start();
			RemoteMobileServer.isStarted = true;
		} finally {
			RemoteMobileServer.isStarting = false;
		}
		// The flags are set only after the listener has started, so a failure above leaves them
		// false.
		serverRunning = true;
		bridgeRunning = true;
		RemoteMobileApp.showStatus(context, getStatusMessage(context, settings), Color.BLUE);

		try {
			// A failed contact preload is only logged; the server keeps running.
			ContactsExporter.loadAllContacts(context);
		} catch (Exception e) {
			ErrorLog.logError(e);
		}

		if (settings.bridgeEnabled) {
			final BridgeServer newBridge = new BridgeServer(context, settings.account, settings.port, settings.SSLEnabled);
			// The bridge is recorded before its setup finishes, so stopServer can reach it while
			// setup is still running.
			bridge = newBridge;
			// the bridge talks to the relay, off the main thread
			new Thread("Bridge setup") {
				@Override
				public void run() {
					// The bridge thread starts only when setup reports success.
					if (newBridge.setUpBridge()) {
						newBridge.start();
					}
				}
			}.start();
		}
	}

	public static synchronized void stopServer(Context context) {
		// The flags are cleared first, before the blocking shutdown.
		serverRunning = false;
		bridgeRunning = false;
		RemoteMobileServer.isStarted = false;
		if (server != null) {
			// shutdown waits for the listener thread to end; connection threads already running
			// are not tracked and finish their requests.
			server.shutdown();
			server = null;
		}
		if (bridge != null) {
			bridge.stopBridge();
			bridge = null;
		}
	}

	/**
	 * True when no auto-start Wi-Fi is named, or the phone is on the one named.
	 */
	public static boolean isAutoStartWifi(Context context) {
		String ssid = ServerPreferences.getAutoStartSSID(context);
		// An empty SSID setting lets any network qualify.
		if (ssid.length() == 0) {
			return true;
		}
		WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		// getSSID returns a named network in double quotes, so the quotes are removed before
		// comparing.
		return info != null && info.getSSID() != null && ssid.equals(info.getSSID().replace("\"", ""));
	}

	public static String getStatusMessage(Context context, PrefModel settings) {
		StringBuffer sb = new StringBuffer(" ");
		sb.append(settings.SSLEnabled ? "https://" : "http://");
		sb.append(IPUtil.getLocalIpAddress(context)).append(":").append(settings.port).append("/ in PC browser");
		if (settings.bridgeEnabled) {
			sb.append(", bridge account ").append(settings.account);
		}
		return sb.toString();
	}

	public static String getFtpStatusMessage(Context context, FtpSettings settings) {
		StringBuffer sb = new StringBuffer(" ftp://");
		sb.append(IPUtil.getLocalIpAddress(context)).append(":").append(settings.port).append("/ in Browser/Explorer");
		return sb.toString();
	}

	/**
	 * /sendKey?keyCode=13 or /sendKey?text=abc: a key for the WiFi keyboard.
	 */
	public static byte[] sendKey(Context context, HttpExchange http) {
		String query = http.getRequestURI().getRawQuery();
		KeyCommand command = new KeyCommand();
		// keyCode is left unset when absent. A non-numeric value throws, and dispatch turns that
		// into a 500 carrying the message.
		String keyCode = RequestUtil.getParameter(query, "keyCode");
		if (keyCode != null) {
			command.keyCode = Integer.parseInt(keyCode);
		}
		command.text = RequestUtil.getParameter(query, "text");
		InputMonitor.enqueue(command);
		return ResponseBytes.TRUE_BYTES;
	}

	/**
	 * /openCamera?front=true|false opens the camera screen.
	 */
	public static byte[] openCamera(Context context, HttpExchange http) {
		ServerState state = new ServerState();
		// Any value other than exactly true, including a missing one, leaves useFrontCamera false.
		state.useFrontCamera = "true".equals(RequestUtil.getParameter(http.getRequestURI().getRawQuery(), "front"));
		RemoteMobileApp.setServerState(context, state);
		Intent intent = new Intent(context, CameraPreview4Moto.class);
		// NEW_TASK lets a context that is not an Activity start the activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return ResponseBytes.TRUE_BYTES;
	}

	public static byte[] takePicture(Context context, HttpExchange http) {
		// Posts message 2 to the UI handler and returns at once, before any picture is taken.
		RemoteMobileApp.getUiHandler(context).sendEmptyMessage(2);
		return ResponseBytes.TRUE_BYTES;
	}

	public static byte[] closeCamera(Context context, HttpExchange http) {
		// Posts message 1 to the UI handler and returns at once.
		RemoteMobileApp.getUiHandler(context).sendEmptyMessage(1);
		return ResponseBytes.TRUE_BYTES;
	}
}
