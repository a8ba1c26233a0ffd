package net.galletor.rmp.wifikey;

import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import net.galletor.httpserver.WebServerManager;
import net.galletor.rmp.R;
import net.galletor.rmp.service.HTTPService;

/**
 * Input method that types the text and keys queued for its monitor thread.
 */
public class WiFiIME extends InputMethodService {
	
	private Handler handler = new ImeHandler(this);
	
	private PowerManager.WakeLock wakeLock;
	
	private InputMonitor monitor;
	
	WiFiInputView inputView;
	
	public void requestStatusUpdate(){
		// Message 1 makes ImeHandler refresh the status bar on the handler's own thread, so the
		// monitor thread can ask for a refresh without touching views itself.
		handler.sendEmptyMessage(1);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		monitor = new InputMonitor(this);
		monitor.start();
		monitor.setService(this);
		
		//启动network bridge
		if(!WebServerManager.bridgeRunning){
			try{
				Intent serviceIntent = new Intent(getApplication(),HTTPService.class);
		        getApplication().startService(serviceIntent);
			}
			catch(Exception e){e.printStackTrace();}
        }
	}
	
	@Override
	public View onCreateInputView() {

		inputView = (WiFiInputView) getLayoutInflater().inflate(R.layout.input, null);
		inputView.bindStatusBar();
		return inputView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// stop monitor thread
		KeyCommand stopCommand = new KeyCommand();
		stopCommand.stop = true;
		// The monitor counts as running from its creation in onCreate, so this stop is kept even
		// if the thread has not run yet.
		InputMonitor.enqueue(stopCommand);
		
		if (wakeLock!=null && wakeLock.isHeld()) wakeLock.release();
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
		if (wakeLock!=null) wakeLock.release();
		super.onFinishInputView(finishingInput);
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		requestStatusUpdate();
	}

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
		// A new lock is made on every view start and released in onFinishInputView, which keeps
		// the screen on only while the input view is shown. A restart releases the one still held.
		if (wakeLock!=null && wakeLock.isHeld()) wakeLock.release();
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Android Desktop");
		wakeLock.acquire();
		super.onStartInputView(info, restarting);
	}
	
}
