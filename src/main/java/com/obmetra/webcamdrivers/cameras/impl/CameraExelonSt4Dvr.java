/*
 * Loads JPEG snapshots from a DVR that needs a session login first. getBitmap calls loginIfNeeded,
 * which posts the credentials and camera number to login.cgi at most once every five minutes. It
 * falls back to /cgi-bin/login.cgi when the first URL gives no answer or a 501 page. m_lastLogin
 * holds the time of the last login that got any response, and a failed image load resets it to 0
 * so that the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraExelonSt4Dvr extends CameraInterface.Stub {
	public static final String CAMERA_3R_PRESTIGE = "3R Prestige DVR";
	public static final String CAMERA_MAKE_MODEL = "Exelon ST-4 DVR";
	static final String URL_PATH_IMAGE = "/image/%1$s.jpg";
	static final int CAPABILITIES = 17;

	public CameraExelonSt4Dvr(CameraProviderInterface provider,
			String strUrlRoot, final String strUsername,
			final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Starting at 0 forces a login on the first call, because the current time minus 0 always
	 * exceeds five minutes.
	 */
	long m_lastLogin;

	void loginIfNeeded() {
		final long LOGIN_REFRESH_MILLIS = 5L * 60 * 1000;

		if (System.currentTimeMillis() - m_lastLogin > LOGIN_REFRESH_MILLIS) {
			String strUrl = m_strUrlRoot + "/login.cgi";
			// Username and password are URL-encoded because they are sent in a form-encoded POST
			// body.
			String strPost = "id=" + getUsernameUrlEncoded() + "&passwd="
					+ getPasswordUrlEncoded() + "&camera=" + getCamInstance();

			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null,
					null, 15 * 1000, strPost);
			if (strHtml == null
					|| (strHtml != null && strHtml.contains("<TITLE>501"))) {
				strHtml = WebCamUtils.postWebCamTextManual(m_strUrlRoot
						+ "/cgi-bin/login.cgi", null, null, 15 * 1000, strPost);
			}

			// Any non-null reply counts as a login, even an error page from the fallback URL.
			if (strHtml != null)
				m_lastLogin = System.currentTimeMillis();

		}
	}

	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight,
			final boolean bIsVisible) {
		loginIfNeeded();

		// With camera instance "1", for example, the request goes to the root plus "/image/1.jpg".
		String strUrlSmallImage = m_strUrlRoot
				+ String.format(URL_PATH_IMAGE, getCamInstance());
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage,
				getUsername(), getPassword(), iScaleDown);

		if (output == null)
			m_lastLogin = 0;

		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
