package net.galletor.httpserver.bridge;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

import net.galletor.config.ErrorLog;
import net.galletor.httpserver.WebServerManager;
import net.galletor.rmp.RemoteMobileApp;

import org.apache.commons.io.IOUtils;

/**
 * Keeps up to twelve PairPipes between the bridge host and the local server, and replaces any that
 * close. The thread ends after five minutes with no traffic, or when shouldStop turns true.
 */
public class BridgeServer extends Thread {

	private Vector pipes = new Vector();
	private int bridgePort;
	
	private int port = 8999;
	String account;
	private boolean ssl;
	private Context context;
	
	// indicate if the thread should be stopped; volatile, as stopBridge writes it under the
	// instance lock and shouldStop reads it under the class lock
	private static volatile boolean stopRequested = false;
	
	// updated on any activity in the PairPipe threads; after 5 min without activity
	// the Bridge Server stops.
	private static long lastActivity = SystemClock.elapsedRealtime();	
	
	public BridgeServer(Context c, String account, int port, boolean ssl) {
		this.context = c;
		this.account = account.trim();
		this.port = port;
		this.ssl = ssl;
	}
	
	public static final String getHost() {
		return "relay.example";
	}
	
	/**
	 * A read timeout of 0 means no timeout, so reads on pipe sockets block until data arrives, the
	 * stream ends or the socket is closed.
	 */
	private Socket openSocket(String host, int port) throws IOException {
		Socket s = new Socket();
		s.setReuseAddress(true);
		s.connect(new InetSocketAddress(host, port));
		s.setKeepAlive(true);
		s.setTcpNoDelay(true);
		s.setSoTimeout(0);
		s.setTrafficClass(0x04);
		s.setPerformancePreferences(2, 3, 1);
		return s;
	}
	
	private void addPipe(PairPipe p) {
		synchronized (pipes) {
			pipes.add(p);
		}
	}
	
	private boolean createPipe(int bridgePort) {
		Socket sB = null;
		try {
			sB = openSocket(BridgeServer.getHost(), bridgePort);
			Socket sL = openSocket("localhost", this.port);
			Log.v("RWD", "Created PairPipe " + bridgePort + " | " + port);
			PairPipe p = new PairPipe(sB, sL);
			addPipe(p);
			p.start();
			return true;
		} catch (Exception ex) {
			IOUtils.closeQuietly(sB);
			Log.e("RWD", ErrorLog.getErrorMessage(ex), ex);
			logStatus("Bridge Err: " + ErrorLog.getErrorMessage(ex));
			return false;
		}
	}

	/**
	 * Falls back to the plain name if hashing throws.
	 */
	static String md5(String name) {
		try {
			return Md5Util.md5(name);
		} catch (Exception err) {
			return name;
		}
	}
	
	/**
	 * True once stopBridge has set stopRequested, or when both WebServerManager flags are false.
	 */
	public static synchronized boolean shouldStop() {
		return stopRequested || (!WebServerManager.serverRunning && !WebServerManager.bridgeRunning);
	}
	
	public static synchronized void touchActivity() {
		lastActivity = SystemClock.elapsedRealtime();
	}
	
	public static synchronized long getLastActivity() {
		return lastActivity;
	}
	
	/**
	 * Returns the port sent back by the bridge host after "OK" and one separator character, or -1
	 * for any other reply or error. For example, "OK 9123" gives 9123. IOUtils.toString reads
	 * until the host closes the connection, and the 8000 ms timeout bounds a silent host. Trailing
	 * characters make parseInt throw, which is caught here and yields -1. The socket is closed on
	 * every path.
	 */
	private int createBridge() {
		int ret = -1;
		Socket s = null;
		try {
			s = new Socket();
			s.setReuseAddress(true);
			s.connect(new InetSocketAddress(BridgeServer.getHost(), 88));
			s.setKeepAlive(false);
			s.setTcpNoDelay(true);
			s.setSoTimeout(8000);
			s.setTrafficClass(0x04);
			s.setPerformancePreferences(2, 3, 1);
			OutputStream out = s.getOutputStream();
			String cmd = "";
			if (ssl) {
				cmd = "#create ssl " + md5(this.account);
			} else {
				cmd = "#create " + md5(this.account);
			}
			out.write(cmd.getBytes("UTF-8"));
			out.flush();
			InputStream in = s.getInputStream();
			String result = IOUtils.toString(in, "UTF-8");
			if (result != null && result.indexOf("OK") == 0) {
				ret = Integer.parseInt(result.substring("OK".length() + 1));
				logStatus("Ping OK, making bridge... (need 15s)");
			} else {
				logStatus("Bridge Err: " + result);
			}
			in.close();
		} catch (Exception err) {
			Log.e("RWD", ErrorLog.getErrorMessage(err), err);
			logStatus("Bridge Err: " + ErrorLog.getErrorMessage(err));
		} finally {
			IOUtils.closeQuietly(s);
		}
		return ret;
	}
	
	private void stopAllPipes() {
		Log.v("RWD", "Stop all pipe");
		for (Iterator i = pipes.iterator(); i.hasNext();) {
			PairPipe p = (PairPipe) i.next();
			p.stop();
		}
	}
	
	private void startStopThread() {
		StopBridgeThread st = new StopBridgeThread(this);
		st.start();
	}
	
	public void logStatus(String str) {
		if (WebServerManager.serverRunning) {
			RemoteMobileApp.showStatus(context, str, Color.YELLOW);
		}
		Log.v("RWD", "Bridge: " + str);
	}
	
	/**
	 * Opens pipes to the returned port until twelve exist or one fails. It returns true whenever
	 * the host gave a positive port, even if no pipe opened, and false otherwise.
	 */
	public boolean setUpBridge() {
		int i = 0;
		bridgePort = createBridge();		
		if (bridgePort > 0) {
			while (i < 12) {
				if (createPipe(bridgePort) == false) break;
				i++;
			}
			return true;
		} else {
			if (i == 0) return false;
			return true;
		}
	}
	
	/*
	 * Flags the server loop to stop and sends the stop command to the bridge host
	 */
	public synchronized void stopBridge() {
		stopRequested = true;
		startStopThread();
	}
	
	public void run() {	
		Log.v("RWD", "Bridge server started.");				
		// Cleared at thread start so that a stop flag still set in the static field does not end
		// this run at once.
		stopRequested =  false;
		touchActivity();
		try {
			while (true) {
				if (SystemClock.elapsedRealtime() - getLastActivity() > (1000 * 60 * 5)) {
					Log.v("RWD", "Bridge server time out");
					stopAllPipes();
					break;
				}	
				if (shouldStop()) {
					Log.v("RWD", "Bridge server stopping");
					stopAllPipes();
					break;
				}				
				// Iterates over a copy so removals don't disturb the loop. The lock is reentrant,
				// so the addPipe call inside createPipe does not block here.
				synchronized (pipes) {
					for (PairPipe p : (PairPipe[]) pipes.toArray(new PairPipe[0])) {
						if (p.isStopped() || p.isBroken()) {
							pipes.remove(p);
							Log.v("RWD", "One PairPie stopped, try to recreate one");
							createPipe(bridgePort);
						}
					}
				}
				SystemClock.sleep(1000);
			} // End while
		} catch (Exception err) {
			err.printStackTrace();
		}
		Log.v("RWD", "Bridge server stopped.");
	}
}
