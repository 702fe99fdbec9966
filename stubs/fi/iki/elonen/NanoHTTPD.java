// Stands in for fi.iki.elonen.NanoHTTPD (the small embeddable HTTP server by Jarno Elonen and Paul S. Hawke)
// in the modified 2.0-era form this app calls: public Response constructors, Response.setIsStreaming,
// Response.getDateFormatter and NanoListener, none of which org.nanohttpd:nanohttpd 2.2.0/2.3.1 has.
// Only the members the app calls: HTTP/1.1 over a socket or TLS socket (makeSecure), request line,
// headers, query and url-encoded form parameters, fixed and streamed bodies (multipart/x-mixed-replace);
// one thread per connection, each connection closed after its response.
package fi.iki.elonen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Accepts connections on a daemon thread and handles each request on its own daemon thread: it
 * parses the request, passes the decoded URI, method, headers and parameters to serve, and writes
 * back the returned Response. NanoHTTPD parses multipart/form-data uploads into temporary files;
 * here only url-encoded form bodies become parameters, and other bodies are read and dropped.
 */
public abstract class NanoHTTPD {
	static final String TAG = "NanoHTTPD";
	static final int SOCKET_READ_TIMEOUT = 30000;
	static final int MAX_HEADER_LINE = 16 * 1024;
	static final int MAX_FORM_BYTES = 1024 * 1024;

	static volatile NanoListener g_listener;

	public interface NanoListener {
		void notifyServerStarted();
		void notifyServerShutdown();
	}

	public enum Method {
		GET, PUT, POST, DELETE, HEAD, OPTIONS
	}

	public static class Response {
		/**
		 * NanoHTTPD's Status defines many more codes, such as 204, 304 and 403; this stub has only
		 * these five.
		 */
		public enum Status {
			OK(200, "OK"), BAD_REQUEST(400, "Bad Request"), UNAUTHORIZED(401, "Unauthorized"), NOT_FOUND(404, "Not Found"), INTERNAL_ERROR(500, "Internal Server Error");

			final int m_iCode;
			final String m_strDescr;

			Status(int iCode, String strDescr) {
				m_iCode = iCode;
				m_strDescr = strDescr;
			}

			public int getRequestStatus() {
				return m_iCode;
			}
		}

		final Status m_status;
		final String m_strMimeType;
		final InputStream m_data;
		final Map<String, String> m_headers = new LinkedHashMap<String, String>();
		boolean m_bStreaming;

		public Response(String strHtml) {
			this(Status.OK, "text/html", strHtml);
		}

		public Response(Status status, String strMimeType, String strTxt) {
			this(status, strMimeType, new ByteArrayInputStream(strTxt != null ? strTxt.getBytes(StandardCharsets.UTF_8) : new byte[0]));
		}

		public Response(Status status, String strMimeType, InputStream data) {
			m_status = status;
			m_strMimeType = strMimeType;
			m_data = data;
		}

		public void addHeader(String strName, String strValue) {
			m_headers.put(strName, strValue);
		}

		/** Streamed bodies are sent as they are read, without Content-Length, until the stream ends. */
		public void setIsStreaming(boolean bStreaming) {
			m_bStreaming = bStreaming;
		}

		public static DateFormat getDateFormatter() {
			SimpleDateFormat output = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			output.setTimeZone(TimeZone.getTimeZone("GMT"));
			return output;
		}

		void send(OutputStream out, boolean bHeadOnly) throws IOException {
			try {
				byte[] body = null;
				if (!m_bStreaming) {
					body = (m_data != null) ? readBytes(m_data, Integer.MAX_VALUE) : new byte[0];
				}
				StringBuilder buf = new StringBuilder();
				buf.append("HTTP/1.1 ").append(m_status.m_iCode).append(' ').append(m_status.m_strDescr).append("\r\n");
				if (m_strMimeType != null) {
					buf.append("Content-Type: ").append(m_strMimeType).append("\r\n");
				}
				if (!m_headers.containsKey("Date")) {
					buf.append("Date: ").append(getDateFormatter().format(new Date())).append("\r\n");
				}
				for (Map.Entry<String, String> e : m_headers.entrySet()) {
					buf.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
				}
				if (body != null) {
					buf.append("Content-Length: ").append(body.length).append("\r\n");
				}
				buf.append("Connection: close\r\n\r\n");
				out.write(buf.toString().getBytes(StandardCharsets.UTF_8));
				if (!bHeadOnly) {
					if (body != null) {
						out.write(body);
					} else if (m_data != null) {
						byte[] ba = new byte[16 * 1024];
						int iRead;
						while ((iRead = m_data.read(ba, 0, ba.length)) >= 0) {
							out.write(ba, 0, iRead);
							out.flush();
						}
					}
				}
				out.flush();
			} finally {
				closeQuietly(m_data);
			}
		}
	}

	final String m_strHostname;
	final int m_iPort;
	SSLServerSocketFactory m_sslServerSocketFactory;
	ServerSocket m_serverSocket;
	Thread m_thread;
	final Set<Socket> m_setClients = Collections.synchronizedSet(new HashSet<Socket>());

	public NanoHTTPD(String strHostname, int iPort) {
		m_strHostname = strHostname;
		m_iPort = iPort;
	}

	public static void setListener(NanoListener listener) {
		g_listener = listener;
	}

	/** Serve over TLS from the next start() on. */
	public void makeSecure(SSLServerSocketFactory factory) {
		m_sslServerSocketFactory = factory;
	}

	/** headers have lower-case names; parms hold the query and url-encoded form parameters, decoded. */
	public abstract Response serve(String strUri, Method method, Map<String, String> headers, Map<String, String> parms);

	public synchronized boolean isAlive() {
		return m_serverSocket != null && !m_serverSocket.isClosed();
	}

	public synchronized int getListeningPort() {
		return m_serverSocket != null ? m_serverSocket.getLocalPort() : m_iPort;
	}

	public void start() throws IOException {
		synchronized (this) {
			if (isAlive()) {
				return;
			}
			final ServerSocket ss = (m_sslServerSocketFactory != null) ? m_sslServerSocketFactory.createServerSocket() : new ServerSocket();
			try {
				ss.setReuseAddress(true);
				ss.bind((m_strHostname != null) ? new InetSocketAddress(m_strHostname, m_iPort) : new InetSocketAddress(m_iPort));
			} catch (IOException e) {
				closeQuietly(ss);
				throw e;
			}
			m_serverSocket = ss;
			m_thread = new Thread(TAG + ":" + ss.getLocalPort()) {
				@Override
				public void run() {
					acceptLoop(ss);
				}
			};
			m_thread.setDaemon(true);
			m_thread.start();
		}
		NanoListener listener = g_listener;
		if (listener != null) {
			listener.notifyServerStarted();
		}
	}

	public void stop() {
		ServerSocket ss;
		Thread t;
		synchronized (this) {
			ss = m_serverSocket;
			t = m_thread;
			m_serverSocket = null;
			m_thread = null;
		}
		if (ss == null) {
			return;
		}
		closeQuietly(ss);
		synchronized (m_setClients) {
			for (Socket s : m_setClients) {
				closeQuietly(s);
			}
			m_setClients.clear();
		}
		try {
			t.join(2000);
		} catch (InterruptedException e) {
		}
		notifyShutdown();
	}

	static void notifyShutdown() {
		NanoListener listener = g_listener;
		if (listener != null) {
			listener.notifyServerShutdown();
		}
	}

	void acceptLoop(ServerSocket ss) {
		try {
			while (true) {
				final Socket s = ss.accept();
				m_setClients.add(s);
				Thread t = new Thread(TAG + " client") {
					@Override
					public void run() {
						handleConnection(s);
					}
				};
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
		}
		// the socket failed without stop(): give up this server and tell the listener
		boolean bUnexpected;
		synchronized (this) {
			bUnexpected = (m_serverSocket == ss);
			if (bUnexpected) {
				m_serverSocket = null;
				m_thread = null;
			}
		}
		if (bUnexpected) {
			closeQuietly(ss);
			notifyShutdown();
		}
	}

	void handleConnection(Socket s) {
		try {
			s.setSoTimeout(SOCKET_READ_TIMEOUT);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			Response res;
			Method method = null;
			String[] arrRequestLine = readLine(in).split(" ");
			try {
				method = Method.valueOf(arrRequestLine[0]);
			} catch (IllegalArgumentException e) {
			}
			if (method == null || arrRequestLine.length < 2) {
				res = new Response(Response.Status.BAD_REQUEST, "text/plain", "Bad Request");
			} else {
				Map<String, String> headers = new HashMap<String, String>();
				String strLine;
				while ((strLine = readLine(in)).length() > 0) {
					int i = strLine.indexOf(':');
					if (i > 0) {
						headers.put(strLine.substring(0, i).trim().toLowerCase(Locale.US), strLine.substring(i + 1).trim());
					}
				}

				Map<String, String> parms = new HashMap<String, String>();
				String strUri = arrRequestLine[1];
				int iQuery = strUri.indexOf('?');
				if (iQuery >= 0) {
					decodeParms(strUri.substring(iQuery + 1), parms);
					strUri = strUri.substring(0, iQuery);
				}
				// NanoHTTPD decodes the path with URLDecoder, which turns a plus sign into a
				// space; this stub encodes the plus sign first, so it stays a plus sign.
				strUri = decode(strUri.replace("+", "%2B"));

				int iLength = 0;
				try {
					iLength = Integer.parseInt(headers.get("content-length"));
				} catch (Exception e) {
				}
				if (iLength > 0) {
					if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
						out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
						out.flush();
					}
					// A body longer than MAX_FORM_BYTES is cut off here, and the rest is left
					// unread on the socket. NanoHTTPD reads the whole body and writes large ones
					// to a temporary file.
					byte[] body = readBytes(in, Math.min(iLength, MAX_FORM_BYTES));
					String strType = headers.get("content-type");
					if (strType != null && strType.startsWith("application/x-www-form-urlencoded")) {
						decodeParms(new String(body, StandardCharsets.UTF_8), parms);
					}
				}

				try {
					res = serve(strUri, method, headers, parms);
				} catch (Exception e) {
					res = new Response(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Error: " + e);
				}
				// NanoHTTPD answers a null response from serve with a 500 internal error; this
				// stub sends 404 Not Found.
				if (res == null) {
					res = new Response(Response.Status.NOT_FOUND, "text/plain", "Not Found");
				}
			}
			res.send(out, method == Method.HEAD);
		} catch (IOException e) {
			// client went away or bad TLS handshake
		} finally {
			closeQuietly(s);
			m_setClients.remove(s);
		}
	}

	/** One CRLF- or LF-ended line in ISO-8859-1, without its end. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (buf.size() >= MAX_HEADER_LINE) {
				throw new IOException("header line too long");
			}
			buf.write(c);
		}
		if (c < 0 && buf.size() == 0) {
			throw new IOException("connection closed");
		}
		String output = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
		if (output.endsWith("\r")) {
			output = output.substring(0, output.length() - 1);
		}
		return output;
	}

	static byte[] readBytes(InputStream in, int iMax) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] ba = new byte[8192];
		int iRead;
		while (buf.size() < iMax && (iRead = in.read(ba, 0, Math.min(ba.length, iMax - buf.size()))) >= 0) {
			buf.write(ba, 0, iRead);
		}
		return buf.toByteArray();
	}

	static void decodeParms(String strParms, Map<String, String> parms) {
		for (String strPair : strParms.split("&")) {
			if (strPair.length() > 0) {
				int i = strPair.indexOf('=');
				if (i >= 0) {
					parms.put(decode(strPair.substring(0, i)), decode(strPair.substring(i + 1)));
				} else {
					parms.put(decode(strPair), "");
				}
			}
		}
	}

	static String decode(String str) {
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}

	static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}
}
