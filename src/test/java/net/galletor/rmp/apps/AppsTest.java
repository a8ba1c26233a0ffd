/*
 * Tests AppManager and the app-lock feature under Robolectric. install registers packages with the
 * shadow package manager. The first test lists those packages, opens an app's settings page,
 * copies an APK to external storage and shows help. The second sets a lock password, starts
 * AppLockService and goes through the password prompt until a screen-off broadcast clears the
 * unlocked cache. resetStatics clears static fields of AppPreferences and AppLockService after
 * each test, so their values cannot carry into the next test.
 */
package net.galletor.rmp.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextMenu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import net.galletor.rmp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void resetStatics() {
		AppPreferences.LOCK_APPS = null;
		AppPreferences.clearCacheApp();
		AppLockService.sleep = false;
	}

	/**
	 * The label is set as nonLocalizedLabel and sourceDir points at the given file, which is the
	 * file the copy action reads.
	 */
	private ApplicationInfo install(String pkg, String label, String version, File apk) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.versionName = version;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		p.applicationInfo.sourceDir = apk.getPath();
		shadowOf(app.getPackageManager()).installPackage(p);
		return p.applicationInfo;
	}

	/**
	 * Builds a context-menu item with id 3 whose menu info reports the given list position, as a
	 * long press on that row would.
	 */
	private static RoboMenuItem copyItem(final int position) {
		return new RoboMenuItem(3) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	@Test
	public void listsAppsAndCopiesApk() throws Exception {
		File apk = File.createTempFile("zeta", ".apk");
		Files.write(apk.toPath(), new byte[] {1, 2, 3});
		install("com.example.zeta", "Zeta", "2.0", apk);
		// alpha's APK path does not exist, so copying it later fails with the copy-protected
		// message.
		install("com.example.alpha", "alpha", "1.0", new File("/nonexistent/alpha.apk"));
		// com.android.deskclock is installed only to check that the list leaves it out.
		install("com.android.deskclock", "Clock", "9", apk);

		AppManager am = Robolectric.buildActivity(AppManager.class).setup().get();
		ListView list = (ListView) am.findViewById(R.id.list);
		// The adapter is set asynchronously, so this polls up to 100 times at 50 ms before reading
		// it.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListAdapter adapter = list.getAdapter();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.append(((Map<?, ?>) adapter.getItem(i)).get("name")).append(';');
		}
		// sorted by label, ignoring case; the protected clock is left out
		String all = names.toString();
		assertTrue(all, all.indexOf("alpha;") < all.indexOf("Zeta;"));
		assertFalse(all, all.contains("Clock"));
		// Zeta's position is the number of ';' before "Zeta;". For "alpha;Zeta;" the prefix
		// "alpha;" splits into ["alpha", ""] (the -1 limit keeps the trailing empty string), and 2
		// - 1 gives position 1.
		int zeta = all.substring(0, all.indexOf("Zeta;")).split(";", -1).length - 1;
		android.view.View row = adapter.getView(zeta, null, list);
		assertEquals("2.0", ((TextView) row.findViewById(R.id.version)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());

		am.onItemClick(list, row, zeta, 0);
		Intent details = shadowOf(am).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.zeta", details.getDataString());

		assertTrue(am.onContextItemSelected(copyItem(zeta)));
		File copy = new File(Environment.getExternalStorageDirectory(), "AndroidDesktop/AppManage/Zeta.apk");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
		assertEquals(am.getString(R.string.app_to_sd_successfully), ShadowToast.getTextOfLatestToast());

		// Counts alpha's position the same way; its missing APK makes the copy fail.
		am.onContextItemSelected(copyItem(all.substring(0, all.indexOf("alpha;")).split(";", -1).length - 1));
		assertEquals("Failed: It's copy protected application!", ShadowToast.getTextOfLatestToast());

		// Menu item 0 opens a dialog whose message must equal HelpLoader's text.
		am.onOptionsItemSelected(new RoboMenuItem(0));
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(HelpLoader.loadHelpText(am).toString(), shadowOf(help).getMessage().toString());
	}

	@Test
	public void lockedAppAsksPasswordUntilScreenOff() throws Exception {
		AppPreferencesActivity prefs = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
		// the password dialog of PasswordPreference (second row), then lock mode on (first row)
		prefs.getPreferenceScreen().onItemClick(null, null, 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password)).setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1234", AppPreferences.getPref(app).password);
		// Turning lock mode on records a start of AppLockService, and the service is then built
		// from that intent.
		prefs.getPreferenceScreen().onItemClick(null, null, 0, 0);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AppLockService.class.getName(), start.getComponent().getClassName());

		// The lock list holds comma-terminated package names, and the running task's top activity
		// belongs to that package, so the service finds a locked app in front.
		AppPreferences.saveLockApps(app, "com.example.locked,");
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.example.locked", "com.example.locked.Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		ServiceController<AppLockService> service = Robolectric.buildService(AppLockService.class, start).create();
		try {
			Intent prompt = null;
			// The service checks tasks away from the test thread, so this polls up to 5 seconds
			// for the prompt activity.
			for (int i = 0; i < 100 && prompt == null; i++) {
				Thread.sleep(50);
				prompt = shadowOf(app).getNextStartedActivity();
			}
			assertEquals(StartupPasswordActivity.class.getName(), prompt.getComponent().getClassName());
			StartupPasswordActivity ask = Robolectric.buildActivity(StartupPasswordActivity.class, prompt).setup().get();
			EditText password = (EditText) ask.findViewById(R.id.password);
			// A wrong password shows a toast, keeps the screen open and does not mark the package
			// as unlocked.
			password.setText("0000");
			ask.findViewById(R.id.ok).performClick();
			assertEquals(ask.getString(R.string.wrong_lock_password), ShadowToast.getTextOfLatestToast());
			assertFalse(ask.isFinishing());
			assertFalse(AppPreferences.isCached("com.example.locked"));
			// The right password finishes the prompt and caches the package, so it is not asked
			// for again.
			password.setText("1234");
			ask.findViewById(R.id.ok).performClick();
			assertTrue(ask.isFinishing());
			assertTrue(AppPreferences.isCached("com.example.locked"));

			// Screen-off empties the cache, so the next time the app is in front the password is
			// asked again.
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(AppPreferences.isCached("com.example.locked"));
		} finally {
			service.destroy();
		}
	}
}
