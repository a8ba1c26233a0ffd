package net.galletor.rmp;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Bridge check box listener: the account field shows only in bridge mode.
 */
class BridgeCheckListener implements CompoundButton.OnCheckedChangeListener {

	final WebServer server;

	BridgeCheckListener(WebServer server){
		this.server = server;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		server.accountLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}
	
}
