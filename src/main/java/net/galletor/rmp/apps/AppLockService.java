/*
 * Background service that watches the foreground app and opens StartupPasswordActivity when a
 * locked app comes forward. onCreate resets the shared static state, loads the locked list,
 * registers a ScreenReceiver and starts a LockThread. The thread polls every 100 ms until
 * onDestroy sets stop. On screen off, the receiver's static calls set sleep and clear the cache,
 * so the thread idles and each locked app asks again once the screen is back on.
 */
package net.galletor.rmp.apps;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public class AppLockService extends Service {
	/**
	 * Volatile so LockThread sees the flag set in onDestroy. Each service has its own, so a new
	 * start does not reset the flag of a thread still finishing.
	 */
	private volatile boolean stop = false;
	
	private ScreenReceiver receiver;
	
	/**
	 * Set by screenOffClear and cleared by screenOn; while true, the thread checks only every 1.5
	 * s and skips the task query.
	 */
	public static volatile boolean sleep = false;
	
	public static volatile String lastPackageName = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("Remote Mobile", "AppLockService started");
		
		StartupPasswordActivity.DISMISSING = false;
		AppPreferences.clearCacheApp();
		// trigger to get the stored value
		AppPreferences.getLockApps(this);
		lastPackageName = "";
		
		stop = false;
		receiver = new ScreenReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.SCREEN_OFF");
		intentFilter.addAction("android.intent.action.SCREEN_ON");
		registerReceiver(receiver, intentFilter);
		
		new LockThread().start();
	}

	@Override
	public void onDestroy() {
		stop = true;
		unregisterReceiver(receiver);
		SystemClock.sleep(1000);
		Log.v("Remote Mobile", "AppLockService stopped.");
	}
	
	private class LockThread extends Thread {
		@Override
		public void run() {
			while (!stop) {
				if (AppLockService.sleep) {
					// interrupted() clears this thread's interrupt flag.
					interrupted();
					yield();
					SystemClock.sleep(1500);
				} else {
					ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

				    List<ActivityManager.RunningTaskInfo> runTasks = mActivityManager.getRunningTasks(1);
				    if(runTasks!=null && runTasks.size()>0) {
				    	try {
					        String packageName = runTasks.get(0).topActivity.getPackageName();
					        // Only a change of foreground package is acted on, so the password
					        // screen opens once per switch rather than every 100 ms.
					        if(packageName!=null && !lastPackageName.equals(packageName)) {
					        	lastPackageName = packageName;
					        	// A package in CACHED_PACKAGES is skipped; that list is emptied
					        	// when the service starts and when the screen turns off.
					        	if (AppPreferences.isLocked(lastPackageName) && !AppPreferences.isCached(lastPackageName)) {
					        		Log.v("Remote Mobile", "Start protector");
					        		Intent myIntent = new Intent();
					        		myIntent.setClass(AppLockService.this, StartupPasswordActivity.class);
					        		myIntent.putExtra("packageName", lastPackageName);			
					        		// NEW_TASK is needed to start an activity from a service, and
					        		// SINGLE_TOP reuses the activity if it is already on top.
					        		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);			
					        		startActivity(myIntent);
					        	}
					        }
				    	} catch (Exception e) {}
				    	
				    }
				    
				    SystemClock.sleep(100);
				}
			}
			
			Log.v("Remote Mobile", "AppLockService thread stopped.");
		}
	}
	
	public static void screenOffClear() {
		AppPreferences.clearCacheApp();
		lastPackageName = "";
		sleep = true;
	}
	
	public static void screenOn() {
		sleep = false;
	}
	
}
