/*
 * Handles message 1 from AppLoadThread on the main thread: it rebinds AppManager's list and closes
 * the loading dialog, ignoring any dismissDialog failure.
 */
package net.galletor.rmp.apps;

import android.os.Handler;
import android.os.Message;

class AppManagerHandler extends Handler{
	final AppManager owner;

	AppManagerHandler(AppManager app){
		owner = app;
	}

	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
		case 1://update list
			owner.updateList();
			try{
				owner.dismissDialog( 1 );
			} catch( Exception e ){
			}
			break;
		}
	}
}
