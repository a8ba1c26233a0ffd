/*
 * Web desktop control screen. onCreate fills the SSL, password, port, bridge and account fields
 * from the stored preferences and registers ServerHandler as the app's status handler, so
 * showStatus notifies it. Each resume recomputes the status from the Wi-Fi and bridge state.
 * Listener classes built with this activity handle start, stop, the bridge checkbox and the link
 * texts, and the options menu opens help, settings, store and share actions.
 */
package net.galletor.rmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.galletor.rmcommon.ContentUtil;
import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.httpserver.WebServerManager;
import net.galletor.httpserver.util.IPUtil;
import net.galletor.rmp.ftp.FTPService;
import net.galletor.rmp.service.HTTPService;

public class WebServer extends Activity {

	/**
	 * Built with this activity and passed to the application in onCreate; showStatus sends it
	 * message code 2.
	 */
	Handler serverHandler = new ServerHandler(this);
	
	CheckBox sslCheckBox;
	EditText passwordText;
	EditText portText;
	CheckBox bridgeCheckBox;	
	EditText accountText;
	LinearLayout accountLayout;
    private TextView bridgeDescView;
    private Button startButton;
    private Button stopButton;

    private TextView quickGuideView;
    
    TextView statusText;

	/**
	 * Static, so it needs only a Context and not this activity; it stops both the HTTP and FTP
	 * services and resets the status to the start prompt in white.
	 */
	public static void stopServices(Context ctx) {
		WebServerManager.serverRunning = false;
		Intent httpService = new Intent(ctx, HTTPService.class);
		ctx.stopService(httpService);//stop the web server service
		
		Intent ftpService = new Intent(ctx, FTPService.class);
		ctx.stopService(ftpService);//stop the ftp server service
		
		RemoteMobileApp.showStatus(ctx, ctx.getText(R.string.prompt_start_service).toString(), Color.WHITE);
	}
	
	private void showAboutDialog(String title, CharSequence message) {
		View content = View.inflate(this, R.layout.about, null);

		TextView linkView = (TextView) content.findViewById(R.id.message);
		linkView.setMovementMethod(LinkMovementMethod.getInstance());
		linkView.setText(message);
		
		new AlertDialog.Builder(this) //
		.setIcon(R.drawable.logo) //
		.setTitle(Html.fromHtml(title)) //
		.setView(content) //
		.show();
	}
	
	private void disableSsl() {
		sslCheckBox.setChecked(false);
	}
	
	private void showWebHelp() {
		showAboutDialog(" <b>Web Desktop Help</b> ", ContentUtil.getHelp(this));
	}

	private void showAndroidDesktopHelp() {
		showAboutDialog(" <b>Android Desktop</b> ", ContentUtil.getAbout(this));
	}
	
	final void showBridgeAbout() {
		new AlertDialog.Builder(this) //
				.setIcon(R.drawable.logo) //
				.setTitle(Html.fromHtml(" <b>About Bridge Mode</b> ")) //
				.setMessage(ContentUtil.getBridgeDesc(this)) //
				.show();
	}
	
	/**
	 * Chooses one of three states in order: with no local IP address, Wi-Fi is reported
	 * unavailable in yellow; otherwise a running bridge shows the manager's status message for the
	 * saved preferences in blue; otherwise the start prompt is shown in white. Every path goes
	 * through showStatus, so the registered handler is notified.
	 */
	public void refreshServerStatus(){
		if(IPUtil.getLocalIpAddress(this) == null) {
			RemoteMobileApp.showStatus(this, getText(R.string.WIFI_UNAVAILABLE).toString(), Color.YELLOW);
		}
		else if (WebServerManager.bridgeRunning) {
			PrefModel setting = Preferences.getPref(this);
			RemoteMobileApp.showStatus(this, WebServerManager.getStatusMessage(this, setting), Color.BLUE);
		}
		else {
			RemoteMobileApp.showStatus(this, getText(R.string.prompt_start_service).toString(), Color.WHITE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PrefModel setting = Preferences.getPref(this);
    	
		setContentView(R.layout.webserver);
		// Registered when the screen is created, so status updates sent while it exists go to this
		// screen's handler.
		RemoteMobileApp.setStatusHandler(this, serverHandler);
		
		startButton = (Button) findViewById(R.id.startButton);
		startButton.setOnClickListener(startClickListener);
		
		stopButton = (Button) findViewById(R.id.stopButton);
		stopButton.setOnClickListener(stopClickListener);
		
		statusText = (TextView) findViewById(R.id.statusTxt);
		
		sslCheckBox = (CheckBox) findViewById(R.id.sslEnabled);
		passwordText = (EditText) findViewById(R.id.passwordText);
		portText = (EditText) findViewById(R.id.portText);
		
		bridgeCheckBox = (CheckBox) findViewById(R.id.bridgeEnabled);
		accountText = (EditText) findViewById(R.id.accountText);
		accountLayout = (LinearLayout) findViewById(R.id.accountLayout);
		
		bridgeDescView = (TextView) findViewById(R.id.bridgeDesc);
		quickGuideView = (TextView) findViewById(R.id.quickGuide);
		
		// This reads the checkbox's layout default, before the saved bridge value is applied
		// below.
		if (!bridgeCheckBox.isChecked()){
			accountLayout.setVisibility(View.GONE);
		}else{
			accountLayout.setVisibility(View.VISIBLE);
		}
		
		// Listeners are attached before the saved values are applied, so the setChecked calls
		// below fire bridgeCheckListener whenever the saved value differs from the current state.
		bridgeCheckBox.setOnCheckedChangeListener(bridgeCheckListener);
		bridgeDescView.setOnClickListener(bridgeDescClickListener);
		quickGuideView.setOnClickListener(quickGuideClickListener);
		
		// Without the donated flag the SSL box is shown but cannot be changed; with it, the SSL
		// description text is hidden.
		if (!setting.donated) {
			sslCheckBox.setEnabled(false);
		} else {
			TextView sslDescView = (TextView) findViewById(R.id.sslDesc);
			sslDescView.setVisibility(View.INVISIBLE);
		}
		
		if (setting.SSLEnabled) {
			sslCheckBox.setChecked(true);
		} else {
			sslCheckBox.setChecked(false);
		}
        
		passwordText.setText(setting.password);
		// The port is shown as decimal text, so a port of 8080 appears as "8080".
		portText.setText(Integer.toString(setting.port));
		
		if (setting.bridgeEnabled) {
			bridgeCheckBox.setChecked(true);
		} else {
			bridgeCheckBox.setChecked(false);
		}
		accountText.setText(setting.account);

		// Forces the box unchecked for non-donors even when SSL was saved as enabled above.
		if (!setting.donated) {
			disableSsl();
		}
	}
	
	/**
	 * These listener fields are set when the object is constructed, before onCreate runs, so they
	 * exist when onCreate attaches them.
	 */
	private CompoundButton.OnCheckedChangeListener bridgeCheckListener = new BridgeCheckListener(this);
	

	
	private View.OnClickListener bridgeDescClickListener = new BridgeDescClickListener(this);
	
	private View.OnClickListener quickGuideClickListener = new GuideClickListener(this);
	

	private View.OnClickListener startClickListener = new StartServiceClickListener(this);

	private View.OnClickListener stopClickListener = new StopServiceClickListener(this);
	
	

	// 创建选项菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id is what onOptionsItemSelected switches on, while the third argument sets
		// display order: help, donate (only when not donated), settings, about, share, more apps.
		int[] menuStrRes = new int[] { R.string.menu_server_help,
				R.string.menu_server_setting, R.string.menu_about,
				R.string.menu_share,R.string.menu_more_apps};
		menu.add(0, 0, 0, menuStrRes[0]).setIcon(android.R.drawable.ic_menu_help);
		if(!Preferences.getPref(this).donated){
			menu.add(0, 3, 1, R.string.menu_donate).setIcon(R.drawable.donate);
		}
		menu.add(0, 2, 2, menuStrRes[1]).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, 1, 3, menuStrRes[2]).setIcon(R.drawable.logo);
		menu.add(0, 6, 4, menuStrRes[3]).setIcon(android.R.drawable.ic_menu_share);
		menu.add(0, 4, 5, menuStrRes[4]).setIcon(android.R.drawable.ic_menu_more);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 0: // Help for web server
			showWebHelp();
			return true;
		case 1: // Help for android desktop
			showAndroidDesktopHelp();
			return true;
		case 2: // 启动参数设置界面
			intent = new Intent();
			intent.setClass(this, ServerPreferencesActivity.class);
			startActivity(intent);
			return true;
		case 3: // Donate
			// The Amazon flag selects an Amazon store link instead of a market link.
			if ( PrefModel.forAmazon ) { 
				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.amazon.com/gp/mas/dl/android/net.galletor.rmp"));
			} else {
				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=net.galletor.rmp"));
			}
			startActivity(intent);
			return true;
		case 4: // More apps
			if (PrefModel.forAmazon) {
				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.amazon.com/s/ref=bl_sr_mobile-apps?_encoding=UTF8&node=2350149011&field-brandtextbin=Example%20Apps"));
				startActivity(intent);
			} else {
				try {
					// startActivity throws ActivityNotFoundException when nothing handles the
					// market link, as on devices without the store, and the toast reports that
					// instead.
					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://search?q=\"Example Apps\""));
					startActivity(intent);
				} catch (Exception e) {//Some devices may have no Android Market
					Toast.makeText(this, "Not found Android Market", Toast.LENGTH_LONG).show();
				}
			}
			return true;
		case 6: // Share
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, this.getText(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, this.getText(R.string.share_comment));
			// The chooser lets the user pick the app that sends the subject and text.
			startActivity(Intent.createChooser(intent, "Share Remote Web Desktop via"));
            return true;
		}
		// Unknown ids return false so the framework handles them.
		return false;
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshed on each resume so a change in Wi-Fi or bridge state while the screen was
		// hidden shows on return.
		refreshServerStatus();
	}


}
