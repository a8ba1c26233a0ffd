/*
 * Main tabbed screen that hosts the web server, FTP server and app manager activities. On creation
 * it may show the what's-new dialog and start the HTTP service. Each resume builds a new license
 * checker and runs the check only when the preferences report expiry, and onDestroy releases the
 * most recent checker.
 */
package net.galletor.rmp;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.TabHost;

import net.galletor.httpserver.WebServerManager;
import net.galletor.rmcommon.ContentUtil;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.apps.AppManager;
import net.galletor.rmp.ftp.FTPServer;
import net.galletor.rmp.service.HTTPService;

public class RemoteMobile extends TabActivity {
	/**
	 * Replaced on every onResume, so onDestroy only sees the checker from the last resume.
	 */
	private LicenseChecker statusMonitor;



	private void showWhatsNew() {
		new AlertDialog.Builder(this) //
				.setIcon(R.drawable.logo) //
				.setTitle(Html.fromHtml(" <b>What's new</b> ")) //
				.setMessage(ContentUtil.getWhatsNew(this)) //
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final TabHost tabHost = getTabHost();
		final Resources resources = getResources();

		// Each tab hosts a whole activity started from its intent, and the tag string names the
		// tab inside the host.
		tabHost.addTab(tabHost.newTabSpec("web_server").setIndicator(getText(R.string.web_desktop),
				resources.getDrawable(R.drawable.server_icon)).setContent(new Intent(this, WebServer.class)));
      
		tabHost.addTab(tabHost.newTabSpec("ftp_server").setIndicator(getText(R.string.ftp_server),
				resources.getDrawable(R.drawable.ftp_icon)).setContent(new Intent(this, FTPServer.class)));
		
		tabHost.addTab(tabHost.newTabSpec("app_manage").setIndicator(getText(R.string.app_manage),
				resources.getDrawable(R.drawable.apps)).setContent(new Intent(this, AppManager.class)));

		// The what's-new dialog appears only on the first launch of a new version.
		if (Preferences.showWhatsNew(this)) {
			showWhatsNew();
		}

		// When the auto-start preference is set, the HTTP service starts at launch (on the named Wi-Fi, if any).
		if (ServerPreferences.getAutoStart(this) && WebServerManager.isAutoStartWifi(this)) {
			startService(new Intent(this, HTTPService.class));
		}
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (statusMonitor != null) {
			statusMonitor.onDestroy();
		}
	}

	

	@Override
	protected void onResume() {
		super.onResume();

		// The checker is built even when no check runs, so once a resume has happened onDestroy
		// has one to release.
		statusMonitor = new LicenseChecker(this);
        if(Preferences.isExpired(this)){
		statusMonitor.checkLicense();

        }
	}

}
