/*
 * Reads every frame, visible or not, from an MJPEG stream, and keeps the connection open between
 * calls only while the view is visible. The first call, or the first after lostFocus, opens the
 * stream and takes the part boundary from the response headers; each call then reads one frame. A
 * hidden view, an empty read or an interrupt closes the stream, so hidden refreshes open and drop
 * one connection per frame.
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

public class CameraMessoaNic836 extends CameraInterface.Stub {

	static final int					CAPABILITIES = 1;
	
	public final static String CAMERA_MESSOA_NIC836 = "Messoa NIC836";
	
	static final String URL_PATH_MJPEG = "/cgi-bin/getstream.cgi";

	/**
	 * The boundary candidate handed, along with the response headers, to getEndMarkerFromHeaders.
	 */
	static final byte[] END_MARKER = "--IP".getBytes();
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
	public CameraMessoaNic836(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
    @Override
	public Bitmap getBitmap(int iMaxScreenWidth, int iMaxScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		if (_s == null) {
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG; 
			
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, (int)WebCamUtils.READ_TIMEOUT, null, true);
				
				_is = _s.getInputStream();
				
				List<Header> headers = _s.getResponseHeadersMap();
				
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}
			catch (Exception ex) {
				// On failure _s stays null, so this call returns null and the next call tries to
				// connect again.
				Log.d(TAG, "create mjpeg connection failed", ex);
			}
		}

		if (_s != null) {
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			try {
				// Exceptions are swallowed, leaving output null, and the check below then closes
				// the stream.
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
			catch (Exception ex) {
			}
			
			// keep the stream open only while visible
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
	        	lostFocus();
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
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	
        public CameraProvider(String strManufacturer, String strModelNo) {
            super(strManufacturer, strModelNo, CAPABILITIES);
        }

    }
 
}
