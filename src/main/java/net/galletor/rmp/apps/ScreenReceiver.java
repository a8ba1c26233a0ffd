/*
 * Receiver, registered by AppLockService, that forwards screen off to screenOffClear (clear
 * unlocked apps and pause polling) and screen on to screenOn (resume polling).
 */
package net.galletor.rmp.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver{
	public static final String SCREEN_OFF_ACTION = "android.intent.action.SCREEN_OFF";
	public static final String SCREEN_ON_ACTION = "android.intent.action.SCREEN_ON";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("Remote Mobile", intent.getAction());
		
		if (SCREEN_OFF_ACTION.equals(intent.getAction())) {
			AppLockService.screenOffClear();
		} else if (SCREEN_ON_ACTION.equals(intent.getAction())) {
			AppLockService.screenOn();
		}
	}

}
