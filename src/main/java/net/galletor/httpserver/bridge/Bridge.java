/*
 * Relays a local web server through a remote relay host. prepare asks the relay, on a fixed query
 * port, for a port tied to this account, then opens up to eight PairPipe pairs, each joining a
 * relay connection to a localhost connection. Run as a thread, the class polls once a second and
 * replaces any pipe that reports stopped or broken. It stops all pipes once the shared stamp is
 * older than five minutes or isStop() turns true. prepare must come before start, since run reuses
 * bridgePort; stopBridge sends the relay a stop command on a background thread.
 */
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
import java.util.Vector;

import net.galletor.httpserver.RemoteMobileServer;
import net.galletor.rmp.RemoteMobileApp;

import org.apache.commons.io.IOUtils;

public class Bridge extends Thread {
	/**
	 * Static, so this flag and stamp are shared by every Bridge instance. isStop(), updateStamp()
	 * and getStamp() access them under the Bridge.class lock; the flag is volatile as well, since
	 * stopBridge and run write it without that lock.
	 */
	private static volatile boolean isStop = false;
	/**
	 * Last-activity time in elapsed-realtime milliseconds; run resets it on start and compares it
	 * against TIME_OUT every second.
	 */
	private static long stamp = SystemClock.elapsedRealtime();
	/**
	 * Guarded by synchronizing on the vector itself, both in addPipe and in run's scan.
	 */
	private Vector<PairPipe> pipes = new Vector<PairPipe>();
	private String mailAccount;
	 
	private Context context;
	/**
	 * Default only; the constructor always overwrites it with the given port.
	 */
	private int localPort = 8999;
	private int bridgePort;
	private boolean ssl;
	
	private static final String CMD_CREATE = "#create ";
	/**
	 * Each command is followed directly by the account UID and sent as UTF-8 bytes with no
	 * terminator.
	 */
	private static final String CMD_CREATE_SSL = "#create ssl ";
	private static final String CMD_STOP = "#stop ";
	private static final String RSP_OK = "OK";
	private static final int BRIDGE_QUERY_PORT = 88;
	
	/**
	 * 5 * 60 * 1000 = 300000 ms of inactivity before run shuts the pipes down.
	 */
	private static final long TIME_OUT = 5 * 60 * 1000;
	
	public Bridge(Context context, String mailAccount, int localPort, boolean ssl) {
		this.context = context;
		this.mailAccount = mailAccount;
		this.localPort = localPort;
		this.ssl = ssl;
	}

	public static final String getBridgeServerIP() {
		return "bridge.example";
	}

	/**
	 * Returns true whenever the relay supplied a port, even if no pipe could be opened afterwards.
	 */
	public boolean prepare() {
		boolean rs = false;

		bridgePort = queryBridgePort();
		if (bridgePort > 0) {
			// Stops at the first failure, so a failure on the third attempt leaves two live pipes.
			for (int i = 0; i < 8; i++) {
				if (!createPipeThread(bridgePort))
					break;
			}
			
			rs = true;
		}

		return rs;
	}

	/**
	 * Returns -1 on any exception or on a reply that does not start with OK.
	 */
	private int queryBridgePort() {
		int port = -1;
		Socket socket = null;
		try {
			socket = new Socket();
			socket.setReuseAddress(true);
			socket.connect(new InetSocketAddress(getBridgeServerIP(),
					BRIDGE_QUERY_PORT));
			socket.setKeepAlive(false);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(8000);
			socket.setTrafficClass(4);
			socket.setPerformancePreferences(2, 3, 1);

			OutputStream out = socket.getOutputStream();
			if (ssl) {
				out.write((CMD_CREATE_SSL + getUID(mailAccount)).getBytes("UTF-8"));
			} else {
				out.write((CMD_CREATE + getUID(mailAccount)).getBytes("UTF-8"));
			}
			out.flush();

			InputStream in = socket.getInputStream();
			// Reads until the relay closes the stream; the 8000 ms socket timeout bounds each wait
			// for data.
			String rs = IOUtils.toString(in, "UTF-8");
			if (rs != null && rs.indexOf(RSP_OK) == 0) {
				// Skips "OK" plus one separator character; for a reply "OK 9001" the substring
				// starts at index 3 and gives 9001, and a non-numeric rest throws and is caught,
				// leaving -1.
				String portStr = rs.substring(RSP_OK.length() + 1);
				port = Integer.parseInt(portStr);
				outputMsg("Ping OK, making bridge... (need 15s)");
			} else {
				outputMsg("Bridge Err: " + rs);
			}

			in.close();

		} catch (Exception e) {
			Log.e("Remote Mobile", e.getMessage(), e);
			outputMsg("Bridge Err: " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(socket);
		}

		return port;
	}

	/**
	 * The relay side connects first, so if the localhost connection then fails, the relay socket
	 * is closed in the catch and false is returned.
	 */
	private boolean createPipeThread(int bridgePort) {
		Socket toBridge = null;
		try {
			toBridge = creatSocket(getBridgeServerIP(), bridgePort);
			Socket toWebServer = creatSocket("localhost", localPort);
			Log.v("Remote Mobile", "Created PairPipe " + bridgePort + " | "
					+ localPort);
			PairPipe p = new PairPipe(toBridge, toWebServer);
			addPipe(p);
			p.start();
		} catch (Exception e) {
			IOUtils.closeQuietly(toBridge);
			Log.e("Remote Mobile", e.getMessage(), e);
			outputMsg("Bridge Err: " + e.getMessage());
			return false;
		}

		return true;
	}

	private void addPipe(PairPipe p) {
		synchronized (pipes) {
			pipes.add(p);
		}
	}

	private Socket creatSocket(String host, int port) throws Exception {
		Socket s = new Socket();
		s.setReuseAddress(true);
		s.connect(new InetSocketAddress(host, port));
		s.setKeepAlive(true);
		s.setTcpNoDelay(true);
		// A zero timeout means reads block indefinitely, which suits pipes that may sit idle
		// between requests.
		s.setSoTimeout(0);
		s.setTrafficClass(4);
		s.setPerformancePreferences(2, 3, 1);

		return s;
	}

	public void run() {
		Log.v("Remote Mobile", "Bridge server started.");
		// Clears the shared flag so an earlier stopBridge does not end this new run at once.
		isStop = false;
		updateStamp();

		try {
			while (true) {
				long curTime = SystemClock.elapsedRealtime();
				// With a stamp of 1000 and a current time of 301001, the gap is 300001, which
				// exceeds TIME_OUT and ends the loop.
				if (curTime - getStamp() > TIME_OUT) {
					Log.v("Remote Mobile", "Bridge server time out");
					stopAllPipe();
					break;
				}

				if (isStop()) {
					Log.v("Remote Mobile", "Bridge server stopping");
					stopAllPipe();
					break;
				}

				synchronized (pipes) {
					// Iterates over a copy so removing and adding pipes inside the loop does not
					// disturb iteration; addPipe's nested lock on pipes is reentrant for this
					// thread.
					PairPipe[] ps = pipes.toArray(new PairPipe[0]);
					for (PairPipe p : ps) {
						if (p.isStopped() || p.isBroken()) {
							pipes.remove(p);
							
							Log.v("Remote Mobile", "One PairPie stopped, try to recreate one");

							// The result is ignored, so a failed replacement leaves the pool one
							// pipe smaller.
							createPipeThread(bridgePort);
						}
					}
				}

				SystemClock.sleep(1000);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.v("Remote Mobile", "Bridge server stopped.");
	}

	private void stopAllPipe() {
		Log.v("Remote Mobile", "Stop all pipe");

		for (PairPipe p : pipes) {
			p.stop();
		}
	}

	public void stopBridge() {
		synchronized (this) {
			isStop = true;
			
			// The network work runs on its own thread, so the caller is not blocked by connecting
			// to the relay.
			sendStopSignal();
		}
	}
	
	private void sendStopSignal() {
		(new Thread() {
			public void run() {
				Socket socket = null;
				try {
					socket = new Socket();
					socket.setReuseAddress(true);
					socket.connect(new InetSocketAddress(getBridgeServerIP(),
							BRIDGE_QUERY_PORT));
					socket.setKeepAlive(false);
					socket.setTcpNoDelay(true);
					socket.setSoTimeout(15 * 1000);
					socket.setTrafficClass(4);
					socket.setPerformancePreferences(2, 3, 1);

					OutputStream out = socket.getOutputStream();
					out.write((CMD_STOP + getUID(mailAccount)).getBytes("UTF-8"));
					out.flush();

				} catch (Exception e) {
					Log.e("Remote Mobile", e.getMessage(), e);
				} finally {
					try {
						socket.shutdownOutput();
					} catch (IOException e) {
					}
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
			}
		}).start();
	}

	/**
	 * Also true when the server is neither starting nor started, so run stops without any
	 * stopBridge call.
	 */
	public static boolean isStop() {
		synchronized (Bridge.class) {
			return isStop
				|| (!RemoteMobileServer.isStarting
						&& !RemoteMobileServer.isStarted);
		}
	}

	public static void updateStamp() {
		synchronized (Bridge.class) {
			stamp = SystemClock.elapsedRealtime();
		}
	}

	public static long getStamp() {
		synchronized (Bridge.class) {
			return stamp;
		}
	}
	
	private static String getUID(String account) {
		String s;
		try {
			// Falls back to the raw account string if hashing throws.
			s = Md5Util.md5(account);
		} catch (Exception e) {
			s = account;
		}
		
		return s;
	}
	
	public void outputMsg(String msg) {
		// The on-screen status appears only while the server is starting; the log line is always
		// written.
		if (RemoteMobileServer.isStarting) {
			RemoteMobileApp.showStatus(context, msg, Color.YELLOW);
		}
		
		Log.v("Remote Mobile", "Bridge: " + msg);
	}

}
