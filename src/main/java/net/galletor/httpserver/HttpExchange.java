package net.galletor.httpserver;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request and its response. The status line and the response headers are written when
 * the body is first written or the exchange is closed, so headers may still be added after
 * sendResponseHeaders. A response length of 0 means a body of any length, ended by closing the
 * connection; -1 means no body.
 */
public class HttpExchange {
	private final URI uri;
	private final Headers requestHeaders;
	private final InputStream requestBody;
	private final Headers responseHeaders = new Headers();
	private final OutputStream out;
	private final OutputStream responseBody;
	private int status = -1;
	private long length = 0;
	private boolean headersWritten = false;

	public HttpExchange(URI uri, Headers requestHeaders, InputStream requestBody, OutputStream out) {
		this.uri = uri;
		this.requestHeaders = requestHeaders;
		this.requestBody = requestBody;
		this.out = out;
		this.responseBody = new FilterOutputStream(out) {
			@Override
			public void write(int b) throws IOException {
				writeHeaders();
				out.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				writeHeaders();
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				HttpExchange.this.close();
			}
		};
	}

	public URI getRequestURI() {
		return uri;
	}

	public Headers getRequestHeaders() {
		return requestHeaders;
	}

	public InputStream getRequestBody() {
		return requestBody;
	}

	public Headers getResponseHeaders() {
		return responseHeaders;
	}

	public OutputStream getResponseBody() {
		return responseBody;
	}

	public void sendResponseHeaders(int code, long responseLength) {
		status = code;
		length = responseLength;
	}

	/**
	 * Whether a handler has set the response status.
	 */
	public boolean isResponseSent() {
		return status != -1;
	}

	private synchronized void writeHeaders() throws IOException {
		if (headersWritten) {
			return;
		}
		headersWritten = true;
		StringBuilder sb = new StringBuilder("HTTP/1.1 ");
		sb.append(status == -1 ? 200 : status).append(" \r\n");
		if (length > 0) {
			responseHeaders.set("Content-Length", Long.toString(length));
		} else if (length == -1) {
			responseHeaders.set("Content-Length", "0");
		}
		responseHeaders.set("Connection", "close");
		for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
			for (String v : e.getValue()) {
				sb.append(e.getKey()).append(": ").append(v).append("\r\n");
			}
		}
		sb.append("\r\n");
		out.write(sb.toString().getBytes("ISO-8859-1"));
	}

	/**
	 * Writes the headers if nothing was written yet and flushes the response.
	 */
	public void close() throws IOException {
		writeHeaders();
		out.flush();
	}
}
