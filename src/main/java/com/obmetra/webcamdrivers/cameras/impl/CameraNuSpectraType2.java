/*
 * Polls single images from a server that hands out a session id. getSessionId opens a control
 * session once and caches the id. getBitmap puts that id and the channel into the image URL, and
 * clears the cache when no image comes back, so the next call opens a new session.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraNuSpectraType2 extends CameraInterface.Stub {

	static final String TAG = CameraNuSpectraType2.class.getSimpleName();
	public static final String CAMERA_NUSPECTRA_TYPE2 = "NuSpectra Type 2";
	static final String URL_PATH_IMAGE = 		"/vid.cgi?id=%1$s&doc=%2$s&nc=0";

	static final int CAPABILITIES = 			17;
	
	/**
	 * Cached session id; null means the next getSessionId call must request a new one.
	 */
	String _strSessionId;
	
	public CameraNuSpectraType2(CameraProviderInterface myCameraProviderInterface, String strUrlRoot,
			String strUsername, String strPassword) {
		super(myCameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}
	
	String getSessionId() {
		if(_strSessionId == null) {
			final String strUrl = m_strUrlRoot + "/ptz.cgi?doc=" + getCamInstance() + "&cmd=open&copyright=nuspectra&version=4.40&kind=ctl&applet=com.nuspectra.viewer.NuSiteProxyController";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			if(strHtml != null) {
				// The returned index is used as the start of the id value, which runs up to the
				// next carriage return; a result of 0 or less leaves the id null, so getBitmap
				// returns null.
				int iStart = StringUtils.indexOf(strHtml, "id=", 0, true);
				if(iStart > 0) {
					int iEnd = strHtml.indexOf('\r', iStart);
					_strSessionId = strHtml.substring(iStart, iEnd);
				}
			}
		}
		return _strSessionId;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		final String strSessionId = getSessionId();
		if(strSessionId != null) {
			final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strSessionId, getCamInstance());
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, END_MARKER_BINARY, null, null);
			
			// Dropping the id forces a new session on the next call.
			if(output == null) _strSessionId = null;
		}
		return output;
	}
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() { return "Enter stream number in Ch.# field."; }

	}
	
}
