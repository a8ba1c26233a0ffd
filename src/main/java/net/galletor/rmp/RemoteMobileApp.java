/*
 * Holds process-wide state that activities and services share: service and bridge flags, status
 * text and color, handlers for status and camera UI, server state and camera settings. The static
 * helpers take any Context and reach the single application instance through
 * getApplicationContext, so callers need no reference to it. showStatus is how status changes
 * reach the screen: it stores the text and color, then notifies the registered status handler.
 */
package net.galletor.rmp;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

import net.galletor.rmp.service.FrameSender;
import net.galletor.rmp.service.ServerState;

/**
 * The static helpers cast the application context to this class, so it must be the app's declared
 * application class or every cast throws ClassCastException.
 */
public class RemoteMobileApp extends Application {
	private boolean serviceRunning = false;
	private String statusMessage;
	private int statusColor;
	private Handler statusHandler;
	private ServerState serverState;
	private FrameSender serverSettings;
	private boolean bridgeEnabled = false;
	private String serverAddress;
	private Handler uiHandler;
	private boolean autoStart = true;
	private int cameraId = -1;
	/**
	 * This is only a starting value; onCreate replaces it with a path built from the platform's
	 * storage directories.
	 */
	private String cameraSavePath = "/mnt/sdcard/DCIM/Camera/";
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Passing null selects the platform default path, computed once when the process starts.
		setCameraSavePath(this, null);
	}

	public void setStatusColor(int statusColor) {
		this.statusColor = statusColor;
	}

	public void setStatusHandler(Handler statusHandler) {
		this.statusHandler = statusHandler;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public void setServiceRunning(boolean serviceRunning) {
		this.serviceRunning = serviceRunning;
	}

	public boolean isServiceRunning() {
		return serviceRunning;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public int getStatusColor() {
		return statusColor;
	}

	public static String getStatusMessage(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		return app.getStatusMessage();
	}

	/**
	 * Registering replaces any earlier handler; the web server screen registers itself here when
	 * it is created.
	 */
	public static void setStatusHandler(Context context, Handler h) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		app.setStatusHandler(h);
	}

	public static void setServiceRunning(Context context, boolean f) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		app.setServiceRunning(f);

	}

	public static int getStatusColor(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		return app.getStatusColor();
	}

	public static boolean isServiceRunning(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		return app.isServiceRunning();
	}

	public static void setServerState(Context context, ServerState ss) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		app.serverState = ss;
	}

	/**
	 * Returns null until setServerState has been called.
	 */
	public static ServerState getServerState(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		return app.serverState;
	}

	/**
	 * Created lazily on first request; the class-level lock stops two concurrent first calls from
	 * building two instances.
	 */
	public synchronized static FrameSender getServerSettings(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		if(app.serverSettings==null){
			app.serverSettings = new FrameSender();
		}
		return app.serverSettings;
	}

	/**
	 * The bridge flag and server address accessors lock on the class, unlike the status and camera
	 * helpers.
	 */
	public static synchronized void enableBridge(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		app.bridgeEnabled = true;
	}

	public static synchronized void disableBridge(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		app.bridgeEnabled = false;
	}

	public static synchronized boolean isBridgeEnabled(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		return app.bridgeEnabled;
	}

	public static synchronized void setServerAddress(Context context, String url) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		app.serverAddress = url;
	}

	public static synchronized String getServerAddress(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		return app.serverAddress;
	}

	public static void setUiHandler(Context context, Handler h) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		app.uiHandler = h;
	}

	public static Handler getUiHandler(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		return app.uiHandler;
	}

	public static void setAutoStart(Context context, boolean f) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		app.autoStart = f;
	}

	public static boolean isAutoStart(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		return app.autoStart;
	}

	public static void setCameraId(Context context, int id) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		app.cameraId = id;
	}
	
	/**
	 * Text and color are stored before message code 2 is sent, so any call to getStatusMessage or
	 * getStatusColor after the message sees the new values; with no status handler registered they
	 * are only stored.
	 */
	public static void showStatus(Context context, String msg, int color) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		app.setStatusMessage(msg);
		app.setStatusColor(color);

		if (app.statusHandler != null) {
			app.statusHandler.sendEmptyMessage(2);
		}
	}

	public static int getCameraId(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		return app.cameraId;
	}
	
	public static void setCameraSavePath(Context context, String path) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		// Null or empty selects the default: from SDK level 8 the public DCIM directory plus
		// "/Camera/", before that the external storage root plus "/DCIM/Camera/". Any other string
		// is stored exactly as given, with no trailing slash added.
		if (path == null || path.equals("")) {
			if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
				app.cameraSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
			} else {
				File sdcardDir = Environment.getExternalStorageDirectory();
				app.cameraSavePath = sdcardDir.getAbsolutePath() + "/DCIM/Camera/";
			}
		} else {
			app.cameraSavePath = path;
		}
	}

	public static String getCameraSavePath(Context context) {
		RemoteMobileApp app = (RemoteMobileApp) context.getApplicationContext();
		return app.cameraSavePath;
	}

}
