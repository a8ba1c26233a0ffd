// Stand-in for the phone's clock in SystemClock.sleep (Robolectric's does not wait).
package net.galletor.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the phone's clock in SystemClock.sleep: Robolectric only moves its clock on, this
 * one really waits (the bridge's loops pace themselves with it). Use with
 * {@code @Config(shadows = RealSleepClock.class)}.
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
