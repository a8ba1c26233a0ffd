/*
 * Handles the Web Desktop Start button. It checks the typed port, copies the screen's fields into
 * the saved settings, saves them and only then starts HTTPService.
 */
package net.galletor.rmp;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.service.HTTPService;

/**
 * Web Desktop Start button onclick listener
 */
class StartServiceClickListener implements View.OnClickListener {

	final WebServer server;

	StartServiceClickListener(WebServer server){
		this.server = server;
	}

	@Override
	public void onClick(View view) {
		// Starting from the saved settings keeps the fields this screen does not edit.
		PrefModel settings = Preferences.getPref(server);
		
		// Validate port
		try {
			settings.port = Integer.parseInt(server.portText.getText().toString());
			// Only ports 1025 to 65535 pass; for example 100 is refused with a toast and nothing
			// is started.
			if(settings.port < 1025 || settings.port > 65535){
				Toast.makeText(server, R.string.err_port, Toast.LENGTH_LONG).show();
				return;
			}
		} catch(NumberFormatException e) {
			// Empty or non-numeric text, such as "abc", gets the same port error.
			Toast.makeText(server, R.string.err_port, Toast.LENGTH_LONG).show();
			return;
		}
		
		settings.password = server.passwordText.getText().toString();
		settings.SSLEnabled = server.sslCheckBox.isChecked();
		settings.bridgeEnabled = server.bridgeCheckBox.isChecked();
		settings.account = server.accountText.getText().toString();
		// The settings are saved before the service starts, so the service reads the values just
		// entered.
		Preferences.save(server, settings);
		
		server.startService(new Intent(server, HTTPService.class));
	}
	
}
