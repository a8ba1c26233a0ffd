/*
 * Keeps two comma-terminated package lists in static strings. LOCK_APPS is loaded lazily from the
 * "lock_apps" entry and replaced on save. CACHED_PACKAGES is an in-memory list of packages that
 * need no password until it is cleared. Membership tests look for "name," as a substring. getPref
 * reads from the default preferences rather than the named file.
 */
package net.galletor.rmp.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
	public static final String PREFS_NAME = "net.galletor.rm.app";

	/**
	 * Null until the first load; isLocked needs getLockApps, loadLockApps or saveLockApps to have
	 * run first.
	 */
	public static volatile String LOCK_APPS = null;

	public static volatile String CACHED_PACKAGES = "";

	public static String getLockApps(Context context) {
		if (LOCK_APPS == null) {
			LOCK_APPS = loadLockApps(context);
		}
		return LOCK_APPS;
	}

	public static String loadLockApps(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String locked_apps = prefs.getString("lock_apps", "");
		LOCK_APPS = locked_apps;
		return locked_apps;
	}

	public static void saveLockApps(Context context, final String apps) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lock_apps", apps);
		editor.commit();

		LOCK_APPS = apps;
	}

	public static boolean isLocked(String packageName) {
		return LOCK_APPS.indexOf(packageName + ",") >= 0;
	}

	public static AppPrefModel getPref(Context context) {
		AppPrefModel m = new AppPrefModel();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		m.lockModeOn = prefs.getBoolean("lock_mode_on", false);
		m.password = prefs.getString("lock_password", "");

		return m;
	}

	public static void cacheApp(String packageName) {
		if (packageName == null) {
			return;
		}

		String s = packageName + ",";
		// For example, caching "a.b" twice leaves "a.b," in the list only once.
		if (!(CACHED_PACKAGES.indexOf(s) >= 0)) {
			CACHED_PACKAGES += s;
		}
	}

	public static void clearCacheApp() {
		CACHED_PACKAGES = "";
	}

	public static boolean isCached(String packageName) {
		return CACHED_PACKAGES.indexOf(packageName + ",") >= 0;
	}
}
