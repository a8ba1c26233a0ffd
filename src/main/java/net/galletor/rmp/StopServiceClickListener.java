/*
 * Handles the Web Desktop Stop button by passing the WebServer screen to WebServer.stopServices.
 */
package net.galletor.rmp;

import android.view.View;

/**
 * Web Desktop Stop button onclick listener
 */
class StopServiceClickListener implements View.OnClickListener {

	final WebServer server;

	StopServiceClickListener(WebServer server){
		this.server = server;
	}

	@Override
	public void onClick(View view) {
		// The static method gets the screen as its context.
		WebServer.stopServices(server);
	}
	
}
