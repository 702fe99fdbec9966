/*
 * Loads a frame in three HTTP steps: obtain a session key, ask the server for an image path using
 * that key and the channel, then load the image at that path. The key is cached per instance in
 * m_strSessionKey and cleared whenever a later step fails, so the next call requests a new
 * session.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraTomTechNyx extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public static final String CAMERA_TOMTECH_NYX = "TomTech NYX DVR";

	static final int CAPABILITIES = 17;

	String m_strSessionKey;

	public CameraTomTechNyx(CameraProviderInterface cpi, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		// The instance goes through CameraUtils.decrementInteger before it is stored, so
		// getCamInstance returns the altered value that appears in the ch parameter.
		strCamInstance = CameraUtils.decrementInteger(strCamInstance);
		super.setCamInstance(strCamInstance);
	}

	String getSessionKey() {
		// The key is fetched lazily, and a null reply leaves the cache empty so the next call
		// retries.
		if (m_strSessionKey == null) {
			String strUrl = this.m_strUrlRoot + "/cgi-bin/jpeg.fcgi?action=session";
			
			m_strSessionKey = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			// The key is trimmed because it is placed directly into the query string.
			if (m_strSessionKey != null)
				m_strSessionKey = m_strSessionKey.trim();
		}
		return m_strSessionKey;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output = null;

		String strSessionKey = this.getSessionKey();
		if (strSessionKey == null)
			output = null;
		else {
			String strUrl = this.m_strUrlRoot + "/cgi-bin/jpeg.fcgi?action=get&sid=" + strSessionKey + "&ch=" + this.getCamInstance();

			// The reply is a path that is appended to the URL root, and the same variable is
			// reused for it.
			strUrl = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			if (strUrl == null) {
				// A failed path request discards the session so the next call starts a fresh one.
				m_strSessionKey = null;
				output = null;
			} else {
				strUrl = strUrl.trim();
				strUrl = this.m_strUrlRoot + strUrl;

				int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, this
						.getUsername(), this.getPassword(), iScaleDown);

				// A failed image load also discards the session, which makes an expired key
				// recover on the next call.
				if (output == null)
					m_strSessionKey = null;
			}
		}

		return output;
	}


}
