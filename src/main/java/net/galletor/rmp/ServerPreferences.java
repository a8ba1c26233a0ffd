/*
 * Static getters over the app's default shared preferences, each returning one server setting with
 * a fallback when its key is absent. The getters never use PREFS_NAME; all of them go through
 * PreferenceManager's default file.
 */
package net.galletor.rmp;

import android.content.Context;
import android.preference.PreferenceManager;

public class ServerPreferences {
	public static final String PREFS_NAME = "net.galletor.rm.app";
	
	public static int getTimeout(Context context) {
    	int timeout = 30; 
    	// The timeout is stored as a string, so it is parsed here; a value that is not a number
    	// leaves the default of 30.
    	String timeout_s = PreferenceManager.getDefaultSharedPreferences(context).getString("timeout", "30");
    	try {
    		timeout = Integer.parseInt(timeout_s);
    	} catch (NumberFormatException e) {
    		// default is 30
    	}
    	
    	return timeout;
    }
	
	public static boolean getAutoStart(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_start", false);
	}
	
	public static String getAutoStartSSID(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("auto_start_ssid", "");
	}
	
	public static boolean isPublicWebcam(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("public_webcam", false);
	}
	
	/**
	 * get RSA key length
	 */
	public static int getRSALen(Context context) {
		// There is no fallback here: a stored value that is not a number makes parseInt throw
		// NumberFormatException to the caller.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("rsa_key", "2048"));
	}
	
	public static boolean isIconNotification(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("icon_notification", true);
	}
	
	public static boolean isSoundNotificationOn(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound_notification", false);
	}
}
