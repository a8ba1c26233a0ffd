/*
 * Follows RemoteMobile's licence flow from the trial to a refusal, with the licensing service from
 * LicensingServiceStandIn registered on the application. The first launch records an install time,
 * binds no service and leaves donated set. After the install time is moved 21 minutes back, a
 * checker destroyed right after it starts leaves donated unchanged. A fresh launch then clears
 * donated, shows the refusal dialog, and makes WebServer's menu contain item 3.
 */
package net.galletor.rmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import net.galletor.rmcommon.Preferences;
import net.galletor.stubs.LicensingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The short sleep gives work on other threads time to post to the main looper before idle runs
	 * it.
	 */
	private void idle() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refusalAfterTrialSavesFreeVersion() throws Exception {
		LicensingServiceStandIn.register(app);
		// first use: the trial opens, nothing is asked
		ActivityController<RemoteMobile> first = Robolectric.buildActivity(RemoteMobile.class).setup();
		idle();
		assertTrue(Preferences.getPref(app).installTime > 0);
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertTrue(Preferences.getPref(app).donated);
		first.pause().stop().destroy();

		// Moves the stored install time 21 minutes back, so the next check is no longer treated
		// like the first launch's trial.
		app.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putLong("install_time", System.currentTimeMillis() - 21 * 60 * 1000).commit();
		// a check dropped by onDestroy changes nothing
		LicenseChecker dropped = new LicenseChecker(first.get());
		dropped.checkLicense();
		dropped.onDestroy();
		idle();
		assertTrue(Preferences.getPref(app).donated);

		RemoteMobile main = Robolectric.buildActivity(RemoteMobile.class).setup().get();
		// Polls up to 100 times, about 5 seconds of sleeps, until the check clears donated.
		for (int i = 0; i < 100 && Preferences.getPref(app).donated; i++) {
			idle();
		}
		// A final idle lets the refusal dialog be shown after the flag is saved.
		idle();
		assertFalse(Preferences.getPref(app).donated);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.license_refused), shadowOf(dialog).getMessage().toString());

		// the free limits follow: the Donate menu appears
		WebServer web = Robolectric.buildActivity(WebServer.class).setup().get();
		RoboMenu menu = new RoboMenu(web);
		web.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(3));
	}
}
