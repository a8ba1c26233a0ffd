/*
 * Full-screen camera preview activity. onCreate builds the preview view and registers its handler
 * as the app-wide UI handler. onResume opens a camera, attaches it to the view and takes a screen
 * wake lock, and onPause releases both.
 */
package net.galletor.rmp;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import net.galletor.rmp.service.FrontCameraFactory;
import net.galletor.rmp.service.ServerState;

public class CameraPreview4Moto extends Activity {
	private Handler handler = new CameraHandler(this);
    CameraPreview previewView;
    Camera camera;
    
    private PowerManager.WakeLock wakeLock;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        previewView = new CameraPreview(this);
        setContentView(previewView);
        
        // Storing the handler in the application object lets code elsewhere post finish or
        // take-picture messages to this activity.
        RemoteMobileApp.setUiHandler(this, handler);
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (camera != null) {
			// The callback is cleared and the view detached before release so no frame arrives on
			// a released camera; setting the field to null makes the next onResume open a camera
			// again.
			camera.setPreviewCallback(null);
			previewView.setCamera(null);
			camera.release();
			camera = null;
		}
		
		if(wakeLock != null) {
			wakeLock.release();
		}
	}


	@Override
    protected void onResume() {
        super.onResume();
        
        try {
        	ServerState ss = RemoteMobileApp.getServerState(this);
        	
        	// The front camera is tried only from SDK level 9 when the stored server state asks
        	// for it; if no state was stored, reading it throws and the catch below logs that,
        	// leaving no camera attached.
        	if(Integer.parseInt(Build.VERSION.SDK)>=9 && ss.useFrontCamera) {
        		Log.v("RWD", "Try to get front camera");
        		camera = FrontCameraFactory.openFrontCamera();
        	} else {
        		Log.v("RWD", "Use back camera");
        		camera = Camera.open();
        	}
        	
        	if(camera == null) {
        		Log.v("RWD", "Can't found front camera, use the back camera");
        		camera = Camera.open();
        	}
        	previewView.setCamera(camera);
        	
        } catch (Exception e) {
        	Log.e("RWD", "Can't connect to camera", e);
        }
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "RWD");
        wakeLock.acquire();
    }
	
}
