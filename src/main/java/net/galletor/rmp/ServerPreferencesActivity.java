/*
 * Shows the server settings screen defined by the server_prefs XML resource; changes are saved to
 * the default shared preferences.
 */
package net.galletor.rmp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ServerPreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.server_prefs);
	}

}
