/*
 * Screen for editing the FTP port and password and for starting or stopping FTPService.
 * StartClickListener validates the fields, saves them through FtpSettingsStore and sends message 1
 * to FTPServerHandler, which starts the service and calls updateStatus with isStarting set.
 * StopClickListener stops the service and calls updateStatus with null settings. onResume reloads
 * the saved settings, so the status line shows whether the service is running.
 */
package net.galletor.rmp.ftp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.galletor.rmcommon.ContentUtil;
import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.httpserver.util.IPUtil;
import net.galletor.rmp.R;
import net.galletor.rmp.RemoteMobileApp;

public class FTPServer extends Activity {
	
	/**
	 * StartClickListener reads these fields on each start; onCreate fills them from the saved
	 * settings.
	 */
	EditText portField;
	EditText passwordField;
	
	TextView statusView;
	
	/**
	 * Created on the main thread, so the start message is handled there after the click returns.
	 */
	Handler handler = new FTPServerHandler(this);

	private View.OnClickListener startListener = new StartClickListener(this);
	private View.OnClickListener stopListener = new StopClickListener(this);
	
	/**
	 * limit notice, currently shows nothing
	 */
	private void showLimitNotice(){
    }
	
	/**
	 * show help dialog
	 */
	private void showHelp() {
		ContentUtil.showDialog(this, " <b>FTP Server Help</b> ", ContentUtil.getFTPHelp(this));

	}
	
	/**
	 * update service status to UI
	 * @param settings
	 * @param isStarting Whether the service is starting
	 */
	public void updateStatus(FtpSettings settings, boolean isStarting) {
		if (IPUtil.getLocalIpAddress(this) == null) {
			statusView.setTextColor(Color.YELLOW);
			statusView.setText(this.getText(R.string.WIFI_UNAVAILABLE).toString());
		} else {
			if (settings == null) {
				statusView.setTextColor(Color.WHITE);
				statusView.setText(this.getText(R.string.prompt_start_service).toString());
			} else {
				if(!RemoteMobileApp.isServiceRunning(this) && !isStarting){
					statusView.setTextColor(Color.WHITE);
					statusView.setText(this.getText(R.string.prompt_start_service).toString());
				} else {
					StringBuffer status = new StringBuffer(" ");
					status.append("ftp://");
					
					status.append(IPUtil.getLocalIpAddress(this));
					status.append(":").append(settings.port).append("/ in Browser/Explorer");
					
					statusView.setTextColor(Color.BLUE);
					statusView.setText(status.toString());
				}
			}
					
		}
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftpserver);
        
        FtpSettings settings = FtpSettingsStore.load(this);

        Button b = (Button)findViewById(R.id.startButton);
        b.setOnClickListener(startListener);
        
        b = (Button)findViewById(R.id.stopButton);
        b.setOnClickListener(stopListener);
        
        statusView = (TextView)findViewById(R.id.ftpStatusTxt);
        
        passwordField = (EditText)findViewById(R.id.ftpPasswordText);
        portField = (EditText)findViewById(R.id.ftpPortText);        
        
        passwordField.setText(settings.password);
        portField.setText(Integer.toString(settings.port));
        
        PrefModel sets = Preferences.getPref(this);
        // Donated users get the limit layout hidden.
        if(sets.donated){
        	LinearLayout limitlayout = (LinearLayout)this.findViewById(R.id.limitLayout);
        	limitlayout.setVisibility(LinearLayout.GONE);
        } else {
        	this.showLimitNotice();
        }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 must match the cases in onOptionsItemSelected, which open help and the
		// preferences screen.
		MenuItem mi = menu.add(0, 0, 0, 
				R.string.menu_server_help);
		mi.setIcon(android.R.drawable.ic_menu_help);

		mi = menu.add(0, 1, 1, 
				R.string.menu_server_setting);
		mi.setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				showHelp();
				return true;
			case 1:
				Intent intent = new Intent();
				intent.setClass(this, FTPServerPreferencesActivity.class);
				startActivity(intent);
				return true;
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the settings on every resume and passes isStarting false, so the start prompt
		// shows whenever the service is not running.
		FtpSettings settings = FtpSettingsStore.load(this);
		updateStatus(settings,false);
	}
}
