package net.galletor.httpserver.bridge;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.galletor.config.ErrorLog;

/**
 * Sends "#stop" with the hashed account to the bridge host, then closes. It runs on its own
 * thread so stopBridge returns without waiting on the network.
 */
class StopBridgeThread extends Thread {

	final BridgeServer bridge;

	StopBridgeThread(BridgeServer bridge) {
		this.bridge = bridge;
	}
	
	public void run() {
		Socket s = null;
		try {
			s = new Socket();
			s.setReuseAddress(true);
			s.connect(new InetSocketAddress(BridgeServer.getHost(), 88));
			s.setKeepAlive(false);
			s.setTcpNoDelay(true);
			s.setSoTimeout(15000);
			s.setTrafficClass(0x04);
			s.setPerformancePreferences(2, 3, 1);
			OutputStream out = s.getOutputStream();
			out.write(("#stop " + BridgeServer.md5(bridge.account)).getBytes("UTF-8"));
			out.flush();
		} catch (Exception err) {
			Log.e("RWD", ErrorLog.getErrorMessage(err), err);
		} finally {
			try {
				s.shutdownOutput();
			} catch (IOException exx) {
			}
			try {
				s.close();
			} catch (IOException exx) {
			}
		}
	}
}
