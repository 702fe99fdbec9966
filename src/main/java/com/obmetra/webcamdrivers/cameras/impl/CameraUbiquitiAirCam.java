/*
 * Reads snapshots from a camera that needs a session cookie. getHeaders logs in once through
 * login.cgi and caches a header list that carries the cookie. getBitmap sends those headers to
 * snapshot.cgi on a channel chosen from the screen width. Until one image succeeds, it steps down
 * to lower channel indices. A failed snapshot clears the cached headers, so the next call logs in
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraUbiquitiAirCam extends CameraInterface.Stub {

	public static final String CAMERA_UBIQUITI_AIRCAM = "Ubiquiti AirCam";

	static final int CAPABILITIES = 1;
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
    }
    
    /**
     * -1 means no channel has been chosen yet. After the first successful image, the found flag
     * fixes the channel for good.
     */
    int _iTrySnapshotStream = -1;
    boolean _bSnapshotStreamFound=false;
	/**
	 * Null means not logged in or login failed; an empty list means no credentials are set.
	 */
	List<Header> m_headers;

	public CameraUbiquitiAirCam(CameraProviderInterface providerInterface, 
			String strUrlRoot, String strUsername, String strPassword) {
		super(providerInterface, strUrlRoot, strUsername, strPassword);
	}
	
	public List<Header> getHeaders() {
		if (m_headers==null) {
			// With no username and no password, an empty list is cached and no login request is
			// sent.
			if (StringUtils.isEmpty(getUsername()) && StringUtils.isEmpty(getPassword())) {
				m_headers = new ArrayList<Header>();
				return m_headers;
			}
				
			try {
				// Turns off redirect following so a 302 reply to the login post can be seen as a
				// status code; the finally block turns it back on even if an exception is thrown.
				WebCamUtils.setAllowRedirect(false);
				
				String strUrlPage = m_strUrlRoot + "/login.cgi";
	
				// common to both sessionid and login techniques: load the
				// login page to get the HTTP cookies
				String strCookie = WebCamUtils.getCookieManual(strUrlPage, null, null, null);
				// Without a cookie, m_headers stays null and the method returns null, which
				// getBitmap treats as no image.
				if (strCookie!=null) {
					List<Header> headers = new ArrayList<Header>();
					headers.add(new Header("Cookie", strCookie));
					
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("uri", "/snapshot.cgi");
					params.put("username", getUsername());
					params.put("password", getPassword());
					params.put("Submit", "Login");
			
					// login step 1
					String str = WebCamUtils.postWebCamTextManualMultipartFormData(strUrlPage, null, null, params, headers, 15000);

					// The last response is recorded as status 401, and m_headers stays null.
					if (str!=null && str.contains("Invalid credentials")) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
					else if (WebCamUtils.getLastUrlResponse().getStatusCode()==302) {
						// just logged in.
						m_headers = headers;
					}
					else if (StringUtils.contains(str, "status\":\"ok")) {
						// already logged in, so need to get session id and re-login
						String strSessionId = StringUtils.getValueBetween(strCookie, "=", null);
					
						// login step 2
						str = String.format("username=%1$s&password=%2$s&AIROS_SESSIONID=%3$s",
								getUsername(), getPassword(), strSessionId);
						// Any non-null reply to this second post is taken as success, and the
						// cookie header list is kept.
						str = WebCamUtils.postWebCamTextManual(strUrlPage, null, null, headers, 15000, str);
						if (str!=null) {
							m_headers = headers;
						}
					}
				}
			}
			finally {
				WebCamUtils.setAllowRedirect(true);
			}
		}
		return m_headers;
	}

	static final String URL_PATH_IMAGE = "/snapshot.cgi?chan=%1$d";

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bm = null;

		List<Header> headers = getHeaders();

		if (headers!=null) {
			if (_iTrySnapshotStream<0) {
				// A width over 640 gives channel 0, 321 to 640 gives 1, and 320 or less gives 2;
				// for example, a width of 480 starts at chan=1.
				_iTrySnapshotStream = 
						iScreenWidth>640 ? 0
						:
						iScreenWidth>320 ? 1 : 2;
			}

			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iTrySnapshotStream);
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers, null);

			// Before any success, a null image on a channel above 0 lowers the index and retries.
			// Width 300 can therefore try chan=2, then 1, then 0. A cancelled thread stops the
			// stepping.
			if (!_bSnapshotStreamFound) {
				if (bm!=null)
					_bSnapshotStreamFound = true;
				else if (_iTrySnapshotStream>0 && !WebCamUtils.isThreadCancelled()) {
					// the screen width-orientated stream was not available. try the next lower stream index.
					_iTrySnapshotStream--;
					bm = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					return bm;
				}
			}
			
			// Discards the session so the next call logs in afresh.
			if (bm==null)
				m_headers = null;
		}
		return bm;
	}
}
