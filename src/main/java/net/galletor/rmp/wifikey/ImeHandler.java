/*
 * Turns what-1 messages into a refresh of the input view's status bar.
 */
package net.galletor.rmp.wifikey;

import android.os.Handler;
import android.os.Message;

class ImeHandler extends Handler {
	
	final WiFiIME ime;
	
	ImeHandler (WiFiIME ime) {
		this.ime = ime;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				// The view stays null until the input view is first created.
				if(ime.inputView!=null)
					ime.inputView.updateStatus();
				break;
		}
		
	}
	
}
