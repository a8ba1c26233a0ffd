/*
 * Drives the camera screen through the HTTP service: /openCamera starts CameraPreview4Moto,
 * /takePicture saves a JPEG under the path set on RemoteMobileApp, and /closeCamera finishes the
 * screen. The front parameter selects a front-facing camera only when one is registered. Camera
 * hardware comes from ShadowCamera's registry, which backCameraOnly resets before each test to a
 * single back camera with id 0. fetch idles the main looper after every request, so work the
 * service posts to the main thread has run before the test checks its effects.
 */
package net.galletor.rmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.service.HTTPService;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final RemoteMobileApp app = (RemoteMobileApp) RuntimeEnvironment.getApplication();
	private ServiceController<HTTPService> server;
	private int port;

	@Before
	public void backCameraOnly() {
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	/**
	 * Registers camera info under the given id in ShadowCamera, so the cameras the app enumerates
	 * include it.
	 */
	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	@After
	public void stopServer() {
		if (server != null) server.destroy();
	}

	/** Asks the running web desktop to open the camera screen, and shows the screen it starts. */
	private CameraPreview4Moto open(String front) throws Exception {
		// Robolectric records started activities without launching them, so the screen is built
		// here from the recorded intent.
		assertEquals("true", fetch("/openCamera?front=" + front));
		Intent start = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(CameraPreview4Moto.class, start).setup().get();
	}

	private void startServer(int port) {
		this.port = port;
		PrefModel m = Preferences.getPref(app);
		m.port = port;
		Preferences.save(app, m);
		server = Robolectric.buildService(HTTPService.class).create();
	}

	private String fetch(String pathAndQuery) throws Exception {
		String body = IOUtils.toString(new URL("http://localhost:" + port + pathAndQuery).openStream(), "UTF-8");
		shadowOf(Looper.getMainLooper()).idle();
		return body;
	}

	@Test
	public void takePictureRouteSavesJpegAndCloseRouteEndsScreen() throws Exception {
		File dir = new File(tmp.getRoot(), "DCIM/Camera");
		// The path ends with a slash, and the test later expects this folder to hold exactly one
		// file, a .jpg.
		RemoteMobileApp.setCameraSavePath(app, dir.getPath() + "/");
		startServer(18983);
		CameraPreview4Moto screen = open("false");

		assertEquals("true", fetch("/takePicture"));
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));

		assertEquals("true", fetch("/closeCamera"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void frontCameraIsUsedWhenPresentElseTheBackOne() throws Exception {
		startServer(18984);
		// With only the back camera registered, front=true still opens camera 0.
		assertNotNull(open("true").camera);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// Once a front camera with id 1 exists, the same request opens id 1 instead.
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		open("true");
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}
}
