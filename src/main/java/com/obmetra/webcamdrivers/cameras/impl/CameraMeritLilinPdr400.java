/*
 * Reads frames from a multi-channel recorder that shows one selected camera channel at a time.
 * Instances with the same URL root share one CamStruct, whose lock serializes their getBitmap
 * calls and whose _lastCamInstance records which channel the device currently shows. When the
 * requested channel differs, getBitmap first sends a channel-switch command, then opens a raw
 * socket, writes a hand-built request and reads one JPEG. After a switch it reads twice so the
 * returned frame follows the switch. Each read uses a new socket that is closed before the next
 * step.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

public class CameraMeritLilinPdr400 extends CameraInterface.Stub {

	static final String			TAG = CameraMeritLilinPdr400.class.getSimpleName();

	static final int					CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/cgi-bin/Stream?Video";
	
	// per-DVR state shared across channel instances, keyed by url root
	static HashMap<String, CamStruct> g_camStructs;
	
	public final static String CAMERA_MERIT_LILIN_PDR400 = "Merit Lilin PDR-400";

	public CameraMeritLilinPdr400(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		if (g_camStructs == null) {
			g_camStructs = new HashMap<String, CameraMeritLilinPdr400.CamStruct>();
		}
	}
	
	/**
	 * Per-URL-root record of the channel last selected on the device; null means unknown, so the
	 * next call sends a switch.
	 */
	class CamStruct {
		String _lastCamInstance;
	}
	
	/**
	 * Lookup and insert both happen under the class lock so that two instances for the same root
	 * get the same CamStruct, and thus the same lock, instead of racing to create two.
	 */
	CamStruct getCamStruct() {
		
		synchronized(CameraMeritLilinPdr400.class) {
			CamStruct output = g_camStructs.get(m_strUrlRoot);
			
			if (output == null) {
				output = new CamStruct();
				g_camStructs.put(m_strUrlRoot, output);
			}
			
			return output;
		}
	}
	
	@Override
	public Bitmap getBitmap(int iMaxScreenWidth, int iMaxScreenHeight, boolean bIsVisible) {
		
		Bitmap output = null;
		
		CamStruct camStruct = getCamStruct();
		
		synchronized(camStruct) {
			boolean bChannelChanged = false;
			
			// A null _lastCamInstance, never set or cleared by a failed switch, never equals the
			// current channel, so the switch is sent again.
			if (!getCamInstance().equals(camStruct._lastCamInstance)) {
				bChannelChanged = true;
				
				String strUrl = m_strUrlRoot + "/cgi/dvr?cmd=call_camera_" + getCamInstance();
				
				// Cleared before the request so that if the call throws, the record does not claim
				// a channel the device may not be showing.
				camStruct._lastCamInstance = null;					
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				camStruct._lastCamInstance = getCamInstance();
				
				// Returns before reading when interrupted during the switch; the channel is
				// already recorded as selected.
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
			}
			
			// after a channel switch the first frame may still be from the old channel, so read twice
			for (int i = 0; i < (bChannelChanged ? 2 : 1); i++) {
				
				Socket s = null;
				InputStream is = null;
				OutputStream os = null;
				
				try {
					s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT,  WebCamUtils.READ_TIMEOUT);
					is = s.getInputStream();
					if (!is.markSupported()) {
						is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
					}
					os = s.getOutputStream();
					
					
					// Credentials are decoded, joined as user:password and Base64-encoded, the
					// form used by HTTP Basic authentication.
					String encoding = EncodingUtils.decodeVar(getUsername()) + ":" + EncodingUtils.decodeVar(getPassword());
					encoding = EncodingUtils.base64Encode(encoding.getBytes());
					
					String strHeader = 
							"GET " + URL_PATH_IMAGE + 
							" Authorization: Basic " + encoding + 
							"?webcamPWD=UserCookie00000" +
							"\r\n\r\n";
					
					os.write(strHeader.getBytes());
					
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					
					output = WebCamUtils.readBitmapFromInputStream(is, true, iScaleDown, END_MARKER_BINARY, null, -1);
					
					// On a null frame or an interrupt the loop stops early, so after a switch the
					// second read is skipped; the finally block still closes the socket.
					if (output == null) {
						break;
					}
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
				}
				catch (Exception ex) {
					// The exception is only logged; output keeps whatever it held before this
					// pass, and the loop goes on to its next pass if there is one.
					Log.d(TAG, "create input stream failed", ex);
				}
				finally {
					CloseUtils.close(is);
					CloseUtils.close(os);
					CloseUtils.close(s);
				}
			}
		}
		
		return output;
	}

	
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strManufacturer, String strModelNo) {
            super(strManufacturer, strModelNo, CAPABILITIES);
        }

    }

}
