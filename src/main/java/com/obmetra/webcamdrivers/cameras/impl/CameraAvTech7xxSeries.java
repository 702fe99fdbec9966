/*
 * A driver for a DVR family that logs in over HTTP to get a session cookie, switches channels by
 * sending four command bytes after a hand-built GET request, and reads frames from a long-lived
 * stream socket. State for each URL root (cookie, last channel, socket, stream) lives in a static
 * map shared by every instance. getBitmap and disconnect guard that state with a lock on the
 * class. getBitmap has to obtain the cookie before it changes channel and opens the stream. Pan,
 * preset and home commands reuse whatever cookie getBitmap last stored, and disconnect clears the
 * cookie so the next frame request logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class CameraAvTech7xxSeries extends CameraInterface.Stub {

	public static final String CAMERA_AVTECH_7xx = "AVTECH 7xx DVR Series";
	static final String TAG = CameraAvTech7xxSeries.class.getSimpleName();
	public static final String CAMERA_CPCAM_5xx = "CPCAM 5xx DVR Series";
	public static final String CAMERA_SUPERCIRCUITS_DVQ2 = "Supercircuits DVQ-2";
	public static final String CAMERA_TSM_CCTVDVR = "TSM CCTVDVR MPEG4";
	public static final String CAMERA_SWANN_DVR4_PRO_NET = "Swann DVR4-Pro-Net";
	
	/**
	 * Capability mask handed to the provider base class through CameraProvider.
	 */
	static final int CAPABILITIES = 31;
	/**
	 * The session cookie from getAuthKey is appended to this path to open the frame stream.
	 */
	static final String URL_PATH_IMAGE = "/Getvideo.cgi?Cookie=";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {

		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Arm Electronics", "Arm Electronics RT4", CAMERA_CPCAM_5xx),
			new CameraProviderInterface.CompatibleMakeModel("CPCAM", "CPCAM DR040", CAMERA_CPCAM_5xx)
		};
	}

	
	/**
	 * Connection state for one URL root. _lastCamInstance holds the channel last set successfully,
	 * so getBitmap resends the channel command only when the requested channel differs.
	 */
	static class CamStruct {
		String _strCookie;
		String _lastCamInstance;

		Socket _s;
		InputStream _is;
	}
	
	/**
	 * Keyed by m_strUrlRoot and created by the first constructor call, so instances sharing a root
	 * share one cookie and one socket.
	 */
	static HashMap<String,CamStruct> g_camStructs;
	
	/**
	 * Static, so the visible-to-hidden transition is tracked across all instances rather than per
	 * camera.
	 */
	static volatile boolean _bLastIsVisible;

	public CameraAvTech7xxSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		if (g_camStructs == null) {
			g_camStructs = new HashMap<String, CamStruct>();
		}
	}
	
	/**
	 * Logs in and returns the text between "Session-ID=" and the next ";". For example,
	 * "...Session-ID=ABC123; path=/" yields "ABC123". Returns null when the load fails or the
	 * marker is absent.
	 */
	String getAuthKey() {
	
		String output = null;
		
		String strResult = WebCamUtils.loadWebCamTextManual(
				m_strUrlRoot + "/Login.cgi?Username=" + getUsernameUrlEncoded() + "&Password=" + 
				getPasswordUrlEncoded() + "&Applet=1", null, null, 15000);

		int i0 = -1;
		if (strResult != null) {
			i0 = strResult.indexOf("Session-ID=");
		}
		if (i0 >= 0) {
			i0 += "Session-ID=".length();
			int i1 = strResult.indexOf(";", i0);

			output = strResult.substring(i0, i1);
		}
		
		return output;
	}
	
	/**
	 * Writes the HTTP request by hand so that four raw command bytes, declared by Content-Length:
	 * 4, follow the header block. Success means the first bytes read back contain "200". Any
	 * exception returns false.
	 */
	boolean sendCmd(String strCookie, byte bFirst, byte bSecond, byte bThird, byte bFourth) {
		
		boolean output = false;
		
		String strUrl = m_strUrlRoot + "/RS485Cmd.cgi?Control=787E&MASTER=1&Cookie=" + strCookie;
		
		Socket s = null;
		try {
			
			URL url = new URL(strUrl);
			
			String strIp = url.getHost();
			boolean bSsl = url.getProtocol().startsWith("https");
			// getPort gives -1 when the URL has no explicit port, so the port is chosen from the
			// scheme.
			int iPort = url.getPort();
			if (iPort < 0) {
				if (bSsl) {
					iPort = 443;
				} else {
					iPort = 80;
				}
			}
			
			String strPath = url.getPath();
			String strQuery = url.getQuery();
			if (strQuery != null && strQuery.length() > 0) {
				
				strPath += "?" + strQuery;
			}
			
			StringBuilder buf = new StringBuilder();

			buf.append("GET ").append(strPath).append(" HTTP/1.1").append("\r\n");  
			buf.append("Accept: */*").append("\r\n");  
			buf.append("Accept-Language: zh-tw").append("\r\n");  
			buf.append("Content-Length: 4").append("\r\n");
			buf.append("Accept-Encoding: gzip, deflate").append("\r\n");  
			buf.append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)").append("\r\n");  
			buf.append("Host: 10.1.1.67").append("\r\n");  
			buf.append("Connection: Keep-Alive").append("\r\n");
			buf.append("\r\n");

			byte[] requestBytes = buf.toString().getBytes();
			byte[] bytes = new byte[requestBytes.length + 4];
			
			// create buffer with the request followed by the 4 command bytes
			int iPos = 0;
			System.arraycopy(requestBytes, 0, bytes, iPos, requestBytes.length);
			iPos += requestBytes.length;
			
			// command bytes are sent in reverse order
			bytes[iPos++] = bFourth;
			bytes[iPos++] = bThird;
			bytes[iPos++] = bSecond;
			bytes[iPos++] = bFirst;

			s = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
			InputStream is = s.getInputStream();

			// send the request
			OutputStream out = s.getOutputStream();
			out.write(bytes);
			out.flush();

			// read up responses
			byte[] readBytes = ResourceUtils.readFromInputStream(is, 1024);
			is.close();

			if (readBytes != null) {
				String strRes = new String(readBytes);
				
				if (strRes.contains("200")) {

					output = true;
				}
			}
		} catch (Exception e) {

			Log.d(TAG, "failed to change channel", e);
			
		} finally {
			if (s != null) {
				CloseUtils.close(s);
			}
		}

		return output;
	}
	
	
	/**
	 * Creates the map entry on first use. It takes no lock of its own; getBitmap calls it while
	 * holding the class lock.
	 */
	CamStruct getCamStruct() {
		
		CamStruct output = g_camStructs.get(m_strUrlRoot);
		if (output == null) {
			output = new CamStruct();
			g_camStructs.put(m_strUrlRoot, output);
			
		}
		
		return output;
	}
	
	/**
	 * A channel string that cannot be parsed falls back to 1. Channel 0 gets its own byte, which
	 * the provider comment offers as the 2x2 view. The channel is recorded only if the command
	 * succeeds.
	 */
	boolean setChannel(String strCookie, String strChannel) {

		boolean output = false;
		int iChannel = StringUtils.toint(strChannel, 1);
		
		output = sendCmd(strCookie, (byte)0x32, (byte)1, iChannel == 0 ? (byte)0x1A : (byte)(iChannel + 0x36), (byte)1);
		if (output) {
			CamStruct camStruct = getCamStruct();
			camStruct._lastCamInstance = strChannel;
		}
		
		return output;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		synchronized(CameraAvTech7xxSeries.class) {
			
			CamStruct camStruct = getCamStruct();
			
			// On the first call after the view becomes hidden, the cached bitmap is returned
			// without touching the network. If the cache is empty, the call falls through to a
			// normal read.
			if (!bIsVisible && _bLastIsVisible) {
				
				_bLastIsVisible = false;

				output = LastBitmapCache.getLastBitmap(getUrlRoot());
				
				if (output != null) {
					return output;			
				}
			}
			
			_bLastIsVisible = bIsVisible;
			
			// Logs in only when no cookie is held, which happens after a disconnect or on first
			// use.
			if (camStruct._strCookie == null) {
				camStruct._strCookie = getAuthKey();
			}
			
			if (camStruct._strCookie == null) {
				return null;
			}
			
			// With no channel recorded yet, the request counts as a change, so the channel command
			// is always sent the first time.
			boolean bChannelChanged = true;
			String strChannel = getCamInstance();
			
			String lastCamInstance = camStruct._lastCamInstance;
			if (lastCamInstance != null) {
				
				bChannelChanged = !lastCamInstance.equals(strChannel);
			}
			
			if (bChannelChanged) {

				if (!setChannel(camStruct._strCookie, strChannel)) {
					
					// reset the session so the channel is set again on the next attempt
					disconnect();
					return null;
				}
			}
			
			boolean bNewConn = false;
			
			// A stream is opened only when no socket exists. The channel is then sent again for
			// the new session, and bNewConn skips the drain loop below.
			if (camStruct._s == null) {
				
				bNewConn = true;
				
				String strUrl = m_strUrlRoot + URL_PATH_IMAGE + camStruct._strCookie;
				try {

					camStruct._s = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), (List) null, WebCamUtils.READ_TIMEOUT, (String) null);
					camStruct._is = camStruct._s.getInputStream();
					
					// Wraps the stream when needed so the reader always gets a stream that
					// supports mark/reset.
					if (!camStruct._is.markSupported()) {
						camStruct._is = new BufferedInputStream(camStruct._is, ResourceUtils.READBUF_SIZE);
					}
					setChannel(camStruct._strCookie, strChannel);
				} catch (Exception e) {

					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			
			if (camStruct._s != null) {

				// The scale-down factor depends on whether the view is visible.
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				try {
					output = WebCamUtils.readBitmapFromInputStream(camStruct._is, false, iScaleDown, END_MARKER_BINARY, null, -1);

					// clear out leftover original channel frames (number unknown) if we just switched channels
					if (bChannelChanged && !bNewConn) {
						// Keeps reading for 2000 ms and keeps the last frame read. It stops early
						// on thread interrupt, and a read exception leaves the loop through the
						// catch block.
						long lStart = System.currentTimeMillis();
						while (System.currentTimeMillis() - lStart < 2000) {
							output = WebCamUtils.readBitmapFromInputStream(camStruct._is, false, iScaleDown, END_MARKER_BINARY, null, -1);
							if (Thread.currentThread().isInterrupted()) {
								break;
							}
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "read mjpeg bitmap failed", e);
					disconnect();
				}
				
				// Failed reads and hidden views drop the connection and the cookie, so the next
				// visible call logs in and reopens the stream.
				if (output == null || !bIsVisible) {
					disconnect();
				}
			}
		}
		
		return output;
	}

	/**
	 * Checks the cookie outside and again inside the lock. It closes the stream and socket only
	 * when a cookie is set. _lastCamInstance is kept, and 266 resends the channel after
	 * reconnecting anyway.
	 */
	public void disconnect() {
		
		CamStruct camStruct = getCamStruct();
		if (camStruct._strCookie != null) {
			
			synchronized(CameraAvTech7xxSeries.class) {
			
				if (camStruct._strCookie != null) {

					camStruct._strCookie = null;

					CloseUtils.close(camStruct._is);
					camStruct._is = null;
					
					CloseUtils.close(camStruct._s);
					camStruct._s = null;
				}
			}
		}
	}

	@Override
	public void logout() {
		disconnect();
		super.logout();
	}
	
	@Override
	public boolean gotoHomePosition() {
		CamStruct camStruct = getCamStruct();
		// Uses the cookie stored by the last getBitmap call.
		boolean output = sendCmd(camStruct._strCookie, (byte)0x32, (byte)1, (byte)5, (byte)1);
		return output;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		CamStruct camStruct = getCamStruct();
		// Preset n is sent as byte 5 + n; for example, preset 3 sends 8, while home uses 5.
		boolean output = sendCmd(camStruct._strCookie, (byte)0x32, (byte)1, (byte)(5 + iPreset), (byte)1);
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {

		// A direction that matches no case keeps 0, the same byte as Up.
		byte bDir = 0;
		switch (pan) {
		case Left:
			bDir = 2;
			break;
		case Right:
			bDir = 3;
			break;
		case Up:
			bDir = 0;
			break;
		case Down:
			bDir = 1;
			break;
		}
		
		CamStruct camStruct = getCamStruct();
		boolean output = sendCmd(camStruct._strCookie, (byte)0x32, (byte)1, (byte)bDir, (byte)1);
		return output;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes the provider's default port.
		return canConnectPort(tcpProbeInfo, getProvider().getDefaultPort(), false, false, true);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			// Shown to the user as setup guidance for channel 0.
			return "Enter 0 in Ch.# field for 2x2 channel.";
		}
	}
}
