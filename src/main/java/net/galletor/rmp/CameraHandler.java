/*
 * Passes UI messages to the camera activity: code 1 finishes it, code 2 takes a picture if its
 * preview view exists, and any other code does nothing.
 */
package net.galletor.rmp;

import android.os.Handler;
import android.os.Message;

class CameraHandler extends Handler{
	final CameraPreview4Moto activity;

	CameraHandler(CameraPreview4Moto a){
		this.activity = a;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.finish();
			break;
		case 2:
			if (activity.previewView != null) {
				activity.previewView.takePicture();
			}

			break;
		}
	}
}
