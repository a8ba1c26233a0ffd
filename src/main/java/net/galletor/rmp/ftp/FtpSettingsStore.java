/*
 * Loads and saves FtpSettings in the private preferences file "net.galletor.rm.ftp" under the keys
 * "port" and "password"; load uses the FtpSettings defaults for absent keys.
 */
package net.galletor.rmp.ftp;

import android.content.Context;
import android.content.SharedPreferences;

public class FtpSettingsStore {

	public static FtpSettings load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("net.galletor.rm.ftp", Context.MODE_PRIVATE);
		FtpSettings settings = new FtpSettings();
		settings.port = prefs.getInt("port", 2221);
		settings.password = prefs.getString("password", "");
		return settings;
	}
	
	public static void save(Context context, FtpSettings settings) {
		SharedPreferences prefs = context.getSharedPreferences("net.galletor.rm.ftp", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("port", settings.port);
		edit.putString("password", settings.password);
		// commit writes the values before returning, so a later load by the handler or FTPService
		// reads them.
		edit.commit();
	}
}
