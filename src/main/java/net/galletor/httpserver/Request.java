/*
 * Lets commons-fileupload read an HttpExchange as an HttpServletRequest. Only four members carry
 * data: content type, length, character encoding and body stream. Each reads from the exchange's
 * headers or body on every call, with nothing cached. All other members return null, false, -1 or
 * 0, or ignore their arguments, so code that relies on them sees an empty request.
 */
package net.galletor.httpserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * An HttpExchange seen as the servlet request that commons-fileupload reads: its content type,
 * length, character encoding and body. The other servlet members are not used and answer
 * nothing.
 */
public class Request implements HttpServletRequest {
	/**
	 * The exchange whose headers and body every data-bearing getter reads.
	 */
	private final HttpExchange http;
	
	public Request(HttpExchange http) {
		this.http = http;
	}
	
	public String getContentType() {
		// Headers ignores case, so a content-type header written in lower case matches too.
		return http.getRequestHeaders().getFirst("Content-Type");
	}
	
	/** The Content-Length header, -1 when it is absent or not a number. */
	public int getContentLength() {
		try {
			// A missing header gives null, and trim on null throws; that and a non-number both
			// reach the catch. Values beyond int range also give -1.
			return Integer.parseInt(http.getRequestHeaders().getFirst("Content-Length").trim());
		} catch (Exception e) {
			return -1;
		}
	}
	
	/** The charset parameter of the content type, null when there is none. */
	public String getCharacterEncoding() {
		String type = getContentType();
		// The search runs on a lower-cased copy, but the value is cut from the original string at
		// the same offset. E.g. multipart/form-data; Charset="UTF-8"; x=1 gives UTF-8: the text
		// after charset= up to the next ';', with quotes removed and trimmed.
		int i = type == null ? -1 : type.toLowerCase(Locale.US).indexOf("charset=");
		if (i < 0) return null;
		return type.substring(i + 8).split(";")[0].replace("\"", "").trim();
	}
	
	public ServletInputStream getInputStream() throws IOException {
		// This is the body stream serve built, bounded by Content-Length and shielded from closing
		// the socket; the wrapper only forwards reads and close.
		final InputStream in = http.getRequestBody();
		return new ServletInputStream() {
			public int read() throws IOException {
				return in.read();
			}
			
			public int read(byte[] b, int off, int len) throws IOException {
				return in.read(b, off, len);
			}
			
			public void close() throws IOException {
				// Closing stops at the close shield, so the socket stays open for the response.
				in.close();
			}
		};
	}
	
	/**
	 * From here on the members give fixed answers; nothing the parser needs comes through them.
	 */
	public String getMethod() { return null; }
	public String getHeader(String name) { return null; }
	public String getQueryString() { return null; }
	public String getRequestURI() { return null; }
	public String getAuthType() { return null; }
	public Cookie[] getCookies() { return null; }
	public long getDateHeader(String name) { return -1; }
	public Enumeration getHeaders(String name) { return null; }
	public Enumeration getHeaderNames() { return null; }
	public int getIntHeader(String name) { return -1; }
	public String getPathInfo() { return null; }
	public String getPathTranslated() { return null; }
	public String getContextPath() { return null; }
	public String getRemoteUser() { return null; }
	public boolean isUserInRole(String role) { return false; }
	public Principal getUserPrincipal() { return null; }
	public String getRequestedSessionId() { return null; }
	public StringBuffer getRequestURL() { return null; }
	public String getServletPath() { return null; }
	public HttpSession getSession(boolean create) { return null; }
	public HttpSession getSession() { return null; }
	public boolean isRequestedSessionIdValid() { return false; }
	public boolean isRequestedSessionIdFromCookie() { return false; }
	public boolean isRequestedSessionIdFromURL() { return false; }
	public boolean isRequestedSessionIdFromUrl() { return false; }
	public Object getAttribute(String name) { return null; }
	public Enumeration getAttributeNames() { return null; }
	public void setCharacterEncoding(String env) {}
	/**
	 * Returns null even for query parameters; routes read those with RequestUtil.getParameter on
	 * the raw query.
	 */
	public String getParameter(String name) { return null; }
	public Enumeration getParameterNames() { return null; }
	public String[] getParameterValues(String name) { return null; }
	public Map getParameterMap() { return null; }
	public String getProtocol() { return null; }
	public String getScheme() { return null; }
	public String getServerName() { return null; }
	public int getServerPort() { return 0; }
	public BufferedReader getReader() { return null; }
	public String getRemoteAddr() { return null; }
	public String getRemoteHost() { return null; }
	public void setAttribute(String name, Object o) {}
	public void removeAttribute(String name) {}
	public Locale getLocale() { return null; }
	public Enumeration getLocales() { return null; }
	public boolean isSecure() { return false; }
	public RequestDispatcher getRequestDispatcher(String path) { return null; }
	public String getRealPath(String path) { return null; }
	public int getRemotePort() { return 0; }
	public String getLocalName() { return null; }
	public String getLocalAddr() { return null; }
	public int getLocalPort() { return 0; }
}
