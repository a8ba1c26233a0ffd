/*
 * Keeps the web desktop running for as long as the service lives. onCreate starts the server
 * through WebServerManager and, when the icon notification is on, posts an ongoing notification
 * showing the server status. A start failure is logged, shown in red on the status line and as a
 * toast, and does not crash the service. onDestroy stops the server and removes the notification
 * under the same id.
 */
package net.galletor.rmp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.widget.Toast;

import net.galletor.config.ErrorLog;
import net.galletor.httpserver.WebServerManager;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.R;
import net.galletor.rmp.RemoteMobile;
import net.galletor.rmp.RemoteMobileApp;
import net.galletor.rmp.ServerPreferences;

/**
 * Runs the web desktop while it lives: onCreate starts it through WebServerManager, onDestroy
 * stops it.
 */
public class HTTPService extends Service {
	private NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Clients start this service; none can bind to it.
		return null;
	}

	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification() {
		// No notification is shown when the icon notification preference is off.
		if (ServerPreferences.isIconNotification(this)) {
			CharSequence text = WebServerManager.getStatusMessage(this, Preferences.getPref(this));
			Notification n = new Notification(R.drawable.server_icon, text, System.currentTimeMillis());

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, RemoteMobile.class), PendingIntent.FLAG_IMMUTABLE);
			// Tapping the notification opens the RemoteMobile screen.
			n.setLatestEventInfo(this, getText(R.string.web_desktop), text, contentIntent);
			// An ongoing notification stays until the service cancels it.
			n.flags |= Notification.FLAG_ONGOING_EVENT;
			// The id R.string.web_desktop is the one onDestroy cancels.
			notificationManager.notify(R.string.web_desktop, n);
		}
	}

	@Override
	public void onCreate() {
		// Taken before starting the server, so onDestroy can cancel the notification even if the
		// start failed.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			WebServerManager.startServer(this);
			showNotification();
		} catch (Exception e) {
			ErrorLog.logError(e);
			// The error message goes both to the status line and to the toast.
			RemoteMobileApp.showStatus(this, ErrorLog.getErrorMessage(e), Color.RED);
			Toast.makeText(this, ErrorLog.getErrorMessage(e), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDestroy() {
		// The server is stopped when the service is destroyed, whether started by the Stop button
		// or by the system.
		WebServerManager.stopServer(this);
		notificationManager.cancel(R.string.web_desktop);
	}
}
