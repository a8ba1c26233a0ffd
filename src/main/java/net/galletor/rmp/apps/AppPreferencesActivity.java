/*
 * Shows the app-lock settings from R.xml.app_prefs and, on each click of the lock mode preference,
 * starts or stops AppLockService to match the stored switch.
 */
package net.galletor.rmp.apps;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.galletor.rmp.R;

public class AppPreferencesActivity extends PreferenceActivity {
	public static final String LOCK_MODE_ON = "lock_mode_on";
	public static final String LOCK_PASSWORD = "lock_password";
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.app_prefs);
        
        pLockModeOn = findPreference(LOCK_MODE_ON);
        pLockModeOn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference pref) {
				boolean isOn = pref.getPreferenceManager().getSharedPreferences().getBoolean(LOCK_MODE_ON, false);
				
				if (isOn) {
					// Starting a service that is already running does not run onCreate again, so a
					// second LockThread is not started.
					startService(new Intent(AppPreferencesActivity.this, AppLockService.class));
				} else {
					stopService(new Intent(AppPreferencesActivity.this, AppLockService.class));
				}
				
				// Returning true tells the framework the click was handled.
				return true;
			}
		});
    }
    
    private Preference pLockModeOn;
}
