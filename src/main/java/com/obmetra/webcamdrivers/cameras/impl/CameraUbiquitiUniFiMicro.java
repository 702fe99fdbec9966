/*
 * Fetches JPEG snapshots from the camera, logging in first with a JSON POST when credentials are
 * set and sending the returned session cookie as a request header. getBitmap asks getHeaders for
 * that header list, which is built once and cached in m_headers. A null list means the login
 * produced no cookie, so no image is requested. A failed image load clears the cache so the next
 * call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

public class CameraUbiquitiUniFiMicro extends CameraInterface.Stub {
	static final int CAPABILITIES = 1;
	static final String URL_PATH_IMAGE="/snap.jpeg?cb=1461230183";
	public static final String CAMERA_UBIQUITI_UNIFI_V32 = "Ubiquiti UniFi v3.2+";
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Ubiquiti", "Ubiquiti UniFi Micro", CAMERA_UBIQUITI_UNIFI_V32)
		}; }
	/**
	 * Null means not yet logged in or the last login or image load failed; an empty list means no
	 * credentials are set and requests go out without a cookie.
	 */
	List<Header> m_headers;
	
	public CameraUbiquitiUniFiMicro(CameraProviderInterface provider, String strUrlRoot, String strUsername , String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	//escapes characters that would break a JSON string literal
	static String escapeJson(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '"' || c == '\\') {
				buf.append('\\').append(c);
			} else if (c < 0x20) {
				buf.append(String.format("\\u%04x", (int) c));
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
	
	public List<Header> getHeaders() {
		// The cached list is returned as is, so a login happens at most once per session until
		// getBitmap resets m_headers.
		if (m_headers == null) {
			// Empty credentials give an empty list rather than null, so getBitmap still fetches
			// the image, just without a cookie.
			if (StringUtils.isEmpty(getUsername()) && StringUtils.isEmpty(getPassword())) {
				m_headers = new ArrayList<Header>();
			} else {
				String strUrl = m_strUrlRoot + "/api/1.1/login";
				String strPost = String.format("{\"username\":\"%1$s\",\"password\":\"%2$s\"}", escapeJson(getUsername()), escapeJson(getPassword()));
				ArrayList<Header> requestHeaders = new ArrayList<Header>();
				requestHeaders.add(new Header("Content-Type", "application/json"));
				
				ArrayList<Header> responseHeaders = new ArrayList<Header>();
				// The POST uses a 15000 ms timeout and fills responseHeaders, which is where the
				// session cookie is read from next.
				WebCamUtils.postWebCamTextManual(strUrl, null, null, requestHeaders, 15000, strPost, responseHeaders);
				
				String strCookie = WebCamUtils.getCookie(responseHeaders);
				// With no cookie m_headers stays null, so this call returns null and the next call
				// tries the login again.
				if (!StringUtils.isEmpty(strCookie)) {
					m_headers = new ArrayList<Header>();
					m_headers.add(new Header("Cookie", strCookie));
				}
			}
		}
		return m_headers;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		List<Header> headers = getHeaders();
		if (headers != null) {
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			// Credentials are passed along with the cookie header on the image request as well.
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers, null);
			if (output == null) {
				//clear headers on error so current headers not reused
				m_headers = null;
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
