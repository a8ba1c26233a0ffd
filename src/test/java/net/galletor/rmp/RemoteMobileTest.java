/*
 * Checks three things about RemoteMobile: its three tabs and which one starts selected, that the
 * what's-new dialog appears only on the first launch, and that the WebServer tab fills its port
 * and password fields from saved preferences.
 */
package net.galletor.rmp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.apps.AppManager;
import net.galletor.rmp.ftp.FTPServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class RemoteMobileTest {

	@Test
	public void startsWithThreeTabs() {
		RemoteMobile main = Robolectric.buildActivity(RemoteMobile.class).setup().get();
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		// Each row gives a tab's tag, its indicator label and the activity class its content
		// intent names; the first row must also be the current tab.
		String[][] expected = { { "web_server", "Web Desktop", WebServer.class.getName() },
				{ "ftp_server", "FTP Server", FTPServer.class.getName() },
				{ "app_manage", "App Manager", AppManager.class.getName() } };
		for (String[] tab : expected) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag(tab[0]));
			assertEquals(tab[1], spec.getIndicatorLabel());
			assertEquals(tab[2], spec.getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("web_server", tabs.getCurrentTabSpec().getTag());
	}

	@Test
	public void whatsNewOnlyOnFirstLaunch() {
		// The shown-dialog list builds up over the whole test, so the first launch brings it to 1.
		Robolectric.buildActivity(RemoteMobile.class).setup();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// A second launch leaves the count at 1; showing the dialog again would make it 2.
		Robolectric.buildActivity(RemoteMobile.class).setup();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void webDesktopShowsSavedSettings() {
		Context ctx = RuntimeEnvironment.getApplication();
		PrefModel m = Preferences.getPref(ctx);
		// The int port must appear as the text "9001".
		m.port = 9001;
		m.password = "secret";
		Preferences.save(ctx, m);
		Activity web = Robolectric.buildActivity(WebServer.class).setup().get();
		assertEquals("9001", ((EditText) web.findViewById(R.id.portText)).getText().toString());
		assertEquals("secret", ((EditText) web.findViewById(R.id.passwordText)).getText().toString());
	}
}
