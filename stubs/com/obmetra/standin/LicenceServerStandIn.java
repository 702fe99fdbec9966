// Stand-in for the maker's licence / registration server (RecreationManager's URLs: the reg-key check
// PaypalActivity.REG_KEY_CHECKSUM, APP_CRACKED_URL and the motion e-mail service), which cannot be had here.
// A tiny HTTP server on 127.0.0.1 that refuses everything: every request, whatever its path, key, setting
// or date, is answered "Fail". It keeps the request lines so a test can see what was asked.
// Usage from a test: LicenceServerStandIn s = LicenceServerStandIn.start(0); ... s.stop();
// start() points RecreationManager's base URL at it.
package com.obmetra.standin;

import com.obmetra.recreation.RecreationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LicenceServerStandIn {
	static final String TAG = LicenceServerStandIn.class.getSimpleName();
	public static final String REFUSAL = "Fail";

	final ServerSocket m_serverSocket;
	final List<String> m_requests = new ArrayList<String>();

	LicenceServerStandIn(int port) throws IOException {
		m_serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(TAG) {
			public void run() {
				acceptLoop();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// port 0 picks a free port
	public static LicenceServerStandIn start(int port) throws IOException {
		LicenceServerStandIn output = new LicenceServerStandIn(port);
		RecreationManager.setBaseUrl(output.getBaseUrl());
		return output;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + m_serverSocket.getLocalPort();
	}

	// request lines seen so far, e.g. "GET /reg_key_checksum?a=1&t=rk&... HTTP/1.1"
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(m_requests);
	}

	public void stop() {
		try {
			m_serverSocket.close();
		} catch (IOException e) {
		}
	}

	void acceptLoop() {
		while (!m_serverSocket.isClosed()) {
			try (Socket s = m_serverSocket.accept()) {
				s.setSoTimeout(10000);
				serve(s);
			} catch (IOException e) {
			}
		}
	}

	void serve(Socket s) throws IOException {
		InputStream is = s.getInputStream();
		String strRequestLine = readLine(is);
		if (strRequestLine == null) {
			return;
		}
		int iContentLength = 0;
		String strContentType = "";
		for (String strHeader = readLine(is); strHeader != null && strHeader.length() > 0; strHeader = readLine(is)) {
			String strLower = strHeader.toLowerCase();
			if (strLower.startsWith("content-length:")) {
				iContentLength = Integer.parseInt(strHeader.substring(15).trim());
			} else if (strLower.startsWith("content-type:")) {
				strContentType = strHeader.substring(13).trim();
			}
		}
		// read the posted body, so closing does not reset the connection
		byte[] body = new byte[iContentLength];
		for (int i = 0; i < iContentLength; ) {
			int n = is.read(body, i, iContentLength - i);
			if (n < 0) {
				break;
			}
			i += n;
		}
		synchronized (this) {
			m_requests.add(strRequestLine);
		}
		byte[] reply = answer(strRequestLine, strContentType, body).getBytes(StandardCharsets.UTF_8);
		OutputStream os = s.getOutputStream();
		os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + reply.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		os.write(reply);
		os.flush();
	}

	String answer(String strRequestLine, String strContentType, byte[] body) {
		return REFUSAL;
	}

	static String readLine(InputStream is) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = is.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				buf.write(c);
			}
		}
		return (c < 0 && buf.size() == 0) ? null : buf.toString("ISO-8859-1");
	}
}
