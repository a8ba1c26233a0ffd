package net.galletor.rmp.service;

import android.hardware.Camera;

/**
 * Finds the front-facing camera; only API 9 and above can tell the cameras apart.
 */
public class FrontCameraFactory {

	/**
	 * Opens the first camera that faces the user, or returns null when the device has none.
	 */
	public static Camera openFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return Camera.open(i);
			}
		}
		return null;
	}
}
