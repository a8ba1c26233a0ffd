package net.galletor.rmp.ftp;

import android.content.Intent;
import android.view.View;

/**
 * FTP Server stop button onclick listener
 */
class StopClickListener implements View.OnClickListener {

	final FTPServer server;

	StopClickListener(FTPServer server){
		this.server = server;
	}

	@Override
	public void onClick(View view) {
		// Stop the FTP server
		server.stopService(new Intent(server, FTPService.class));
		
		// Hide the IP Address while we're not running
		server.updateStatus(null, false);
	}
	
}
