package net.galletor.rmp;

import android.os.Handler;
import android.os.Message;

/**
 * Shows the status that RemoteMobileApp.showStatus stored in the Web Desktop screen.
 */
class ServerHandler extends Handler{
	final WebServer server;

	ServerHandler(WebServer server){
		this.server = server;
	}

	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
		case 2:
			server.statusText.setText(RemoteMobileApp.getStatusMessage(server));
			server.statusText.setTextColor(RemoteMobileApp.getStatusColor(server));
			break;
		}
	}

}
