/*
 * Fetches single frames from an OpenEye iDVR style recorder, opening a new socket for every
 * getBitmap call and closing it afterwards. The media port is found once by scanning the root page
 * for a Port value field, then cached in m_iMediaPort; the Media port override can replace it.
 * Each request sends an IMAG line naming the cam instance, followed by two "0" lines. It expects a
 * reply that begins with OK, skips a fixed header and decodes the image that follows.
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

public class CameraOpenEyeIDvr extends CameraInterface.Stub {
	
	
	public static final String CAMERA_OPENEYE_IDVR = "OpenEye iDVR";
	
	final static String TAG = CameraOpenEyeIDvr.class.getSimpleName();

	final static int CAPABILITIES = 17;
	
	int m_iMediaPort;

	public CameraOpenEyeIDvr(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		Socket socket = null;
		try {
			// Discovery repeats on each call until a port is found; a missing page or field
			// returns null.
			if (m_iMediaPort == 0) {
				String strUrl = m_strUrlRoot + "/";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				if (strHtml == null) {
					return null;
				}
				int iStart = StringUtils.indexOf(strHtml, "Port\" value=\"", 0, true);
				if (iStart < 0) {
					return null;
				}
				int iEnd = strHtml.indexOf("\"", iStart);
				// Falls back to 4004 when the extracted text is not a number; a Media override
				// then takes precedence.
				m_iMediaPort = StringUtils.toint(strHtml.substring(iStart, iEnd), 4004);
				
				m_iMediaPort = StringUtils.toint(getPortOverrides().get("Media"), m_iMediaPort);
			}
			if (m_iMediaPort > 0) {
				String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, m_iMediaPort);
				socket = WebCamUtils.createSocketAndConnect(strUrl, m_iMediaPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream in = socket.getInputStream();
				if (!in.markSupported()) {
					in = new BufferedInputStream(in, ResourceUtils.READBUF_SIZE);
				}
				OutputStream out = socket.getOutputStream();
				// for iDVR
				String strSend = "IMAG:" + getCamInstance() + "\r\n";
				out.write(strSend.getBytes());
				out.write("0\r\n0\r\n".getBytes());
				byte[] rgbBuf = ResourceUtils.getReadBuf();
				// The first 4 reply bytes must start with OK. A shorter read or any other prefix
				// returns null, and the socket is still closed in finally.
				if (ResourceUtils.readIntoBuffer(in, rgbBuf, 0, 4) >= 4) {
					if (rgbBuf[0] == 'O' && rgbBuf[1] == 'K') {
						// The next 8 bytes are consumed and discarded before the image data, which
						// the decoder then reads without an end marker.
						if (ResourceUtils.readIntoBuffer(in, rgbBuf, 0, 8) >= 8) {
							final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
							output = WebCamUtils.readBitmapFromInputStream(in, false, iScaleDown, null, null, -1);
						} else {
							return null;
						}
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
		} catch (Exception e) {
		} finally {
			// Every path, including early returns and caught exceptions, closes the per-call
			// socket.
			CloseUtils.close(socket);
		}
		
		return output;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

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
