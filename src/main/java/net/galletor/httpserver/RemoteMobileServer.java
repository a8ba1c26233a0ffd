/*
 * Accepts connections on the configured port, over TLS when SSLEnabled, and handles each request
 * on its own thread. The request line and headers are parsed here, then dispatch answers /login
 * itself and asks for a session cookie when a password is set. After that it calls the route
 * method registered by name in the static block, or serves a WAR file, or answers 404. A route
 * that returns bytes has them sent as a 200 text reply; a null return leaves the reply to the
 * route. Sessions sit in a shared static map that each new server clears and each authenticated
 * request renews.
 */
package net.galletor.httpserver;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.galletor.config.ErrorLog;
import net.galletor.httpserver.actions.FileActions;
import net.galletor.httpserver.handlers.ContactCache;
import net.galletor.httpserver.handlers.ContactHandler;
import net.galletor.httpserver.handlers.ContactsExporter;
import net.galletor.httpserver.handlers.ContactsWriter;
import net.galletor.httpserver.handlers.FtpHandler;
import net.galletor.httpserver.handlers.GroupHandler;
import net.galletor.httpserver.handlers.LogHandler;
import net.galletor.httpserver.handlers.MediaHandler;
import net.galletor.httpserver.model.Cookie;
import net.galletor.httpserver.util.WarLoader;
import net.galletor.rmcommon.PrefModel;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.io.input.CloseShieldInputStream;

/**
 * The web desktop's HTTP/1.1 listener: one thread per connection, one request per connection
 * (Connection: close). The path names the handler method, e.g. GET /getFolders?id=/sdcard calls
 * FileActions.getFolders(Context, HttpExchange); any other path is a file of the WAR package.
 */
public class RemoteMobileServer extends Thread {
	/**
	 * WebServerManager sets and clears these flags; volatile lets other threads read the current
	 * value without locking.
	 */
	public static volatile boolean isStarting = false;
	public static volatile boolean isStarted = false;

	/**
	 * Every public static (Context, HttpExchange) method of these classes is a route, by its name.
	 * WebServerManager holds the key and camera routes.
	 */
	private static final Class<?>[] HANDLER_CLASSES = { FileActions.class, ContactHandler.class,
			ContactCache.class, ContactsWriter.class, GroupHandler.class, ContactsExporter.class,
			FtpHandler.class, LogHandler.class, MediaHandler.class, WebServerManager.class };
	/**
	 * Filled once in the static block and only read afterwards, so connection threads share it
	 * without locking.
	 */
	private static final HashMap<String, Method> routes = new HashMap<String, Method>();

	/**
	 * Open sessions by cookie value; a cookie's time is its last use.
	 */
	public static final Map<String, Cookie> sessions = Collections.synchronizedMap(new HashMap<String, Cookie>());
	/**
	 * The same name is written by login and searched for by hasSession.
	 */
	public static final String SESSION_COOKIE = "RWDSESSION";
	private static final SecureRandom random = new SecureRandom();

	static {
		// A route must take exactly (Context, HttpExchange), in this order; overloads with other
		// parameters are not registered.
		Class<?>[] params = { Context.class, HttpExchange.class };
		for (Class<?> c : HANDLER_CLASSES) {
			for (Method m : c.getMethods()) {
				if (Modifier.isStatic(m.getModifiers()) && Arrays.equals(m.getParameterTypes(), params)) {
					// Keyed by the bare method name, so if two classes share a route name, the
					// later class in HANDLER_CLASSES wins.
					routes.put(m.getName(), m);
				}
			}
		}
	}

	private final Context context;
	private final PrefModel settings;
	private final ServerSocket serverSocket;

	/**
	 * rsaLen matters only when SSLEnabled; it sets the size of the key generated for the
	 * certificate.
	 */
	public RemoteMobileServer(Context context, PrefModel settings, int rsaLen) throws Exception {
		super("RemoteMobileServer");
		this.context = context;
		this.settings = settings;
		// The socket is created unbound so that setReuseAddress takes effect before bind.
		serverSocket = settings.SSLEnabled ? SelfSignedCert.createServerSocketFactory(rsaLen).createServerSocket()
				: new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(settings.port));
		// sessions is static, so building a new server drops every login from the previous one.
		sessions.clear();
	}

	@Override
	public void run() {
		try {
			while (true) {
				// accept blocks until a client connects, and it throws once shutdown closes the
				// socket, which ends this loop.
				final Socket socket = serverSocket.accept();
				new Thread("RemoteMobileServer connection") {
					@Override
					public void run() {
						serve(socket);
					}
				}.start();
			}
		} catch (IOException e) {
			// the server socket was closed by shutdown
		}
	}

	public void shutdown() {
		try {
			// Closing the socket makes the blocked accept throw and run return; any exception
			// here, including an interrupted join, is ignored.
			serverSocket.close();
			// the port is free only once the blocked accept has returned
			join();
		} catch (Exception e) {
		}
	}

	/**
	 * Parses one request, exposes its body bounded by Content-Length, dispatches it, flushes,
	 * drains the body, and closes the socket in every case. Any failure, such as a missing request
	 * target or a malformed URI, is only logged; no reply is written here.
	 */
	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			// Only the second token, the request target, is used, so the method is ignored and GET
			// and POST reach the same route; e.g. "GET /getFolders?id=/sdcard HTTP/1.1" gives
			// /getFolders?id=/sdcard.
			String[] requestLine = readLine(in).split(" ");
			Headers headers = new Headers();
			String line;
			// Headers end at the first empty line; a line with no colon, or with the colon first,
			// is skipped.
			while ((line = readLine(in)).length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
			// Without Content-Length the body reads as empty; a non-numeric value throws and the
			// connection closes with no reply.
			String length = headers.getFirst("Content-Length");
			// a handler closing the body must not close the socket
			InputStream body = new BoundedInputStream(CloseShieldInputStream.wrap(in), length == null ? 0 : Long.parseLong(length));
			HttpExchange http = new HttpExchange(new URI(requestLine[1]), headers, body,
					new BufferedOutputStream(socket.getOutputStream()));
			dispatch(http);
			// close writes the headers when the handler wrote no body, as after login's 302, and
			// then flushes.
			http.close();
			// an unread request body would make the close reset the connection
			IOUtils.consume(body);
		} catch (Exception e) {
			// Only the message is logged, with no stack trace.
			Log.e("RWD", ErrorLog.getErrorMessage(e));
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads one header line (ISO-8859-1, CR LF or LF ended); an ended stream throws.
	 */
	private static String readLine(InputStream in) throws IOException {
		// Bytes are collected raw and decoded once at the end, so each byte becomes one char.
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Stops at LF; the -1 of an ended stream is checked inside the loop so it cannot loop
		// forever.
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				throw new IOException("Connection closed");
			}
			// A CR is dropped wherever it appears in the line, not only right before LF.
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString("ISO-8859-1");
	}

	void dispatch(HttpExchange http) throws IOException {
		String path = http.getRequestURI().getPath();
		// The leading slash is cut off, so /getFolders gives getFolders, and / gives an empty name
		// that matches no route.
		String name = path.substring(1);
		// Login must work without a session, so it is handled before the session check.
		if (name.equals("login")) {
			login(http, RequestUtil.getParameter(http.getRequestURI().getRawQuery(), "password"));
			return;
		}
		boolean camera = name.equals("openCamera") || name.equals("takePicture") || name.equals("closeCamera");
		// With an empty password every request passes; when publicWebCam is on, the three camera
		// routes also pass without a session.
		if (settings.password.length() > 0 && !(camera && settings.publicWebCam) && !hasSession(http)) {
			// A request without a session gets the login page with 401, whatever path it asked
			// for.
			send(http, 401, WarLoader.getResource("/login.html"), "text/html; charset=UTF-8");
			return;
		}
		Method handler = routes.get(name);
		if (handler != null) {
			byte[] data;
			try {
				// The target is null because routes are static. A void route yields null, and a
				// route with another return type fails the cast and falls into the 500 branch.
				data = (byte[]) handler.invoke(null, context, http);
			} catch (Exception e) {
				// Reflection wraps whatever the route threw in InvocationTargetException;
				// unwrapping it logs and reports the real cause.
				Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				ErrorLog.logError(cause);
				// A route that already called sendResponseHeaders keeps its own status, so no
				// second status is set.
				if (!http.isResponseSent()) {
					send(http, 500, ErrorLog.getErrorMessage(cause).getBytes("UTF-8"), "text/plain; charset=UTF-8");
				}
				return;
			}
			// a void handler has written its response itself
			if (data != null) {
				send(http, 200, data, "text/plain; charset=UTF-8");
			}
			return;
		}
		// A path that is not a route is looked up in the WAR package with its leading slash.
		byte[] file = WarLoader.getResource(path);
		if (file == null) {
			send(http, 404, ("Not found: " + path).getBytes("UTF-8"), "text/plain; charset=UTF-8");
		} else {
			// The root path is typed as MobileDesktop.html. guessContentTypeFromName can return
			// null for an unknown extension, and send then sets no Content-Type.
			send(http, 200, file, URLConnection.guessContentTypeFromName(path.equals("/") ? "MobileDesktop.html" : path));
		}
	}

	/**
	 * A valid session cookie gets its time renewed; one unused for longer than the timeout is
	 * dropped.
	 */
	private boolean hasSession(HttpExchange http) {
		// Splits the Cookie header on ';' and checks every RWDSESSION pair, so an expired one does
		// not hide a later valid one.
		String header = http.getRequestHeaders().getFirst("Cookie");
		if (header == null) {
			return false;
		}
		for (String pair : header.split(";")) {
			pair = pair.trim();
			if (pair.startsWith(SESSION_COOKIE + "=")) {
				String value = pair.substring(SESSION_COOKIE.length() + 1);
				Cookie cookie = sessions.get(value);
				long now = System.currentTimeMillis();
				// timeout counts minutes here: 30 allows 1,800,000 ms since last use. The long
				// factor keeps the product from overflowing int. An expired session is removed and
				// the loop goes on.
				if (cookie != null && now - cookie.time > settings.timeout * 60000L) {
					sessions.remove(value);
				} else if (cookie != null) {
					cookie.time = now;
					return true;
				}
			}
		}
		return false;
	}

	private void login(HttpExchange http, String password) throws IOException {
		// A missing password parameter is null, which never equals the setting, so it gets the
		// login page.
		if (!settings.password.equals(password)) {
			send(http, 401, WarLoader.getResource("/login.html"), "text/html; charset=UTF-8");
			return;
		}
		Cookie cookie = new Cookie();
		// 130 random bits written in base 32, at most 26 characters, become the session value.
		cookie.value = new BigInteger(130, random).toString(32);
		cookie.time = System.currentTimeMillis();
		sessions.put(cookie.value, cookie);
		// Path=/ makes the browser send the cookie with every route and file.
		http.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + cookie.value + "; Path=/");
		http.getResponseHeaders().set("Location", "/");
		// -1 gives Content-Length: 0 and no body; the headers go out when serve closes the
		// exchange.
		http.sendResponseHeaders(302, -1);
		if (settings.soundNotification) {
			Ringtone ringtone = RingtoneManager.getRingtone(context,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			// getRingtone returns null when no such sound can be loaded, so playing it is skipped.
			if (ringtone != null) {
				ringtone.play();
			}
		}
	}

	private static void send(HttpExchange http, int code, byte[] data, String contentType) throws IOException {
		// A Content-Type the route set itself takes precedence over the one passed in.
		if (contentType != null && http.getResponseHeaders().getFirst("Content-Type") == null) {
			http.getResponseHeaders().set("Content-Type", contentType);
		}
		// Empty data is sent with -1, which writes Content-Length: 0, because 0 would mean an
		// open-ended body ended by closing the connection.
		http.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		http.getResponseBody().write(data);
	}
}
