/*
 * Reads frames from a VideoIQ iCVR-HD camera over a single MJPEG stream and has no snapshot
 * fallback. getBitmap opens the connection on demand and keeps the connection, its stream and the
 * frame end marker in fields. lostFocus closes both the stream and the connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraVideoIQiCvrHd extends CameraInterface.Stub {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		String _strCategory;
		String _strModel;
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
	}
	
	public static final String CAMERA_VIDEOIQ_ICVR_HD = "VideoIQ iCVR-HD";
	
	final static int CAPABILITIES = 1;
	static final String URL_PATH_MJPEG = "/viqcam.mjpg";
	
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
    byte[] endMarker;

	public CameraVideoIQiCvrHd(CameraProviderInterface ci, String strUrlRoot, String strUsername, String strPassword) {
		super(ci, strUrlRoot, strUsername, strPassword);
		// Sets the starting scale-down in the shared scale state before any frame is read.
		getScaleState().setInitialScaleDown(2, 4);
	}

	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		Bitmap bmp = null;

		// Reconnects whenever no stream is held, such as after lostFocus or after a failed call.
		if (_is == null)	{

			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;


			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();

				List<Header> headers = _s.getResponseHeadersMap();

				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);

			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
				// Releases any half-opened connection so that _is stays null and no read is tried
				// on this call.
				lostFocus();
			}

		}

		if (_is != null) {
			int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
			try {
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
			}
			

			// A hidden view also closes the stream, so each call made while not visible opens a
			// fresh connection, reads one frame and closes it again.
			if (!bIsVisible || bmp == null || Thread.currentThread().isInterrupted())	{
				lostFocus();
			}
		}

		return bmp;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
	
		WebCamUtils.close(_s);
		_s = null;
	}
	
	


}
