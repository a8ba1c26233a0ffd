package net.galletor.rmp;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the camera preview and saves the pictures taken as JPEG files under
 * RemoteMobileApp.getCameraSavePath.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera camera;
	private boolean surfaceReady = false;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
		// needed before API 11, where the camera pushes its own buffers
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * A null camera detaches the view; a camera given once the surface exists starts previewing.
	 */
	public void setCamera(Camera camera) {
		this.camera = camera;
		if (camera != null && surfaceReady) {
			startPreview();
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (IOException e) {
			Log.e("RWD", "Can't start camera preview", e);
		}
	}

	public void takePicture() {
		if (camera == null) {
			return;
		}
		camera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera c) {
				savePicture(data);
				// the preview stops once a picture is taken
				if (camera != null && surfaceReady) {
					camera.startPreview();
				}
			}
		});
	}

	private void savePicture(byte[] jpeg) {
		File dir = new File(RemoteMobileApp.getCameraSavePath(getContext()));
		dir.mkdirs();
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".jpg";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, name));
			out.write(jpeg);
			Log.v("RWD", "Picture saved: " + name);
		} catch (IOException e) {
			Log.e("RWD", "Can't save picture", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
