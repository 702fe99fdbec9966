/*
 * Loads DVR frames using a session that every instance of this class pointing at the same URL root
 * shares through HostInfo. getSessionKey creates the session under a lock, trying the /tom-bin
 * prefix and then /cgi-bin, and records the prefix that worked in _miscString. getBitmap builds a
 * frame request from that prefix, the session, a zero-based channel and a user id, then loads the
 * image at the path it returns. If no request succeeds, the user id is refreshed once from
 * getuser.cgi and, unless the thread is interrupted, the shared session is cleared.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraTomTechXQ extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public static final String CAMERA_TOMTECH_XQ = "TomTech XQ DVR";

	/**
	 * Maps the listed Gravo model to this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel(
				"Gravo", "Gravo GSA-16P00", CAMERA_TOMTECH_XQ), };
	}

	static final int CAPABILITIES = 17;

	/**
	 * The field initializer runs after the super constructor has stored the credentials, so the
	 * encoded username is already available here.
	 */
	String _strUid = getUsernameUrlEncoded();

	public CameraTomTechXQ(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	String getSessionKey() {
		String output = null;

		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

		// Fast path without the lock when another instance or call has already set the key.
		if (hostInfo._strSessionKey != null)
			output = hostInfo._strSessionKey;
		else {
			synchronized (hostInfo) {
				// Rechecking under the lock means only one thread per host contacts the server,
				// and the others wait and reuse its key.
				if (hostInfo._strSessionKey == null) {
					// need to get new session from server

					String strUrl = this.m_strUrlRoot
							+ "/tom-bin/jpeg.fcgi?action=get_session";
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this
							.getUsername(), this.getPassword(), 15000);

					if (strHtml != null) {
						// Only positive numbers count as a session, so a reply of " 12345\n" gives
						// "12345", while "0" or text that does not parse to a number (default -1)
						// is rejected.
						long lSessionId = StringUtils.tolong(strHtml.trim(), -1);
						if (lSessionId > 0) {
							hostInfo._strSessionKey = Long.toString(lSessionId);
							hostInfo._miscString = "/tom-bin" ;
						}
					}
					// The /cgi-bin request is tried only when the /tom-bin request produced no
					// valid session.
					if (hostInfo._strSessionKey == null) {
						// try cgi-bin session
						
						strUrl = this.m_strUrlRoot
								+ "/cgi-bin/jpeg.fcgi?action=get_session";
						strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this
								.getUsername(), this.getPassword(), 15000);

						if (strHtml != null) {
							long lSessionId = StringUtils.tolong(strHtml.trim(), -1);
							if (lSessionId > 0) {
								hostInfo._strSessionKey = Long.toString(lSessionId);
								hostInfo._miscString = "/cgi-bin" ;
							}
						}
					}
				}
			}
			// This can still be null if both prefixes failed, and getBitmap then returns null.
			output = hostInfo._strSessionKey;
		}


		return output;
	}

	void clearSession() {
		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

		// Only the key is reset, while _miscString keeps the last prefix until a new session
		// overwrites it.
		synchronized (hostInfo) {
			hostInfo._strSessionKey = null;
		}
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output = null;

		String strSessionKey = this.getSessionKey();
		if (strSessionKey == null)
			output = null;
		else {
			final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

			// The instance is parsed with a default of 1 and lowered by one, so "3" becomes chid=2
			// and an unparsable value becomes 0.
			int iCamInstance = StringUtils.toint(this.m_strCamInstance, 1) - 1;
			String strUrl = this.m_strUrlRoot + hostInfo._miscString + "/jpeg.fcgi?sid=" + strSessionKey
					+ "&chid=" + iCamInstance + "&uid=" + _strUid;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this
					.getUsername(), this.getPassword(), 15000);

			// A null or empty reply triggers one retry after fetching a fresh user id.
			if (StringUtils.isEmpty(strHtml)) {
				strUrl = this.m_strUrlRoot + "/cgi-bin/getuser.cgi";
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this
						.getUsername(), this.getPassword(), 15000);
				if (!StringUtils.isEmpty(strHtml)) {
					// The new id replaces _strUid for this instance, so later calls keep using it.
					_strUid = strHtml.trim();
					strUrl = this.m_strUrlRoot + hostInfo._miscString + "/jpeg.fcgi?sid=" + strSessionKey
							+ "&chid=" + iCamInstance + "&uid=" + _strUid;
					strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this
							.getUsername(), this.getPassword(),
							15000);
				}
			}

			if (!StringUtils.isEmpty(strHtml)) {

				strUrl = strHtml.trim();
				strUrl = this.m_strUrlRoot + strUrl;

				int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, this
						.getUsername(), this.getPassword(), iScaleDown);
			}

			// An interrupted load does not clear the session, so a cancelled fetch does not
			// discard a key that other instances share.
			if (output == null
					&& !Thread.currentThread().isInterrupted())
				this.clearSession();
		}

		return output;
	}
}
