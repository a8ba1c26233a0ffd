/*
 * Reads the FTP home directory from the default shared preferences key "init_path", or "/" when
 * unset.
 */
package net.galletor.rmp.ftp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Initial path setting
 */
public class InitPathPrefs {
	public static String getInitPath(Context context){
		SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("init_path", "/");
	}
}
