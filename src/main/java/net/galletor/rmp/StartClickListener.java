package net.galletor.rmp;

import android.view.View;

/**
 * Bridge description onclick listener
 */
class StartClickListener implements View.OnClickListener {

	final WebServer server;

	StartClickListener(WebServer server){
		this.server = server;
	}

	@Override
	public void onClick(View view) {
		server.showBridgeAbout();
	}
	
}
