/*
 * Fetches frames from a DVR channel over HTTP in two modes chosen by visibility. When the view is
 * hidden, getBitmap drops any open stream and loads one JPEG per call. When it is visible,
 * getBitmap opens a multipart MJPEG connection once, keeps the stream and socket response in
 * fields, and reads one frame from it per call. lostFocus is the teardown point: it closes and
 * nulls both fields, and a null _inputStream is what makes the next visible call reconnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraNeugentLPmjpeg extends CameraInterface.Stub {

	static final String TAG = CameraNeugentLPmjpeg.class.getSimpleName();
	public static final String CAMERA_MAKE_MODEL = "Neugent LP mjpeg DVR";
	static final String URL_PATH_IMAGE = 		"/cgi-bin/stream_jpeg.cgi?channel=%1$s&fps=1&multipart=0";
	static final String URL_PATH_MJPEG = 		"/cgi-bin/stream_jpeg.cgi?channel=%1$s&fps=1&multipart=1";

	int m_iCamInstance;
	static final int CAPABILITIES = 			17;
	
	InputStream _inputStream;
	WebCamUtils.CreateSocketResponse _socketResponse;
	/**
	 * Boundary used to split frames in the open MJPEG stream; it is set each time a new connection
	 * is made, from that connection's response headers, with END_MARKER passed as the default.
	 */
	byte[] endMarker;
	static final byte[] END_MARKER=				"--MJ".getBytes();
	
	public CameraNeugentLPmjpeg(CameraProviderInterface myCameraProviderInterface, String strUrlRoot,
			String strUsername, String strPassword) {
		super(myCameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Stores the zero-based channel used in the URL, so an entry of "3" becomes 2.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		String strRes = "QCIF";
		if(bIsVisible && iScreenWidth > 192) {
			if(iScreenWidth > 368) strRes = "VGA";
			else strRes = "CIF";
		}
		
		if(!bIsVisible) {
			// Closing first means a switch from visible to hidden never leaves an MJPEG socket
			// open while single images are polled.
			lostFocus();
			final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance, strRes);
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
			if(_inputStream == null) {
				final String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iCamInstance, strRes);
				try {
					_socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
							null, WebCamUtils.READ_TIMEOUT, null,
							true);
					_inputStream = _socketResponse.getInputStream();
					List<Header> headers = _socketResponse.getResponseHeadersMap();
					endMarker= CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER); 
				}catch(Exception e) {
					// On failure _inputStream stays null, so this call returns null and the next
					// visible call tries to connect again.
					Log.d(TAG, "create mjpeg connection failed", e);
					
				}
			}
			if(_inputStream != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_inputStream, false, iScaleDown,
						endMarker,
						null, 0);
				}catch(Exception e) {}
				// A failed read or an interrupted thread tears the stream down, so the next
				// visible call opens a fresh connection.
				if(output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		return output;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_inputStream);
		_inputStream=  null;
		WebCamUtils.close(_socketResponse);
		_socketResponse = null;
	}

	
	/**
	 * Returns true because the hidden and visible paths of getBitmap fetch frames in different
	 * ways.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {return true;}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
}
