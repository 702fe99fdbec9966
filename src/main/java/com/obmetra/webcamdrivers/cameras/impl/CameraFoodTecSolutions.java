/*
 * Logs into a FoodTec Solutions reports site with a form post, then fetches one camera's still
 * image using the session cookie. Login state and cookie headers live in static maps keyed by the
 * site root URL, so every instance pointing at the same site shares one session. getBitmap fills
 * these maps on first use. It clears both entries whenever an image load returns null, so the next
 * call starts over with a new cookie and a new login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraFoodTecSolutions extends CameraInterface.Stub {

	public static final String CAMERA_MAKE_MODEL = "FoodTec Solutions";

	static final String URL_PATH_IMAGE = "/reports/CamImage?height=480&width=640&cam=%1$s&live=&annotate=";

	static final int CAPABILITIES = 17;


	// HashMaps are keyed by url.
	static HashMap<String, Boolean> m_bLoggedIn;
	static HashMap<String, List<Header>> m_headers;



	public CameraFoodTecSolutions(CameraProviderInterface infoProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(infoProvider, strUrlRoot, strUsername, strPassword);
		if (m_headers == null)
			m_headers = new HashMap<String, List<Header>>();
		if (m_bLoggedIn == null)
			m_bLoggedIn = new HashMap<String, Boolean>();
	}



	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Example: select 'HTTPS', Hostname 'mystore.foodtecsolutions.com', Ch.# 'Cam 1'";
		}
	}


	@Override
	public void setCamInstance(String strCamInstance) {
		// Escapes the camera name, so a name like 'Cam 1' can be placed in the cam= query
		// parameter of the image URL.
		super.setCamInstance(EncodingUtils.urlEscape(strCamInstance));
	}



	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		boolean bLoggedIn = Boolean.TRUE.equals(m_bLoggedIn.get(m_strUrlRoot));

		List<Header> headers = m_headers.get(m_strUrlRoot);

		if (!bLoggedIn) {
			synchronized(m_bLoggedIn) {
				// Read again under the lock, because another thread may have logged in to the same
				// site while this one waited.
				bLoggedIn = Boolean.TRUE.equals(m_bLoggedIn.get(m_strUrlRoot));
				headers = m_headers.get(m_strUrlRoot);

				// get a session cookie first
				if (headers == null) {
					// If no cookie comes back, headers stay null, the login is skipped, and the
					// call returns null.
					String cookie = WebCamUtils.getCookieManual(m_strUrlRoot + "/reports/", null, null, null);
					if (cookie != null) {
						headers = new ArrayList<Header>();
						headers.add(new Header("Cookie", cookie));
						m_headers.put(m_strUrlRoot, headers);
					}
				}

				if (!bLoggedIn && headers != null) {
					String strUrl = m_strUrlRoot + "/Login";
					String postFields = 
						"name=" + getUsernameUrlEncoded()
						+ "&passwd=" + getPasswordUrlEncoded()
						+ "&query="
						+ "&rememberPassword=on"
						+ "&uri=/reports/";
					String strUrlContent = WebCamUtils.postWebCamTextManual(strUrl,null,null,headers,15000,postFields);
					// Finding "Log Out" in the response is the only sign of success; any other
					// page leaves the site marked as not logged in.
					if (strUrlContent.contains("Log Out")) {
						bLoggedIn = true;
						m_bLoggedIn.put(m_strUrlRoot, bLoggedIn);
					}
				}

			} // end of synchronized(m_bLoggedIn).
		}


		if (bLoggedIn) {
			// %1$s takes the escaped camera name, and the scale-down factor depends on whether the
			// view is visible.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());

			int scaleDownActual = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl,null,null,scaleDownActual,null,headers);
		}
		if (output == null) {
			m_bLoggedIn.remove(m_strUrlRoot);
			m_headers.remove(m_strUrlRoot);
		}

		return output;
	}


	@Override
	public String getUrlWebAdmin() {
		return m_strUrlRoot + "/reports/";
	}

}
