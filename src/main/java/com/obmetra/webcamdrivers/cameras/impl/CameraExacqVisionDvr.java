/*
 * Fetches snapshots from a recorder's web interface using per-channel keys taken from its pages.
 * getAuthKey posts the login form with redirects turned off, loads the page named by the
 * location.replace reply, or failing that the first link, and stores each "refresh.web?" key under
 * the URL root plus a one-based channel count in a static map shared by all instances. getBitmap
 * URL-decodes the key, formats it into a pull.web URL with the requested width and height, and
 * drops the key when the download fails so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;
import java.util.Map;

public class CameraExacqVisionDvr extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "ExacqVision DVR";
	static final String URL_PATH_IMAGE = "/pull.web?%1$s;w=%2$d;h=%3$d";
	/**
	 * Same request with ampersand separators, used when the fallback page gives keys without
	 * ";w=".
	 */
	static final String URL_PATH_IMAGE2 = "/pull.web?%1$s&w=%2$d&h=%3$d";
	static final int CAPABILITIES = 17;

	/**
	 * Keys by URL root plus "/" plus channel; created by the first constructor and read outside
	 * the lock.
	 */
	static Map<String, String> m_hashAuthKey;

	/**
	 * Set only on the fallback page, when a key is not followed by ";w=".
	 */
	boolean _bUrlPathImage2;

	public CameraExacqVisionDvr(CameraProviderInterface provider,
			String strUrlRoot, final String strUsername,
			final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		if (m_hashAuthKey == null)
			m_hashAuthKey = new HashMap<String, String>();

	}

	String getAuthKey() {
		String strAuthKey = m_hashAuthKey.get(getUrlRoot());
		if (strAuthKey == null) {
			// The map is checked again under the class lock, so only one login runs for a missing
			// key.
			synchronized (CameraExacqVisionDvr.class) {
				try {
					// Redirects stay off for the login requests and are turned back on in the
					// finally block.
					WebCamUtils.setAllowRedirect(false);

					strAuthKey = m_hashAuthKey.get(getUrlRoot());
					if (strAuthKey == null) {
						String strPost = "u=" + getUsernameUrlEncoded()
								+ "&p=" + getPasswordUrlEncoded()
								+ "&l=1&s=0&t=Simple";
						String output = WebCamUtils
								.postWebCamTextManual(m_strUrlRoot
										+ "/login.web", null, null, 15 * 1000,
										strPost);

						int iStart = output == null ? -1 : output
								.indexOf("location.replace('");
						// A match at index 0 counts as not found.
						if (iStart > 0) {
							iStart += ("location.replace('").length();
							int iEnd = output.indexOf("'", iStart);
							String strUrl = output.substring(iStart, iEnd);
							output = WebCamUtils.loadWebCamTextManual(
									m_strUrlRoot + "/" + strUrl, null, null,
									15 * 1000);

							iStart = 0;
							int iChannel = 0;

							// Each "refresh.web?" occurrence counts as the next channel, and its
							// key runs up to ";w=", so the third occurrence is stored under root +
							// "/3".
							while (output != null) {
								iStart = output.indexOf("refresh.web?", iStart);
								if (iStart <= 0)
									break;

								iStart += ("refresh.web?").length();
								iChannel++;
								int iKeyEnd = output.indexOf(";w=", iStart);

								if (iKeyEnd > 0) {
									String strKey = output.substring(iStart,
											iKeyEnd);
									m_hashAuthKey.put(m_strUrlRoot + "/"
											+ iChannel, strKey);
								}
							}

							// Found only when getUrlRoot() equals one of the keys just stored.
							strAuthKey = m_hashAuthKey.get(getUrlRoot());
						}

						// Fallback: the text from the returned index to the next double quote is
						// loaded as a page URL.
						if (strAuthKey == null) {
							iStart = StringUtils.indexOf(output,
									"<a href=\"", 0, true);
							if (iStart > 0) {
								int iEnd = output.indexOf("\"", iStart);
								String strUrl = output.substring(iStart, iEnd);
								output = WebCamUtils.loadWebCamTextManual(
										m_strUrlRoot + "/" + strUrl, null, null,
										15 * 1000);

								iStart = 0;
								int iChannel = 0;

								while (output != null) {
									iStart = output.indexOf("refresh.web?",
											iStart);
									if (iStart <= 0)
										break;

									iStart += ("refresh.web?").length();
									iChannel++;
									int iKeyEnd = output.indexOf(";w=", iStart);

									// A key without ";w=" ends at the next double quote, and this
									// instance switches to the ampersand URL form.
									if (iKeyEnd < 0) {
										_bUrlPathImage2 = true;
										iKeyEnd = output.indexOf('"', iStart);
									}

									if (iKeyEnd > 0) {
										String strKey = output.substring(
												iStart, iKeyEnd);
										m_hashAuthKey.put(m_strUrlRoot + "/"
												+ iChannel, strKey);
									}
								}

								strAuthKey = m_hashAuthKey.get(getUrlRoot());
							}

						}
					}
				} finally {
					WebCamUtils.setAllowRedirect(true);
				}

			}
		}
		return strAuthKey;
	}

	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight,
			final boolean bIsVisible) {
		Bitmap output = null;

		String strAuthKey = getAuthKey();
		if (strAuthKey != null) {
			strAuthKey = EncodingUtils.urlDecode(strAuthKey);
			String strUrlSmallImage = m_strUrlRoot
					+ String.format(
							_bUrlPathImage2 ? URL_PATH_IMAGE2 : URL_PATH_IMAGE,
							strAuthKey, iScreenWidth, iScreenHeight);

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage,
					getUsername(), getPassword(), iScaleDown, null, null, null);

			// A failed download drops the key, forcing a fresh login on the next call.
			if (output == null)
				m_hashAuthKey.remove(getUrlRoot());

		}

		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
