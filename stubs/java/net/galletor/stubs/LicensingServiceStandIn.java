// Stand-in for the device's licensing service: it always answers "not licensed".
package net.galletor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import net.galletor.rmp.LicenseChecker;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's licensing service (the app store's, outside the app). It answers
 * LicenseChecker's MSG_CHECK_LICENSE by Messenger; it holds no purchases, so the answer is always
 * NOT_LICENSED. register() makes the device offer it for LicenseChecker.ACTION (for the tests
 * and the start runner).
 */
public class LicensingServiceStandIn extends Service {
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != LicenseChecker.MSG_CHECK_LICENSE || msg.replyTo == null) {
				return;
			}
			// No purchase is recorded for any package on this device.
			Message reply = Message.obtain(null, LicenseChecker.MSG_CHECK_LICENSE);
			reply.arg1 = LicenseChecker.NOT_LICENSED;
			try {
				msg.replyTo.send(reply);
			} catch (RemoteException e) {
				// the asking app is gone
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	public static void register(Application app) {
		ComponentName name = new ComponentName(app, LicensingServiceStandIn.class);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(LicenseChecker.ACTION));
		IBinder binder = Robolectric.buildService(LicensingServiceStandIn.class).create().get().onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(LicenseChecker.ACTION).setComponent(name), name, binder);
	}
}
