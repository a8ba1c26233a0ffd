/*
 * Copies bytes from one stream to another in 4 KB chunks until end of stream, an exception, or the
 * owner PairPipe reports stopped. It refreshes BridgeServer's shared activity time at start and
 * after each non-empty read. On exit it closes both streams and stops the owner, which closes both
 * sockets of the pair.
 */
package net.galletor.httpserver.bridge;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galletor.config.ErrorLog;

public class PipeThread extends Thread {

	private InputStream input;
	private OutputStream output;
	private PairPipe owner;
	
	public PipeThread(InputStream in, OutputStream out) {
		this.input = in;
		this.output = out;
	}
	
	/**
	 * Must be called before start, because run reads owner on its first loop check.
	 */
	public void setOwner(PairPipe owner) {
		this.owner = owner;
	}
	
	public void run() {
		BridgeServer.touchActivity();		
		try {
			byte[] b = new byte[1024 * 4];
			while (!owner.isStopped()) {
				int count = input.read(b);
				if (count == -1) {
					break;
				} else if (count > 0) {
					BridgeServer.touchActivity();
				} else if (count == 0) {
					// A zero-length read waits 100 ms, then writes zero bytes.
					SystemClock.sleep(100);
				}
				output.write(b, 0, count);
				output.flush();
			}
		} catch (Exception err) {
			Log.v("Remote Mobile ", ErrorLog.getErrorMessage(err), err);
		}
		// no matter what happen, stop it
		Log.v("RWD", "PipeThrad stopped.");
		try {
			input.close();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// In finally, so the pair is stopped even if closing a stream throws.
			owner.stop();
		}
	}
}
