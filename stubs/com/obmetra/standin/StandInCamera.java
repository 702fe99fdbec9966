// Stand-in for a networked IP camera (Axis, Foscam, generic URL image cameras and the like), which
// cannot be had here. A small HTTP server on 127.0.0.1 that the camera drivers talk to: still JPEGs
// that change each request, MJPEG streams, an 8 kHz mu-law tone for audio, "OK" for any other CGI
// (PTZ, presets, relays), HTTP basic auth or user/password query parameters. Plain JDK only.
// Usage: java -Djava.awt.headless=true stubs/com/obmetra/standin/StandInCamera.java [port [user password]]
package com.obmetra.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

/**
 * Serves a loopback HTTP camera whose answers are generated rather than captured. Each accepted
 * connection gets its own daemon thread, which records the request line and checks credentials
 * from basic auth or the user/password query keys. It then chooses audio, an MJPEG stream, a
 * single JPEG or a bare OK by matching the path and query. Unlike a real camera, every picture is
 * drawn from a shared frame counter and the sound is one fixed tone. Streams stop when m_bRunning
 * or m_bAnswering turns false, or when stop() closes the sockets it tracks.
 */
public class StandInCamera
{
	static final String TAG = "StandInCamera";
	static final String BOUNDARY = "standinframe";
	static final String[] USER_KEYS = { "user", "usr", "username", "account", "loginuse", "userid" };
	static final String[] PASSWORD_KEYS = { "pwd", "password", "pass", "passwd", "loginpas", "userpwd" };

	final int m_iPortWanted;
	final String m_strUser;
	final String m_strPassword;
	final List<String> m_requestLines = Collections.synchronizedList(new ArrayList<String>());
	final Set<Socket> m_sockets = Collections.synchronizedSet(new HashSet<Socket>());
	final AtomicInteger m_iFrame = new AtomicInteger();
	volatile boolean m_bAnswering = true;
	volatile boolean m_bRunning;
	ServerSocket m_server;
	Thread m_thread;

	public StandInCamera(int iPort, String strUser, String strPassword) {
		m_iPortWanted = iPort;
		m_strUser = strUser;
		m_strPassword = strPassword;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		StandInCamera camera = new StandInCamera(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		camera.start();
		System.out.println(TAG + " listening on http://127.0.0.1:" + camera.getPort() + "/");
		camera.m_thread.join();
	}

	public synchronized StandInCamera start() throws IOException {
		m_server = new ServerSocket(m_iPortWanted, 50, InetAddress.getLoopbackAddress());
		m_bRunning = true;
		m_thread = new Thread(this::acceptLoop, TAG + "-" + getPort());
		m_thread.setDaemon(true);
		m_thread.start();
		return this;
	}

	public synchronized void stop() {
		m_bRunning = false;
		try { if (m_server != null) m_server.close(); } catch (IOException e) { }
		try { if (m_thread != null) m_thread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		synchronized (m_sockets) {
			for (Socket s : m_sockets) {
				try { s.close(); } catch (IOException e) { }
			}
			m_sockets.clear();
		}
	}

	public int getPort() {
		return m_server != null ? m_server.getLocalPort() : -1;
	}

	public List<String> getRequestLines() {
		return m_requestLines;
	}

	// false: connections are taken and their request line recorded, but closed without a reply; running streams end
	public void setAnswering(boolean bAnswering) {
		m_bAnswering = bAnswering;
	}

	void acceptLoop() {
		while (m_bRunning) {
			try {
				final Socket s = m_server.accept();
				m_sockets.add(s);
				Thread t = new Thread(() -> serve(s), TAG + "-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (m_bRunning) System.out.println(TAG + " accept failed: " + e);
			}
		}
	}

	void serve(Socket s) {
		try {
			s.setTcpNoDelay(true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String strRequestLine = in.readLine();
			if (strRequestLine == null) return;
			m_requestLines.add(strRequestLine);
			System.out.println(strRequestLine);
			String strAuth = null;
			for (String strLine = in.readLine(); strLine != null && strLine.length() > 0; strLine = in.readLine()) {
				if (strLine.regionMatches(true, 0, "Authorization:", 0, 14)) strAuth = strLine.substring(14).trim();
			}
			if (!m_bAnswering) return;
			String[] parts = strRequestLine.split(" ");
			String strTarget = parts.length > 1 ? parts[1] : "/";
			int iQuery = strTarget.indexOf('?');
			String strPath = (iQuery < 0 ? strTarget : strTarget.substring(0, iQuery)).toLowerCase();
			String strQuery = iQuery < 0 ? "" : strTarget.substring(iQuery + 1);
			String strQueryLc = strQuery.toLowerCase();
			OutputStream out = s.getOutputStream();
			if (!isAuthorized(strAuth, strQuery)) {
				out.write(("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"" + TAG + "\"\r\n"
						+ "Content-Type: text/plain\r\nContent-Length: 13\r\nConnection: close\r\n\r\nUnauthorized\n").getBytes(StandardCharsets.ISO_8859_1));
			} else if (strPath.contains("audio") || strQueryLc.matches("(.*&)?audio=.*|.*stream=audio.*")) {
				sendAudio(out);
			} else if (strPath.matches(".*(mjpg|mjpeg|video\\.cgi|videostream|stream).*") || strQueryLc.contains("type=motion")) {
				sendStream(out);
			} else if (strPath.matches(".*(\\.jpe?g|snap|image|still|jpg).*") || strQueryLc.contains("cmd=snappicture2")) {
				byte[] jpeg = makeJpeg();
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(jpeg);
			} else {
				// Any request not matched above, including pan/tilt, preset or relay commands, is
				// answered OK and changes nothing, whereas a real camera would act on it.
				out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 3\r\nConnection: close\r\n\r\nOK\n"
						.getBytes(StandardCharsets.ISO_8859_1));
			}
			out.flush();
		} catch (IOException e) {
			// the client went away
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			m_sockets.remove(s);
			try { s.close(); } catch (IOException e) { }
		}
	}

	boolean isAuthorized(String strAuth, String strQuery) {
		if (m_strUser == null || m_strUser.length() == 0) return true;
		if (strAuth != null && strAuth.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String strPair = new String(Base64.getDecoder().decode(strAuth.substring(6).trim()), StandardCharsets.UTF_8);
				if (strPair.equals(m_strUser + ":" + m_strPassword)) return true;
			} catch (IllegalArgumentException e) { }
		}
		String strUser = null, strPassword = null;
		for (String strParam : strQuery.split("&")) {
			int iEq = strParam.indexOf('=');
			if (iEq < 0) continue;
			String strKey = strParam.substring(0, iEq).toLowerCase();
			String strValue = strParam.substring(iEq + 1);
			try { strValue = URLDecoder.decode(strValue, "UTF-8"); } catch (Exception e) { }
			for (String k : USER_KEYS) if (k.equals(strKey)) strUser = strValue;
			for (String k : PASSWORD_KEYS) if (k.equals(strKey)) strPassword = strValue;
		}
		return m_strUser.equals(strUser) && String.valueOf(m_strPassword).equals(strPassword);
	}

	void sendStream(OutputStream out) throws IOException, InterruptedException {
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		while (m_bRunning && m_bAnswering) {
			byte[] jpeg = makeJpeg();
			out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(jpeg);
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			Thread.sleep(100);
		}
	}

	// 500 Hz tone, 8 kHz mu-law, sent in 100 ms chunks paced to the wall clock
	void sendAudio(OutputStream out) throws IOException, InterruptedException {
		out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/basic\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		byte[] chunk = new byte[800];
		for (int i = 0; i < chunk.length; i++) {
			chunk[i] = linearToUlaw((int) (8000 * Math.sin(2 * Math.PI * 500 * i / 8000.0)));
		}
		long lStart = System.currentTimeMillis();
		for (long n = 0; m_bRunning && m_bAnswering; n++) {
			long lWait = lStart + n * 100 - System.currentTimeMillis();
			if (lWait > 0) Thread.sleep(lWait);
			out.write(chunk);
			out.flush();
		}
	}

	static byte linearToUlaw(int iPcm) {
		int iSign = iPcm < 0 ? 0x80 : 0;
		if (iPcm < 0) iPcm = -iPcm;
		if (iPcm > 32635) iPcm = 32635;
		iPcm += 0x84;
		int iExp = 7;
		for (int iMask = 0x4000; (iPcm & iMask) == 0 && iExp > 0; iMask >>= 1) iExp--;
		int iMantissa = (iPcm >> (iExp + 3)) & 0x0F;
		return (byte) ~(iSign | (iExp << 4) | iMantissa);
	}

	// 320x240 picture: a white block that moves 20 px per frame and the frame number as 16 binary squares
	byte[] makeJpeg() throws IOException {
		int iFrame = m_iFrame.getAndIncrement();
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 70, 110));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		// The block steps 20 px along a 280 px track and moves to the next of three 40 px rows
		// every 14 frames, so frame 15 lands at x 20, y 100. The counter squares below it also
		// change from one frame to the next.
		g.fillRect((iFrame * 20) % 280, 60 + (iFrame / 14 % 3) * 40, 40, 40);
		for (int i = 0; i < 16; i++) {
			g.setColor(((iFrame >> i) & 1) != 0 ? Color.YELLOW : Color.DARK_GRAY);
			g.fillRect(4 + i * 19, 216, 15, 15);
		}
		g.dispose();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", output);
		return output.toByteArray();
	}
}
