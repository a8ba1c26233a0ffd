package net.galletor.httpserver.actions;

import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

/**
 * The product code shown in the About page for {key}: the device's ANDROID_ID in upper case,
 * so a user can quote it. It is not a licence key and unlocks nothing.
 */
public class RegUtil {
	public static String getProdCode(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			return "UNKNOWN";
		}
		return id.toUpperCase(Locale.US);
	}
}
