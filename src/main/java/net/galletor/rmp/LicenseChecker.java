package net.galletor.rmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;

/**
 * Asks the device's licensing service (bound by ACTION) whether this package is licensed. The
 * question goes by Messenger and the answer is taken on a background thread. Any answer but
 * LICENSED, or no licensing service at all, saves the settings as not donated and tells the user.
 */
public class LicenseChecker implements ServiceConnection {
	public static final String ACTION = "net.galletor.licensing.action.CHECK_LICENSE";
	/** Request: data holds "packageName"; the reply's arg1 is the response code. */
	public static final int MSG_CHECK_LICENSE = 1;
	public static final int LICENSED = 0;
	public static final int NOT_LICENSED = 1;
	
	private final Activity activity;
	private HandlerThread thread;
	private volatile boolean bound = false;
	private volatile boolean destroyed = false;
	
	public LicenseChecker(Activity activity) {
		this.activity = activity;
	}
	
	public void checkLicense() {
		if (thread != null) {
			return;
		}
		thread = new HandlerThread("LicenseChecker");
		thread.start();
		
		Intent intent = new Intent(ACTION);
		ResolveInfo info = activity.getPackageManager().resolveService(intent, 0);
		if (info != null) {
			intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
			bound = activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		if (!bound) {
			Log.w("Remote Mobile", "No licensing service");
			new Handler(thread.getLooper()).post(new Runnable() {
				public void run() {
					onResponse(NOT_LICENSED);
				}
			});
		}
	}
	
	/**
	 * Drops a pending check: a later answer changes nothing.
	 */
	public void onDestroy() {
		destroyed = true;
		unbind();
		if (thread != null) {
			thread.quit();
		}
	}
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (destroyed) {
			return;
		}
		Message msg = Message.obtain(null, MSG_CHECK_LICENSE);
		msg.getData().putString("packageName", activity.getPackageName());
		msg.replyTo = new Messenger(new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message reply) {
				onResponse(reply.arg1);
			}
		});
		try {
			new Messenger(service).send(msg);
		} catch (Exception e) {
			Log.w("Remote Mobile", "Licensing service failed", e);
			onResponse(NOT_LICENSED);
		}
	}
	
	public void onServiceDisconnected(ComponentName name) {
	}
	
	private synchronized void unbind() {
		if (bound) {
			bound = false;
			activity.unbindService(this);
		}
	}
	
	/**
	 * Runs on the checker's thread.
	 */
	private void onResponse(int code) {
		if (destroyed) {
			return;
		}
		unbind();
		thread.quit();
		if (code == LICENSED) {
			return;
		}
		PrefModel m = Preferences.getPref(activity);
		m.donated = false;
		Preferences.save(activity, m);
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (destroyed || activity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(activity)
				.setIcon(R.drawable.logo)
				.setTitle(R.string.license_title)
				.setMessage(R.string.license_refused)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			}
		});
	}
}
