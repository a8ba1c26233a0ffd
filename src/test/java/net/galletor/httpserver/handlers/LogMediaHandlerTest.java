/*
 * Starts the app's HTTP service under Robolectric on a fixed local port and checks two of its
 * routes with real HTTP requests. /getLogcat returns log lines written during the test, either all
 * of them or narrowed by a tag parameter. /playMedia starts a viewing activity for an existing
 * file and returns an error text for a missing one. startServer must run before fetch, because it
 * sets the port that fetch connects to and stores it in the preferences the service is created
 * with. stopServer destroys the service after each test so the next test can bind its own port.
 */
package net.galletor.httpserver.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.service.HTTPService;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LogMediaHandlerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<HTTPService> server;
	private int port;

	@After
	public void stopServer() {
		if (server != null) server.destroy();
	}

	/**
	 * Saves the port into the stored preferences before creating the service, so the service
	 * listens where fetch connects; each test passes a different port.
	 */
	private void startServer(int port) {
		this.port = port;
		PrefModel m = Preferences.getPref(app);
		m.port = port;
		Preferences.save(app, m);
		server = Robolectric.buildService(HTTPService.class).create();
	}

	private String fetch(String pathAndQuery) throws Exception {
		return IOUtils.toString(new URL("http://localhost:" + port + pathAndQuery).openStream(), "UTF-8");
	}

	@Test
	public void logcatRouteShowsAppLogAllOrFilteredToRequestedTag() throws Exception {
		startServer(18985);
		// The nanoTime suffix makes every message unique, so a match can only come from the lines
		// written by this run.
		long id = System.nanoTime();
		Log.v("RWD", "camera note " + id);
		Log.e("AndroidRuntime", "crash note " + id);
		Log.i("Other", "other note " + id);

		String all = fetch("/getLogcat");
		assertTrue(all, all.contains("V/RWD: camera note " + id));
		assertTrue(all, all.contains("I/Other: other note " + id));

		// With tag=Other the reply keeps the Other line and also the AndroidRuntime line, but
		// drops the RWD line, so AndroidRuntime entries pass the filter alongside the requested
		// tag.
		String filtered = fetch("/getLogcat?tag=Other");
		assertTrue(filtered, filtered.contains("I/Other: other note " + id));
		assertTrue(filtered, filtered.contains("E/AndroidRuntime: crash note " + id));
		assertFalse(filtered, filtered.contains("camera note " + id));
	}

	@Test
	public void playMediaRouteOpensVideoOrAudioViewerAndReportsMissingFile() throws Exception {
		startServer(18986);
		File dir = app.getExternalFilesDir(null);
		File video = new File(dir, "clip.mp4");
		File song = new File(dir, "song.mp3");
		video.createNewFile();
		song.createNewFile();

		assertEquals("true", fetch("/playMedia?id=" + video.getPath()));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("video/*", intent.getType());
		assertEquals(video.getPath(), intent.getData().getPath());

		fetch("/playMedia?id=" + song.getPath());
		assertEquals("audio/*", shadowOf(app).getNextStartedActivity().getType());

		// gone.3gp is never created, so the reply names the path as missing and no activity is
		// started.
		String missing = dir + "/gone.3gp";
		assertEquals("Play media file: " + missing + " not exists", fetch("/playMedia?id=" + missing));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
