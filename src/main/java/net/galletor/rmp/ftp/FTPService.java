/*
 * Runs an Apache FtpServer for as long as this service exists. onCreate builds and starts the
 * server from FtpSettingsStore and InitPathPrefs, posts an ongoing notification, takes a Wi-Fi
 * lock and sets the system Wi-Fi sleep policy to never after saving the old value. onDestroy stops
 * the server and undoes each of these steps. The RemoteMobileApp running flag, which FTPServer
 * reads to pick its status text, is set only after the server starts and cleared before it stops.
 */
package net.galletor.rmp.ftp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import net.galletor.rmcommon.PrefModel;
import net.galletor.config.ErrorLog;
import net.galletor.rmcommon.Preferences;
import net.galletor.httpserver.WebServerManager;
import net.galletor.httpserver.util.IPUtil;
import net.galletor.rmp.R;
import net.galletor.rmp.RemoteMobile;
import net.galletor.rmp.RemoteMobileApp;
import net.galletor.rmp.ServerPreferences;

import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;

public class FTPService extends Service {

	private NotificationManager notificationManager;
	private FtpServer ftpServer;
	/**
	 * -1 means the old policy was never read, and onDestroy then leaves the setting alone.
	 */
	private int savedSleepPolicy = -1;
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding returns no interface.
		return null;
	}
	
	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification() {
		// Posts only when the icon-notification preference is on. onDestroy reuses the id
		// R.string.ftp_service_started to cancel it.
		if(ServerPreferences.isIconNotification(this)){
			CharSequence text = WebServerManager.getFtpStatusMessage(this, FtpSettingsStore.load(this));
			Notification n = new Notification(R.drawable.ftp_icon, text, System.
					currentTimeMillis());
	
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, RemoteMobile.class), PendingIntent.FLAG_IMMUTABLE);
			n.setLatestEventInfo(this, getText(R.string.ftp_service_label), text,
					contentIntent);
			n.flags |= Notification.FLAG_ONGOING_EVENT;
			notificationManager.notify(R.string.ftp_service_started, n);
		}
	}

	private void startFtpServer(Context context) throws FtpException {
		FtpSettings settings = FtpSettingsStore.load(context);
		FtpServerFactory serverFactory = new FtpServerFactory();
		DataConnectionConfigurationFactory dataConnectionConfigurationFactory = new DataConnectionConfigurationFactory();
		// Data connections get an idle time of 60 and allow active mode. Passive mode is
		// advertised on the local Wi-Fi address when there is one and uses ports 21000 to 21002.
		dataConnectionConfigurationFactory.setIdleTime(60);
		dataConnectionConfigurationFactory.setActiveEnabled(true);
		
		String localip = IPUtil.getLocalIpAddress(this);
		if (localip != null){
			dataConnectionConfigurationFactory.setPassiveAddress(localip);
			dataConnectionConfigurationFactory.setPassiveExternalAddress(localip);
		}

		dataConnectionConfigurationFactory.setPassivePorts("21000-21002");
		DataConnectionConfiguration dataConnectionConfiguration = dataConnectionConfigurationFactory.createDataConnectionConfiguration();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setDataConnectionConfiguration(dataConnectionConfiguration);
		// The control listener uses the saved port, which is 2221 unless changed.
		listenerFactory.setPort(settings.port);
		
		serverFactory.addListener("default", listenerFactory.createListener());
	
		// The home directory is the init_path preference; if that path does not exist or checking
		// it throws, the root "/" is used instead.
		String path = InitPathPrefs.getInitPath(context);
		try{
			File home = new File(path);
			if(!home.exists()){
				path = "/";
			}
		} catch(Exception e){
			path = "/";
		}

		// FtpUserManager's third argument is 100, or 0 for donated users.
		int maxLoginDelay = 100;
		PrefModel sets = Preferences.getPref(this);
		if(sets.donated) {
			maxLoginDelay = 0;
		}
		FtpUserManager man = new FtpUserManager(path, settings.password, maxLoginDelay);
		serverFactory.setUserManager(man);
		ftpServer = serverFactory.createServer();
		
		// A failed start throws to onCreate, which shows the error instead of the started notice.
		ftpServer.start();

		// Set only after start() returns, so a failed start leaves the flag false.
		RemoteMobileApp.setServiceRunning(this, true);
	}

	private void stopFtpServer() {
		// Cleared first, so the flag is false even if stop throws.
		RemoteMobileApp.setServiceRunning(this, false);
		ftpServer.stop();
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) 
				getSystemService(NOTIFICATION_SERVICE);
		// Makes Java networking prefer IPv4 addresses before the server opens its sockets.
		System.setProperty("java.net.preferIPv6Addresses", "false");
		try{
			startFtpServer(this);
			showNotification();
			
			Toast.makeText(this, R.string.ftp_service_started, Toast.LENGTH_SHORT).show();
			WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			try{
				// Tries the high-performance Wi-Fi lock and falls back to WIFI_MODE_FULL if
				// creating it throws.
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, 
						"Android Desktop");
			} catch(Exception e){
				Log.e("RWD","Can't get WIFI_MODEL_FULL_HIGH_PERF");
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, 
						"Android Desktop");
			}
			Log.v("RWD","Acuquired WiFi Lock");
			wifiLock.acquire();
			try{
				// The current policy is saved before never-sleep is forced; a failure here is only
				// logged and does not stop the service.
				savedSleepPolicy = Settings.System.getInt(this.getContentResolver()
						, Settings.System.WIFI_SLEEP_POLICY);
				Settings.System.putInt(this.getContentResolver(), 
						Settings.System.WIFI_SLEEP_POLICY, 
						Settings.System.WIFI_SLEEP_POLICY_NEVER);
			} catch(Exception e){
				Log.e("RWD","Set wifi sleep policy failed", e);
			}
		} catch (Exception e) {
			// Any failure in the server start or the setup is logged and shown as a toast, but the
			// service itself stays created.
			e.printStackTrace();
			ErrorLog.logError(e);
			Toast.makeText(this, ErrorLog.getErrorMessage(e), Toast.LENGTH_LONG)
					.show();
		}
	}
	
	@Override
	public void onDestroy() {
		// ftpServer is still null if the start failed before createServer; the catch keeps that
		// failure from skipping the lock, policy and notification cleanup.
		try {
			stopFtpServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(wifiLock!=null){
			wifiLock.release();
		}
		if(wakeLock!=null){
			wakeLock.release();
		}
		try{
			// Restores the policy only when it was read in onCreate.
			if(savedSleepPolicy != -1)
			Settings.System.putInt(this.getContentResolver(), 
					Settings.System.WIFI_SLEEP_POLICY, 
					savedSleepPolicy);
		} catch(Exception e){
		}
		notificationManager.cancel(R.string.ftp_service_started);
		Toast.makeText(this, R.string.ftp_service_stopped, Toast.LENGTH_SHORT)
				.show();
	}
}
