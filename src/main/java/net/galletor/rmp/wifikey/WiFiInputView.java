/*
 * Fills the status bar with one of three things: the address a PC browser should open, a warning
 * when the device has no local IP address, or a prompt when the web bridge is not running.
 */
package net.galletor.rmp.wifikey;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.httpserver.WebServerManager;
import net.galletor.httpserver.util.IPUtil;
import net.galletor.rmp.R;

/**
 * Input view whose status bar shows the address to open in the PC browser.
 * 
 */
public class WiFiInputView extends LinearLayout {
	private TextView statusBar;
	public WiFiInputView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	
	/**
	 * Call after inflation and before any updateStatus call, because updateStatus dereferences
	 * statusBar.
	 */
	public void bindStatusBar(){
		statusBar = (TextView)this.findViewById(R.id.statusBar);
		updateStatus();
	}

	public void updateStatus(){
		if(WebServerManager.bridgeRunning){
			if(IPUtil.getLocalIpAddress(this.getContext()) == null) {
				statusBar.setTextColor(Color.YELLOW);
				statusBar.setText(" "+getContext().getText(R.string.WIFI_UNAVAILABLE).toString());
			}
			else{
				PrefModel settings = Preferences.getPref(getContext());
				StringBuffer sb = new StringBuffer(" Open ");
				if(settings.SSLEnabled)sb.append("https://");
				else sb.append("http://");
				sb.append(IPUtil.getLocalIpAddress(getContext()));
				sb.append(":").append(settings.port).append("/").append(" in PC browser");
			    statusBar.setText(sb.toString());
			}
		}else
			statusBar.setText(getContext().getText(R.string.wifi_start_desktop));
	}
}
