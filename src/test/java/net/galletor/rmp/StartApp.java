package net.galletor.rmp;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.Groups;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import net.galletor.stubs.ContactsProviderStub;
import net.galletor.stubs.LicensingServiceStandIn;
import net.galletor.stubs.RealSleepClock;

/**
 * The start: Robolectric plays the phone. Registers the stand-ins, launches RemoteMobile, presses
 * Start on the Web Desktop tab, creates each Service the app asks to start (and destroys those it
 * stops), opens the screens the services ask for, and keeps the app serving on localhost for the
 * minutes given, printing each new status line. Left out of the normal test run:
 *   mvn -B -ntp test -Dtest=StartApp -Dminutes=10
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class StartApp {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	@Test
	public void serve() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		LicensingServiceStandIn.register(app);
		// the phone's Wi-Fi address: this machine
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// the SD card is in, holds the public folders (DCIM) as on a phone, and has its free space,
		// as the phone reports it (StatFs counts 4 KB blocks here)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ShadowStatFs.registerStats(sd, (int) (sd.getTotalSpace() / 4096), (int) (sd.getFreeSpace() / 4096), (int) (sd.getUsableSpace() / 4096));
		Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
		// the phone's account, with the system group its sync brings
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.org", "com.example"));
		ContentValues group = new ContentValues();
		group.put(Groups.TITLE, "My Contacts");
		group.put(Groups.SYSTEM_ID, "Contacts");
		group.put(Groups.ACCOUNT_NAME, "me@example.org");
		group.put(Groups.ACCOUNT_TYPE, "com.example");
		app.getContentResolver().insert(Groups.CONTENT_URI, group);

		RemoteMobile main = Robolectric.buildActivity(RemoteMobile.class).setup().get();
		// Robolectric's TabHost records the tabs without hosting their screens: open the Web
		// Desktop tab's screen as the tab would, and press its Start button.
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("web_server")).getContentAsIntent();
		Robolectric.buildActivity(WebServer.class, tab).setup().get().findViewById(R.id.startButton).performClick();

		long end = System.currentTimeMillis() + Long.getLong("minutes", 10) * 60 * 1000;
		String last = null;
		while (System.currentTimeMillis() < end) {
			hostServices(host);
			shadowOf(Looper.getMainLooper()).idle();
			String status = RemoteMobileApp.getStatusMessage(app);
			if (status != null && !status.equals(last)) {
				System.out.println("Status:" + status);
				last = status;
			}
			Thread.sleep(100);
		}
		main.finish();
		for (ServiceController<? extends Service> s : services.values()) {
			s.destroy();
		}
	}

	@SuppressWarnings("unchecked")
	private void hostServices(ShadowApplication host) throws ClassNotFoundException {
		Intent intent;
		while ((intent = host.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> s = services.get(name);
			if (s == null) {
				s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, s);
			}
			s.startCommand(0, 1);
		}
		while ((intent = host.getNextStoppedService()) != null) {
			ServiceController<? extends Service> s = services.remove(intent.getComponent().getClassName());
			if (s != null) {
				s.destroy();
			}
		}
		while ((intent = host.getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				continue; // another app's screen (a call, a player)
			}
			Robolectric.buildActivity((Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		}
	}
}
