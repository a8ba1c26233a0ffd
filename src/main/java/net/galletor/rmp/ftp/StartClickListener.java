/*
 * Handles the start button: validates the port field, saves the port and password, shows the
 * starting status, then asks FTPServer's handler to start the service.
 */
package net.galletor.rmp.ftp;

import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import net.galletor.rmp.R;

/**
 * FTP Server Start button onclick listener
 */
class StartClickListener implements View.OnClickListener {

	final FTPServer server;

	StartClickListener(FTPServer server){
		this.server = server;
	}

	@Override
	public void onClick(View view) {
		// Start the FTP server
		FtpSettings settings = FtpSettingsStore.load(server);
		
		// Validate port
		try {
			settings.port = Integer.parseInt(server.portField.getText().toString());
			// Accepts only 1025 to 65535. For example, 2221 passes, while 21 or "ftp" shows
			// err_port and returns before anything is saved.
			if(settings.port < 1025 || settings.port > 65535){
				Toast.makeText(server, R.string.err_port, Toast.LENGTH_LONG).show();
				return;
			}
		} catch(NumberFormatException e) {
			Toast.makeText(server, R.string.err_port, Toast.LENGTH_LONG).show();
			return;
		}
		
		settings.password = server.passwordField.getText().toString();
		
		// Saved before the message is sent, so the handler and FTPService load the new port and
		// password.
		FtpSettingsStore.save(server, settings);
		
		// Update display
		server.statusView.setTextColor(Color.MAGENTA);
		server.statusView.setText(R.string.ftp_service_starting);
		
		server.handler.sendEmptyMessage(1);
	}
	
}
