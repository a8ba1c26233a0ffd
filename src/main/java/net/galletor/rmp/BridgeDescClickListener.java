/*
 * Opens the bridge description when its view is clicked, by handing the click to the WebServer
 * screen's showBridgeAbout.
 */
package net.galletor.rmp;

import android.view.View;

/**
 * Bridge description onclick listener
 */
class BridgeDescClickListener implements View.OnClickListener {

	final WebServer server;

	BridgeDescClickListener(WebServer server){
		this.server = server;
	}

	@Override
	public void onClick(View view) {
		// The screen given at construction shows the description.
		server.showBridgeAbout();
	}
	
}
