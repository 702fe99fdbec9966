/*
 * Extends the NDF831 driver with an MJPEG stream for visible views and single CIF snapshots
 * otherwise. While the view is visible and m_bUseMjpeg is set, it keeps one streaming connection
 * open across calls and skips placeholder frames. A connection that fails to open, or a new one
 * that yields no frame, clears m_bUseMjpeg so that later calls take the snapshot path. lostFocus
 * closes the stream and then runs the parent's lostFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraMessoaNcr870 extends CameraMessoaNdf831 {

	static final int					CAPABILITIES = 4097;
	
	static final String URL_PATH_IMAGE = "/ipcam/jpegcif.cgi";
	static final String URL_PATH_MJPEG = "/ipcam/mjpegcif.cgi";

	
	public final static String CAMERA_MESSOA_NCR870 = "Messoa NCR870";

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
	public CameraMessoaNcr870(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 2);
	}
	
    @Override
	public Bitmap getBitmap(int iMaxScreenWidth, int iMaxScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
        if (bIsVisible && m_bUseMjpeg) {
        	// Recorded before connecting so that an empty result on a just-opened stream can be
        	// told apart from one on an established stream.
        	boolean bNewConn = _s == null ? true : false;
        	
			if (_s == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG; 
				
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, (int)WebCamUtils.READ_TIMEOUT, null, true);
					
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception ex) {
					Log.d(TAG, "create mjpeg connection failed", ex);
					// An open failure disables streaming; _s stays null, so this call returns null
					// and later calls use snapshots.
					m_bUseMjpeg = false;
				}
			}
	
			if (_s != null) {
				
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				// skip "loading" placeholder frames until a real frame arrives
				for (int i = 0; (i < 100); i++) {
					try {
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
						
						output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, _customBitmapReader, 0);
						
						
						// This is an identity comparison with the shared loading bitmap. Any other
						// result, including null, ends the loop, so at most 100 placeholders are
						// skipped per call.
						if (output != LastBitmapCache.getBitmapLoading(null)) {
							break;
						}
					}
					catch (Exception ex) {
						// A read exception leaves output as it was before this pass and ends the
						// loop.
						break;
					}
				}

				if (output == null || Thread.currentThread().isInterrupted()) {
		        	lostFocus();
				}
				
				// a fresh stream that yields nothing falls back to snapshot mode
				if (bNewConn && output == null) {
					m_bUseMjpeg = false;
					
					if (!Thread.currentThread().isInterrupted()) {
						// Retries once through the snapshot branch; the recursion stops because
						// m_bUseMjpeg is now false.
						return getBitmap(iMaxScreenWidth, iMaxScreenHeight, bIsVisible);
					}
				}
			}
		}
        else {
			// Closes any open stream so that going hidden or into snapshot mode releases the
			// connection.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE; 
	        
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}

		return output;
	}


	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
		
		// The parent's cleanup runs after this class's stream is closed.
		super.lostFocus();
	}
	
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	
        public CameraProvider(String strManufacturer, String strModelNo) {
            super(strManufacturer, strModelNo, CAPABILITIES);
        }

    }
 
}
