/*
 * Serves frames through the MJPEG base class, but hands out the JPEG URL only once a login session
 * is held in _headers. getHeaders logs in at /login.cgi with redirects turned off: it fetches a
 * cookie, posts the credentials as multipart form data, then accepts the session on a 302 reply,
 * or on a JSON "status":"ok" reply followed by a second, form-encoded login carrying the session
 * id. getBitmap retries once after dropping a cached session whose image load failed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraUbiquitiUniVideo extends CameraStubMjpeg {
	static final String URL_PATH_IMAGE=EncodingUtils.decodeVar("_.-*7C6aCnGDBYADMdXyxCTyAJXg==");
	static final int CAPABILITIES = 1;
	public static final String CAMERA_UBIQUITI_UNIFI = "Ubiquiti UniFi Video/UVC";
	
	public CameraUbiquitiUniVideo(CameraProviderInterface provider, String strUrlRoot, String strUsername , String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Acts only when a session exists: it clears the cached host info for this root, resets the
	 * ffmpeg audio paths, and nulls _headers so the next getHeaders call logs in again.
	 */
	void resetPathsIfNeeded() {
		if (_headers != null) {
			HostInfo.clear(m_strUrlRoot);
			resetAudioPathsFfmpeg();
			_headers = null;
		}
	}
	
	public List<Header> getHeaders() {
		if (_headers == null) {
			if (StringUtils.isEmpty(getUsername()) && StringUtils.isEmpty(getPassword())) {
				_headers = new ArrayList<Header>();
			} else {
				try {
					// With redirects off, a 302 answer to the login POST shows up as the status
					// code checked below instead of being followed; the finally block turns them
					// back on even if the login throws.
					WebCamUtils.setAllowRedirect(false);
					String strUrl = m_strUrlRoot + "/login.cgi";
					String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, null);
					if (strCookie != null) {
						List<Header> headers = new ArrayList<Header>();
						headers.add(new Header("Cookie", strCookie));
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("uri", "/snapshot.cgi");
						params.put("username", getUsername());
						params.put("password", getPassword());
						params.put("Submit", "Login");
						String strHtml = WebCamUtils.postWebCamTextManualMultipartFormData(strUrl, null, null, params, headers, 15000);
						// Failure text in the body is recorded as a 401 in the last response so
						// callers see bad credentials; _headers stays null.
						if (StringUtils.contains(strHtml, "Invalid credentials") || StringUtils.contains(strHtml, "failed")) {
							//report bad credentials as unauthorized
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						} else if (WebCamUtils.getLastUrlResponse().getStatusCode() == 302) {
							_headers = headers;
						} else if (StringUtils.contains(strHtml, "status\":\"ok")) {
							//log in again with the session id from the cookie
							String strSessionId = StringUtils.getValueBetween(strCookie, "=", null);
							// Credentials are URL-encoded for this form body, and the session id
							// is sent as AIROS_SESSIONID; any non-null reply counts as a
							// successful login.
							String strPost = String.format("username=%1$s&password=%2$s&AIROS_SESSIONID=%3$s", getUsernameUrlEncoded() , getPasswordUrlEncoded(), strSessionId);
							if (WebCamUtils.postWebCamTextManual(strUrl, null, null, headers, 15000, strPost) != null) {
								_headers = headers;
							}
						}
					}
				} finally {
					//always restore redirects
					WebCamUtils.setAllowRedirect(true);
				}
			}
		}
		return _headers;
	}
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		List<Header> headers = getHeaders();
		// Without a session no URL is produced, so no image request is made with missing headers.
		return (headers == null) ? null : m_strUrlRoot + URL_PATH_IMAGE;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// True only when a session was already cached before this call, so a stale session gets
		// one retry while a fresh login that just failed is not retried.
		boolean isFirstAttempt = (_headers != null);
		Bitmap output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		if (output == null && isFirstAttempt) {
			int iStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
			// A negative status code skips the retry.
			if (iStatusCode >= 0) {
				//drop the session and log in again
				resetPathsIfNeeded();
				if (!WebCamUtils.isThreadCancelled()) {
					//only retry if not cancelled
					output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		return output;
	}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
}
