/*
 * Fetches frames from a camera that offers both single JPEG snapshots and an MJPEG stream, keeping
 * the rest of its behaviour from the inherited class. When the view is hidden, each call closes
 * any open stream and loads one snapshot. When the view is visible, the first call opens a
 * streaming connection and reads its part boundary from the response headers, and later calls read
 * the next frame from that same stream. The connection, its stream and its boundary are instance
 * state shared by getBitmap and lostFocus; lostFocus closes and nulls them so the next visible
 * call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;


public class CameraMeritHdCamera extends CameraLorexLNxSeries {

	
	static final String URL_PATH_IMAGE = "/snap";
	static final String URL_PATH_MJPEG = "/getimage?camera=0&fmt=vga";
	
	public static final String CAMERA_MERIT_IMEGAPRO = "Merit Lilin iMEGAPRO Camera";
	public static final String CAMERA_MERIT_H264_HD = "Merit Lilin H.264 HD Camera";

	/**
	 * The open streaming connection, or null when there is none; it is set together with _is and
	 * endMarker, and lostFocus clears it.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	public CameraMeritHdCamera(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	
    @Override
	public Bitmap getBitmap(int iMaxScreenWidth, int iMaxScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
        // background refreshes use single snapshots, foreground uses a persistent mjpeg stream
        if (!bIsVisible) {
        	// Closes any stream left over from a visible period so hidden refreshes do not hold
        	// the connection open.
        	lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE; 
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else {

			if (_s == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG; 
				
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, (int)WebCamUtils.READ_TIMEOUT, null, true);
					
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					
					// The boundary comes from the response headers, with the inherited END_MARKER
					// passed in alongside them.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception ex) {
					Log.d(TAG, "create mjpeg connection failed", ex);
				}
			}
	
			if (_s != null) {
				
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// A read failure is swallowed and leaves output null, which triggers the
					// teardown below.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch (Exception ex) {
				}
				
				// Dropping the connection on a missing frame or an interrupt makes the next
				// visible call open a fresh stream.
				if (output == null || Thread.currentThread().isInterrupted()) {
		        	lostFocus();
				}
			}
		}

		return output;
	}



	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}
	


	/**
	 * True tells callers that hidden and visible calls to getBitmap take different paths, snapshot
	 * versus stream.
	 */
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}


    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	
        public CameraProvider(String strManufacturer, String strModelNo) {
            super(strManufacturer, strModelNo, 781);
        }

    }
    
}
