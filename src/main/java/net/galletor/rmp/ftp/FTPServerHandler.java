/*
 * On message 1, starts FTPService on the main thread and shows the saved port's address.
 */
package net.galletor.rmp.ftp;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class FTPServerHandler extends Handler{
	final FTPServer server;

	FTPServerHandler(FTPServer server){
		this.server = server;
	}

	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
		case 1:
			// startService returns before the service's onCreate runs, so the running flag may
			// still be false; passing true shows the address anyway.
			server.startService(new Intent(server, FTPService.class));
			FtpSettings settings = FtpSettingsStore.load(server);
			server.updateStatus(settings, true);
			break;
		}
	}

}
