/*
 * Reuses the Eb/Eh driver's PTZ commands and logout but replaces frame fetching with a connection
 * that lasts one call. Each getBitmap opens a socket, logs in with the same padding-stripped
 * base64 command, requests one frame and reads a JPEG from the stream up to the binary end marker.
 * The socket is then closed, so no connection state carries over between calls. Without both a
 * username and a password, no request is sent and null is returned.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraAvermediaSebMobile extends CameraAvermediaEbEhSeries {
	static final String TAG = CameraAvermediaSebMobile.class.getSimpleName();
    public final static String CAMERA_AVERMEDIA_SEB_MOBILE = "Avermedia SEB w/Mobile";
    static final int CAPABILITIES = 281;
    
	public CameraAvermediaSebMobile(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// The lock is on the class, so only one frame fetch runs at a time across all instances of
		// this driver.
		synchronized (CameraAvermediaSebMobile.class) {
			Socket socket = null;
			try {
				socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream input = socket.getInputStream();
				// The raw stream is wrapped when it lacks mark support, so the MJPEG reader below
				// gets a buffered, markable stream.
				if (!input.markSupported()) {
					input = new BufferedInputStream(input, ResourceUtils.READBUF_SIZE);
				}
				OutputStream out = socket.getOutputStream();
				
				if (getUsername().length() > 0 && getPassword().length() > 0) {
					String basePsw = EncodingUtils.base64Encode(getPassword().getBytes());
					while (basePsw.charAt(basePsw.length() - 1) == '=') {
						basePsw = basePsw.substring(0, basePsw.length() - 1); // strip base64 padding
					}
					
					String loginCmd = "MOBILE_JAVA_STREAM " + getUsername() + " " + basePsw;
					out.write(loginCmd.getBytes());
					out.flush();
					
					byte[] buf = ResourceUtils.getReadBuf();
					int iRead = input.read(buf);
					// The login succeeds only if the first two bytes read are "OK"; otherwise null
					// is returned and the finally block closes the socket.
					if (iRead < 0 || buf[0] != 'O' || buf[1] != 'K') return null;

					String getJPEGCmd = "GET_JPEG_FRAME " + getCamInstance() + "                         ";
					out.write(getJPEGCmd.getBytes(), 0, 32);
					out.flush();

		            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		            // The read stops at END_MARKER_BINARY, and 2 * 1024 * 1024 = 2097152 bytes is
		            // passed as the size limit.
		            output = WebCamUtils.readBitmapFromInputStreamMjpeg(input, true, iScaleDown, END_MARKER_BINARY, null, 2 * 1024 * 1024);
				}
			} catch (Exception e) {
				// Failures are logged and output stays null; the finally block still closes the
				// socket.
				Log.d(TAG, "failed to get avermedia seb mpeg4 image", e);
			} finally {
				CloseUtils.close(socket);
			}
		}

		return output;
	}

	// ================================================================================
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Supports MPEG4 models.";
		}
	}
}
