/*
 * Streams frames from an OpenEye E Series style recorder over a persistent binary socket. The
 * first getBitmap call reads the media port from the device's root page or the "Media" override
 * and caches it. It then connects and sends HEADER, a LOGIN packet with the credentials, and
 * SET_CHANNEL; each step waits for a reply whose first byte is 0xaa or 0xab. Later calls reuse
 * m_socket and m_in and read one frame per call. lostFocus tears the connection down, and the next
 * getBitmap repeats the handshake, sending the m_iChannel that setCamInstance set.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraOpenEyeESeries extends CameraInterface.Stub {
	public static final String CAMERA_OPENEYE_E_SERIES = "OpenEye E Series"; 
	public static final String CAMERA_HONEYWELL_HDRP_H264 = "Honeywell HDRP H.264"; 

	final static String TAG = CameraOpenEyeESeries.class.getSimpleName();
	
	final static int CAPABILITIES = 17;

	final static byte[] HEADER = new byte[] { 11, 0, 0, 1,		0, 0, 0, 0, 0, 0, 0, 0 };
	// first index is 35 to be replaced with total length, second is size of username and third is username, then size of password and password, finally 1
	final static byte[] LOGIN = new byte[] { 11, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0,		11, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0,		11, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 10,		0, 5, 97, 100, 109, 105, 110, 0, 0, 	1		};
	final static byte[] SET_CHANNEL = new byte[] { 11, 1, 0, 3,		0, 0, 0, 0,		0, 0, 0, 11,		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	int	m_iChannel;
	
	int m_iMediaPort;
	Socket m_socket;
	InputStream m_in;
	
	public CameraOpenEyeESeries(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Camera instances are one-based text and the channel is zero-based: "3" gives 2, and an
		// unparsable value uses the fallback 1, giving 0.
		m_iChannel = StringUtils.toint(strCamInstance, 1)-1;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		try {
			// Port discovery runs only while m_iMediaPort is still 0. If the page cannot be loaded
			// or lacks SitePort, the method returns null and retries discovery on the next call.
			if (m_iMediaPort == 0) {
				String strUrl = m_strUrlRoot + "/";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				if (strHtml == null) {
					return null;
				}
				int iStart = strHtml.indexOf("SitePort=\"");
				if (iStart < 0) {
					return null;
				}
				iStart += "SitePort=\"".length();
				int iEnd = strHtml.indexOf("\"", iStart);
				// The quoted SitePort value becomes the port, with 2000 as the fallback. A Media
				// port override, when present, then replaces it.
				m_iMediaPort = StringUtils.toint(strHtml.substring(iStart, iEnd), 2000);
				
				m_iMediaPort = StringUtils.toint(getPortOverrides().get("Media"), m_iMediaPort);
			}
			if (m_iMediaPort > 0) {
				// A connection survives between calls. Only a null m_socket, on first use or after
				// lostFocus, triggers a new connect and handshake.
				if (m_socket == null) {
					String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, m_iMediaPort);
					m_socket = WebCamUtils.createSocketAndConnect(strUrl, m_iMediaPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					m_in = m_socket.getInputStream();
					// Wrapped in a buffer when the raw stream cannot mark, so m_in always supports
					// mark.
					if (!m_in.markSupported()) {
						m_in = new BufferedInputStream(m_in, ResourceUtils.READBUF_SIZE);
					}
					OutputStream out = m_socket.getOutputStream();
					out.write(HEADER);

					byte[] rgbBuf = ResourceUtils.getReadBuf();
					// Each reply is read into the shared read buffer, and only its first byte is
					// checked. Anything else returns null, and the finally block then drops the
					// connection.
					if (m_in.read(rgbBuf) >= 1 && (rgbBuf[0] == (byte)0xaa || rgbBuf[0] == (byte)0xab)) {
						// The username and password are written as length-prefixed fields from
						// index 37. For example, a 5-byte username and a 4-byte password put their
						// lengths at 37 and 44 and the trailing 1 at 49. The packet is then 50
						// bytes, and 14 is stored at index 35. Each length occupies a single byte.
						System.arraycopy(LOGIN, 0, rgbBuf, 0, LOGIN.length);
						int iLoginIndex = 36;
						int iLoginSize;
						final byte[] usernameBytes = getUsername().getBytes();
						iLoginSize = usernameBytes.length; 
						rgbBuf[iLoginIndex+1] = (byte) iLoginSize;
						System.arraycopy(usernameBytes, 0, rgbBuf, iLoginIndex+2, iLoginSize);
						iLoginIndex += iLoginSize + 2;
						final byte[] passwordBytes = getPassword().getBytes();
						iLoginSize = passwordBytes.length; 
						rgbBuf[iLoginIndex+1] = (byte) iLoginSize;
						System.arraycopy(passwordBytes, 0, rgbBuf, iLoginIndex+2, iLoginSize);
						iLoginIndex += iLoginSize + 2;
						rgbBuf[iLoginIndex] = 1;
						iLoginIndex++;
						rgbBuf[35] = (byte) (iLoginIndex - 36);
						out.write(rgbBuf, 0, iLoginIndex);
						
						if (m_in.read(rgbBuf) >= 1 && (rgbBuf[0] == (byte)0xaa || rgbBuf[0] == (byte)0xab)) {
							System.arraycopy(SET_CHANNEL, 0, rgbBuf, 0, SET_CHANNEL.length);
							// The zero-based channel overwrites byte 12, and the single reply is
							// read only to consume it.
							rgbBuf[12] = (byte) m_iChannel;
							out.write(rgbBuf, 0, SET_CHANNEL.length);
							m_in.read(rgbBuf);
						} else {
							return null;
						}
					} else {
						return null;
					}
				}
			}
			if (m_in != null) {
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				// Frames are read up to the binary end marker without closing the stream, so the
				// next call continues from where this one stopped.
				output = WebCamUtils.readBitmapFromInputStream(m_in, false, iScaleDown, END_MARKER_BINARY, null, -1);
			}
		} catch (Exception e) {
		} finally {
			// Early returns also pass through here. Dropping the connection when hidden, failed or
			// interrupted makes the next call reconnect and redo the handshake, while the cached
			// port is kept.
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		
		return output;
	}
	
	@Override
	public void lostFocus() {
		// Both fields are nulled after closing so getBitmap sees m_socket as null and reconnects;
		// m_iMediaPort stays cached.
		CloseUtils.close(m_in);
		m_in = null;
		
		CloseUtils.close(m_socket);
		m_socket = null;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		/**
		 * Exposes one port override, named Media, which is the key getBitmap looks up in
		 * getPortOverrides.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			return "Media";
		}
	}
}
