/*
 * Reads and writes PrefModel in a private shared-preferences file. It also tracks two more values
 * there: the last version whose notes were shown, and an install time used for a twenty-minute
 * expiry check. getPref merges two sources: most fields come from this file, while timeout, auto
 * start, SSID, webcam and sound come from ServerPreferences. save writes back only the fields kept
 * in this file. isExpired calls getPref and then save, so its first run records the install time.
 */
package net.galletor.rmcommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

import net.galletor.rmp.ServerPreferences;

public class Preferences {
	public static final String PREFS_NAME = "net.galletor.rm";
	
	public static void save(Context context, PrefModel m) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean("SSLEnabled", m.SSLEnabled);
		editor.putInt("port", m.port);
		editor.putString("password", m.password);
		editor.putBoolean("donated", m.donated);
		editor.putString("account", m.account);
		editor.putBoolean("bridgeEnabled", m.bridgeEnabled);
		editor.putString("colorMode", m.colorMode);
		editor.putLong("install_time", m.installTime);
        // commit writes synchronously and returns only after the values are stored.
        editor.commit();
	}
	
	public static PrefModel getPref(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PrefModel m = new PrefModel();
		m.SSLEnabled = prefs.getBoolean("SSLEnabled", false);
        m.port = prefs.getInt("port", 8999);
        m.password = prefs.getString("password", "");
        m.donated = prefs.getBoolean("donated", true);
        m.account = prefs.getString("account", "");
        m.bridgeEnabled = prefs.getBoolean("bridgeEnabled", false);
        m.colorMode = prefs.getString("colorMode", "rgb");
        
        // These five fields are never written by save; they come from the default preferences that
        // ServerPreferences reads.
        m.timeout = ServerPreferences.getTimeout(context);
        m.autoStart = ServerPreferences.getAutoStart(context);
        m.autoStartSSID = ServerPreferences.getAutoStartSSID(context);
        m.publicWebCam = ServerPreferences.isPublicWebcam(context);
        m.soundNotification = ServerPreferences.isSoundNotificationOn(context);
        m.installTime = prefs.getLong("install_time", 0);
        
        return m;
	}
	
	public static int getLastVersion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int ver = prefs.getInt("last_version", 0);
		
		return ver;
	}
	
	public static boolean showWhatsNew(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int ver = prefs.getInt("last_version", 0);
		
		Log.d("Remote Mobile", "current version: " + ver);
		
		// For example, a stored 0 on first run, or 42 after an update, is below 43. The version is
		// then stored and true is returned once, and later calls return false until currentVersion
		// rises.
		if (ver < PrefModel.currentVersion) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("last_version", PrefModel.currentVersion);
	        editor.commit();
	        
			return true;
		}
		
		return false;
	}
	
	public static boolean isExpired(Context context) {
		PrefModel m = getPref(context);
		long curr_time = new Date().getTime();
		// An install time of 0 means none is stored yet, so the first call records the current
		// time and reports not expired.
		if (m.installTime == 0) {
			m.installTime = curr_time;
			save(context, m);
		} else {
			// 20 * 60 * 1000 = 1,200,000 ms, so the result is true once more than twenty minutes
			// have passed since the recorded install time.
			if (curr_time - m.installTime > 20 * 60 * 1000) {
				return true;
			}
		}
		
		return false;
	}
	
}
