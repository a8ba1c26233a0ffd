/*
 * Shows the FTP preference screen from the ftp_server_prefs XML resource, which Android's
 * preference framework reads and saves.
 */
package net.galletor.rmp.ftp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import net.galletor.rmp.R;

public class FTPServerPreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ftp_server_prefs);
    
    }
}
