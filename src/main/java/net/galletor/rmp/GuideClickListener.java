/*
 * Opens the QuickGuide screen when its view is clicked, starting it from the WebServer screen
 * given at construction.
 */
package net.galletor.rmp;

import android.content.Intent;
import android.view.View;

/**
 * Quick guide onclick listener
 */
class GuideClickListener implements View.OnClickListener {

	final WebServer server;

	GuideClickListener(WebServer server){
		this.server = server;
	}

	@Override
	public void onClick(View view) {
		// The WebServer screen is itself the Context, so the intent targets QuickGuide within this
		// app.
		server.startActivity(new Intent(server, QuickGuide.class));
	}
	
}
