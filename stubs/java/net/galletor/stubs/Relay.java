// Stand-in for the bridge relay server (relay.example, port 88).
package net.galletor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the bridge relay server (relay.example, port 88) that BridgeServer talks to.
 * On port 88: "#create [ssl ]<uid>" answers "OK <pipe port>" and closes; "#stop <uid>" drops
 * that bridge. The phone opens its pipe connections on the pipe port; each browser connection on
 * the bridge's browser port (printed, and given by browserPort(uid)) is joined to a free pipe.
 * Run alone: java stubs/java/net/galletor/stubs/Relay.java [port]
 */
public class Relay {
	private final ServerSocket control;
	private final Map<String, Bridge> bridges = new ConcurrentHashMap<String, Bridge>();

	public Relay(int port) throws Exception {
		control = new ServerSocket();
		control.setReuseAddress(true);
		control.bind(new InetSocketAddress(port));
		daemon(() -> {
			while (!control.isClosed()) {
				try {
					Socket s = control.accept();
					daemon(() -> command(s));
				} catch (Exception e) {
				}
			}
		});
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 88;
		new Relay(port);
		System.out.println("Relay on port " + port);
		Thread.currentThread().join();
	}

	/** The browser port of a bridge, or -1 when there is none. */
	public int browserPort(String uid) {
		Bridge b = bridges.get(uid);
		return b == null ? -1 : b.browsers.getLocalPort();
	}

	public void close() {
		close(control);
		for (String uid : bridges.keySet()) {
			stop(uid);
		}
	}

	private void command(Socket s) {
		try {
			String cmd = readCommand(s).trim();
			String reply = null;
			if (cmd.startsWith("#create ")) {
				String uid = cmd.substring(8);
				boolean ssl = uid.startsWith("ssl ");
				uid = ssl ? uid.substring(4) : uid;
				stop(uid);
				Bridge b = new Bridge();
				bridges.put(uid, b);
				reply = "OK " + b.pipes.getLocalPort();
				System.out.println("Bridge " + uid + (ssl ? " (ssl)" : "") + ": pipes on "
						+ b.pipes.getLocalPort() + ", browser on " + b.browsers.getLocalPort());
			} else if (cmd.startsWith("#stop ")) {
				stop(cmd.substring(6));
			} else {
				reply = "ERR unknown command";
			}
			if (reply != null) {
				s.getOutputStream().write(reply.getBytes("UTF-8"));
			}
		} catch (Exception e) {
			System.out.println("Relay: " + e);
		}
		close(s);
	}

	/** The phone neither ends its line nor closes after "#create": read until it goes quiet. */
	private static String readCommand(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		s.setSoTimeout(15000);
		int n = in.read(b);
		s.setSoTimeout(300);
		try {
			while (n > 0) {
				buf.write(b, 0, n);
				n = in.read(b);
			}
		} catch (SocketTimeoutException e) {
		}
		return buf.toString("UTF-8");
	}

	private void stop(String uid) {
		Bridge b = bridges.remove(uid);
		if (b != null) {
			System.out.println("Bridge " + uid + " stopped");
			close(b.pipes);
			close(b.browsers);
			for (Socket p : b.free) {
				close(p);
			}
		}
	}

	private static class Bridge {
		final ServerSocket pipes = new ServerSocket(0);
		final ServerSocket browsers = new ServerSocket(0);
		final LinkedBlockingQueue<Socket> free = new LinkedBlockingQueue<Socket>();

		Bridge() throws Exception {
			daemon(() -> {
				while (!pipes.isClosed()) {
					try {
						free.add(pipes.accept());
					} catch (Exception e) {
					}
				}
			});
			daemon(() -> {
				while (!browsers.isClosed()) {
					try {
						Socket browser = browsers.accept();
						daemon(() -> join(browser));
					} catch (Exception e) {
					}
				}
			});
		}

		/** Joins the browser to the first free pipe that is still open (waits up to 15 s). */
		void join(Socket browser) {
			try {
				Socket pipe;
				while ((pipe = free.poll(15, TimeUnit.SECONDS)) != null && !alive(pipe)) {
					close(pipe);
				}
				if (pipe == null) {
					close(browser);
					return;
				}
				Socket p = pipe;
				daemon(() -> copy(browser, p));
				copy(p, browser);
			} catch (Exception e) {
				close(browser);
			}
		}

		/** A pipe the phone has closed reads end of stream at once; an open one times out. */
		static boolean alive(Socket pipe) {
			try {
				pipe.setSoTimeout(1);
				return pipe.getInputStream().read() != -1;
			} catch (SocketTimeoutException e) {
				return true;
			} catch (Exception e) {
				return false;
			} finally {
				try {
					pipe.setSoTimeout(0);
				} catch (Exception e) {
				}
			}
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
				out.flush();
			}
		} catch (Exception e) {
		}
		close(from);
		close(to);
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (Exception e) {
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
}
