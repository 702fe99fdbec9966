/*
 * Drives a network camera over HTTP. It logs in once per URL root to get a session cookie, caches
 * the request headers built from it in a static map shared by every instance, and sends them with
 * each image, relay and day/night request. getBitmap prefers an MJPEG stream held open across
 * calls in _is and _s, reading one frame per call. It falls back to single JPEG snapshots at
 * screen size when the stream fails or the view is not visible. A failed image read calls logout,
 * which posts a logout request and drops the cached headers so the next call logs in again.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CameraCiscoVc240 extends CameraInterface.Stub {
	public static final String	CAMERA_CISCO_VC220							= "Cisco VC220";
	public static final String	CAMERA_CISCO_VC240							= "Cisco VC240";
	
	// =====================================================================
	// Begin Stubs
	// =====================================================================
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		/**
		 * Passes the shared CAPABILITIES value to the base provider together with the category and
		 * model it is given.
		 */
		public CameraProvider(String strCategory,
								String strModel) {
			super(	strCategory,
					strModel,
					CAPABILITIES);
		}

		@Override
		public String getComment() {
			// getBitmap reads the stream at /video2.mjpg, so that stream must deliver MJPEG for
			// the streaming path to work.
			return "Set MJPEG for stream 2 in camera settings.";
		}
	}
	
	// =====================================================================
	// End Stubs
	// =====================================================================

	static final int							CAPABILITIES					= 513;
	
	/**
	 * Session headers keyed by URL root and shared by all instances; getHeaders and logout both
	 * lock on this map, so a login and a logout for the same root never run at the same time.
	 */
	static ConcurrentHashMap<String, List<Header>>	g_headers;
	
	static final String							URL_PATH_MJPEG					= "/video2.mjpg";
	/**
	 * Format arguments are width then height, e.g. 640 and 480 give resolution=640x480.
	 */
	static final String							URL_PATH_IMAGE					= "/cgi-bin/viewer/snapshot.jpg?resolution=%1$dx%2$d";

	static final ExtraButtons.EXTRA_LABEL[]		g_extraLabels					= {
															ExtraButtons.EXTRA_LABEL.DAY_MODE,
															ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
													};
	
	// =====================================================================
	// Variables
	// =====================================================================
	boolean										m_bUseMjpeg = true;
	
	/**
	 * The open MJPEG stream and its socket response; lostFocus closes and clears both together.
	 */
	InputStream									_is;
	/**
	 * Frame boundary taken from the stream's response headers and passed to each frame read.
	 */
	byte[]										endMarker;
	WebCamUtils.CreateSocketResponse			_s;

	// =====================================================================
	// Methods
	// =====================================================================	
	
	public CameraCiscoVc240(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		// Created on first construction, because getHeaders and logout synchronize on it and need
		// it to exist.
		if (g_headers == null)
			g_headers = new ConcurrentHashMap<String, List<Header>>();
	}		

// =====================================================================
// Private internal methods
// =====================================================================
	
	List<Header> getHeaders() {
		synchronized (g_headers) {
			// A null result means no session, and callers then skip their request.
			List<Header> headers = g_headers.get(m_strUrlRoot);
			if (headers == null) {
	            // Dividing and then multiplying by 2 rounds the timestamp down to an even
	            // millisecond, e.g. 1001 becomes 1000, before it is appended as a query parameter.
	            String strUrl = m_strUrlRoot + "/login.html?_=" + (System.currentTimeMillis() / 2L * 2L);
	            
	            // first do it without credentials
	            String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, null);
	            
	            // now do it with credentials
	            strCookie = WebCamUtils.getCookieManual(strUrl, getUsername(), getPassword(), null);
				// Headers are cached only when the credentialed cookie contains "sessioncookie";
				// otherwise nothing is stored and the next call retries the login.
				if (strCookie != null && strCookie.contains("sessioncookie")) {
					headers = new ArrayList<Header>();
					
					headers.add(new Header("User-Agent",	"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
					headers.add(new Header("Cookie",		strCookie));
					
					g_headers.put(m_strUrlRoot, headers);
				}
			}
			
			return headers;
		}
	}

// =====================================================================
// CameraInterface.Stub
// =====================================================================
	
	@Override
	public Bitmap getBitmap(
			int iScreenWidth,
			int iScreenHeight,
			boolean bIsVisible)
	{
		Bitmap bitmap = null;

		List<Header> headers = getHeaders();
		// Without a session no request is made and null is returned.
		if (headers == null)
			;
		else if (bIsVisible && m_bUseMjpeg) {
			// mjpeg
			boolean bNewConn = false;
			// Opens a stream only when none is held; later calls reuse _is and read the next
			// frame.
			if (_is == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(
						strUrl,
						getUsername(),
						getPassword(),
						headers,
						WebCamUtils.READ_TIMEOUT,
						null,
						true);
					_is = _s.getInputStream();
					
					List<Header> responseHeaders = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(responseHeaders, END_MARKER);
				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// A failed connect turns MJPEG off for this instance, so later calls take the
					// snapshot branch.
					m_bUseMjpeg = false;
				}
			}
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// An exception leaves bitmap null, which the checks below handle.
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch (Exception e) {
				}
				// A failed read or an interrupted thread closes the stream, so the next call
				// reconnects.
				if (bitmap == null || Thread.currentThread().isInterrupted())
					lostFocus();
			}
			if (bitmap == null)
				logout();

			// When a freshly opened stream yields no frame, MJPEG is switched off and the method
			// calls itself once. With m_bUseMjpeg now false, that call takes the snapshot branch
			// and cannot recurse again.
			if (bNewConn && bitmap == null) {
				m_bUseMjpeg = false;
				if (!Thread.currentThread().isInterrupted())
					bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		else {
			// not mjpeg, get jpeg
			lostFocus();
			
			// The snapshot URL carries the screen size, e.g. 800 by 600 gives resolution=800x600.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight );
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers);
            if (bitmap == null)
                logout();
		}

		return bitmap;
	}
	
	@Override
	public void lostFocus() {
		// Clearing both fields makes getBitmap's null check open a new connection on its next
		// streaming call.
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public void logout() {
		synchronized (g_headers) {
			List<Header> headers = g_headers.get(m_strUrlRoot);
			if (headers != null) {
				// The logout request is sent only while a session is cached, so repeated calls
				// after the first make no request.
				String strUrl = m_strUrlRoot + "/login.html?logout"; 
										
				// logout quickly
				try {
					// The flag is set only around this request and is reset in finally, even if
					// the request throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				// The cached headers are removed whatever the logout response, so the next
				// getHeaders logs in afresh.
				g_headers.remove(m_strUrlRoot);
			}
		}
		super.logout();
	}

	// ----------------------------------
	// Relay
	// ----------------------------------
	
	@Override
	public boolean setRelay(int iRelay, boolean bOpen) {
		boolean bResult = false;

		List<Header> headers = getHeaders();
		if (headers != null) {
            // Writes digital output do0: 1 when bOpen is true, 0 otherwise.
            String strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do0=" + (bOpen ? "1" : "0");
            
            String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
            // Any non-null response counts as success; the body is not inspected.
            if (strResult != null)
            	bResult = true;
		}
		
		return bResult;
	}

	// ----------------------------------
	// Extra Buttons
	// ----------------------------------
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		// The index selects from g_extraLabels, so 0 is DAY_MODE and 1 is NIGHT_MODE.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	// ---------------------------------------------------------------------------
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eExtra) {
		boolean bResult = false;

		List<Header> headers = getHeaders();		
		if (headers != null) {
			String  strUrlSuffix = null;
			
			// Any label other than day or night leaves the suffix null, so no request is sent and
			// false is returned.
			switch (eExtra) {
				case DAY_MODE:
					strUrlSuffix = "/cgi-bin/admin/valset.cgi?ircutcontrol_mode=day";
					break;
				case NIGHT_MODE:
					strUrlSuffix = "/cgi-bin/admin/valset.cgi?ircutcontrol_mode=night";
					break;
				default:
					break;
			}
			
			if (strUrlSuffix != null) {
				String strUrl = m_strUrlRoot + strUrlSuffix; 
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
				if (strHtml != null)
					bResult = true;
			}
		}
			
		return bResult;
	}
}
