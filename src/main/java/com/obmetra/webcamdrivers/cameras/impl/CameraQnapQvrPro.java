/*
 * Fetches live snapshot images from a QNAP QVR Pro recorder. The camera instance string selects a
 * zero-based channel. doLogin takes the session id from HostInfo or, if that has none, logs in
 * itself. It then reads the channel config to find the guid for that channel. getBitmap puts the
 * session id and guid into the image URL. A failed image or a lost focus clears the guid, so the
 * next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraQnapQvrPro extends CameraInterface.Stub {
	public final static String CAMERA_QNAP_QVR_PRO = "QNAP QVR Pro";
	// http://192.168.1.5/qvrpro/apis/getliveimage.cgi?sid=SESSION_ID&guid=c0ts0
	final static int CAPABILITIES = 17;
	final static String URL_PATH_IMAGE = "/qvrpro/apis/getliveimage.cgi?sid=%1$s&guid=%2$s";
	String _strAuthId;
	String _strCamGuid;
	int _iCamInstance;
	int _iStream = -1;
	public CameraQnapQvrPro(final CameraProviderInterface provider, 
			final String strUrlRoot, 
			final String strUsername,
			final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	@Override
	public void setCamInstance(final String strCamInstance) {
		super.setCamInstance(strCamInstance);

		Ptr<Integer> pStream = new Ptr<Integer>();
		// Channel and stream come back one-based with defaults of 1 and are shifted to zero-based,
		// so channel 1 looks up the key guid0=.
		_iCamInstance = CameraUtils.getChannelAndStream(strCamInstance, pStream, 1, 1) - 1;
		_iStream = pStream.get() - 1;
	}

	boolean doLogin() {
		// A non-null guid means the session is ready, so no network calls are made.
		if (_strCamGuid == null) {
			String strAuthId;
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			strAuthId = hostInfo._strSessionKey;
			if (strAuthId == null) {
				// The password is base64 encoded and then URL encoded.
				String strPasswordEncoded = Uri.encode(EncodingUtils.base64Encode(getPassword().getBytes()));
				String strUrl = m_strUrlRoot +
					String.format("/cgi-bin/authLogin.cgi?user=%1$s&pwd=%2$s&serviceKey=1&service=1&force_to_check_2sv=1", getUsernameUrlEncoded(), strPasswordEncoded);
				String strAuth = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				// The session id is the text inside the authSid CDATA; if it is absent, doLogin
				// returns false.
				strAuthId = StringUtils.getValueBetween(strAuth, "<authSid><![CDATA[", "]]>");
			}
			if (strAuthId != null) {
				String strUrl = m_strUrlRoot +
					String.format("/qvrpro/cfg/Config?section=channel&sid=%1$s", strAuthId);
				String strChannelConfig = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				String strGuidKey = String.format("guid%1$d=", _iCamInstance);
				// With _iCamInstance 2, this reads the text after guid2= up to the next ampersand.
				String strCamGuid = StringUtils.getValueBetween(strChannelConfig, strGuidKey, "&");
				if (strCamGuid != null) {
					// Both fields are set only when the guid is found.
					_strAuthId = strAuthId;
					_strCamGuid = strCamGuid;
				}
			}
		}
		return _strCamGuid != null;
	}
	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		Bitmap output = null;
		if (doLogin()) {
			String strUrl = m_strUrlRoot +
				String.format(URL_PATH_IMAGE, _strAuthId, _strCamGuid);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown);
			if (output == null) {
				// Clearing the guid makes the next call repeat the login and guid lookup.
				_strCamGuid = null;
			}
		}
		return output;
	}
	@Override
	public void lostFocus() {
		// Clearing the host entry makes the next doLogin call authLogin.cgi instead of reusing the
		// session id stored in HostInfo.
		HostInfo.clear(m_strUrlRoot);
		_strCamGuid = null;
		super.lostFocus();
	}
}
