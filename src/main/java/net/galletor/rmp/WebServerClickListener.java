package net.galletor.rmp;

import android.view.View;

/**
 * Web Desktop Stop button onclick listener
 */
class WebServerClickListener implements View.OnClickListener {

	final WebServer server;

	WebServerClickListener(WebServer server){
		this.server = server;
	}

	@Override
	public void onClick(View view) {
		WebServer.stopServices(server);
	}
	
}
