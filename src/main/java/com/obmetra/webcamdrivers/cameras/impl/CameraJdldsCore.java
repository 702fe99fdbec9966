/*
 * Drives a server that serves cameras by instance id. It fetches single snapshots while hidden,
 * holds a persistent MJPEG stream while visible, and steers PTZ through GET requests. getBitmap
 * opens the stream lazily, keeps the socket and input stream in fields across calls, and reads one
 * frame per call. lostFocus closes both, so the next visible call reconnects. Key-down methods
 * send a signed step of 3 on one axis, and each key-up sends zero on tilt, zoom and pan to stop
 * motion.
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
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraJdldsCore extends CameraInterface.Stub {

	public static final String CAMERA_JDLDS_CORE = "JDL CORE Server";
	public static final String CAMERA_AIRSHIP_4711 = "Airship Server 4.711+";

	static final String TAG = CameraJdldsCore.class.getSimpleName();

	static final int CAPABILITIES = 281;

	/**
	 * Format arguments are camera instance, width and height; for example, instance 2 at 640x480
	 * gives /live?codec=mjpeg&camera=2&width=640&height=480.
	 */
	static final String URL_PATH_MJPEG = "/live?codec=mjpeg&camera=%1$s&width=%2$d&height=%3$d";
	static final String URL_PATH_IMAGE = "/live?camera=%1$s&framerate=5&width=%2$d&height=%3$d";
	
	/**
	 * Default frame boundary, passed to header parsing when a stream opens.
	 */
	static final byte[] END_MARKER = "--im".getBytes();    
    
	/**
	 * Open stream state, non-null only while a visible MJPEG session is live; lostFocus clears
	 * both fields together.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;

	public CameraJdldsCore(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap = null;

		if (!bIsVisible){
			// A hidden view drops any open stream before taking a snapshot, so a later visible
			// call starts a fresh connection.
			lostFocus();
			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE,
							getCamInstance(), iScreenWidth, iScreenHeight);

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else{
			// visible - mjpeg
			if (_is == null){
				String strUrl = m_strUrlRoot
						+ String.format(URL_PATH_MJPEG,
								getCamInstance(), iScreenWidth, iScreenHeight);
				try{
					// Opened once and reused. On failure the exception is logged, _is stays null
					// and null is returned, so the next call tries again.
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true); 
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
	            
		            // correct end marker
		            endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
	            
				}
				catch(Exception ex){
					Log.d(TAG, "create mjpeg connection failed", ex);
				}
			}
			

			if (_is != null){
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				try{
					// Read errors are swallowed and leave bitmap null, which triggers the cleanup
					// below.
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch(Exception ex){
					
				}

				// A missing frame or an interrupted thread closes the stream so it is not left
				// half-read; the next visible call reopens it.
				if (bitmap == null || Thread.currentThread().isInterrupted()){
					lostFocus();
				}
			}
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		// stop mjpeg
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bHtmlLoaded = false;
		String strPath = null;
		switch (pan) {
		
		// Left maps to a positive pan step and Right to a negative one; Up and Down do the same on
		// tilt.
		case Left:
			strPath = "/ptz?camera=%1$s&pan=3";
			break;

		case Right:
			strPath = "/ptz?camera=%1$s&pan=-3";
			break;

		case Up:
			strPath = "/ptz?camera=%1$s&tilt=3";
			break;

		case Down:
			strPath = "/ptz?camera=%1$s&tilt=-3";
			break;
		}

		if (strPath != null) {
			// The request is bracketed by downCmdStart and downCmdEnd, and downCmdEnd receives
			// whether the server answered.
			downCmdStart();

			String strUrl = m_strUrlRoot + String.format(strPath, getCamInstance());
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bHtmlLoaded = text != null;

			downCmdEnd(bHtmlLoaded);
		}

		return bHtmlLoaded;
	}	

	@Override
	public boolean panKeyUp(PanDirection pan) {
		// Stopping zeroes tilt, zoom and pan together, whatever direction was pressed;
		// upCmdStart(200) runs before the request.
		upCmdStart(200);

		String text;
		boolean bHtmlLoaded = false;

		// tilt 0, zoom 0, pan 0

		String strUrl = m_strUrlRoot + String.format("/ptz?camera=%1$s&tilt=0&zoom=0&pan=0", getCamInstance());
		text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bHtmlLoaded = text != null;

		return bHtmlLoaded;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bHtmlLoaded = false;
		String strPath = null;
		switch (dir) {
		
		case IN:
			strPath = "/ptz?camera=%1$s&zoom=3";
			break;

		case OUT:
			strPath = "/ptz?camera=%1$s&zoom=-3";
			break;
		}

		if (strPath != null) {
			downCmdStart();
			
			String strUrl = m_strUrlRoot + String.format(strPath, getCamInstance());
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bHtmlLoaded = text != null;

			downCmdEnd(bHtmlLoaded);
		}

		return bHtmlLoaded;
	}	

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		// Same all-axis stop as panKeyUp, so releasing zoom also halts any pan or tilt.
		upCmdStart(200);

		String text;
		boolean bHtmlLoaded = false;

		// tilt 0, zoom 0, pan 0

		String strUrl = m_strUrlRoot + String.format("/ptz?camera=%1$s&tilt=0&zoom=0&pan=0", getCamInstance());
		text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bHtmlLoaded = text != null;

		return bHtmlLoaded;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True because getBitmap uses a snapshot URL when hidden and a stream when visible.
		return true;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

}
