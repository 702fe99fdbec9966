/*
 * Polls single images from a DVR that grants a session key at login. The key is stored in the
 * HostInfo looked up by root URL and this class, so instances pointing at the same host share one
 * login. getSessionId fills the key under the HostInfo lock, and getBitmap puts it in the image
 * URL. A null image calls logout, which clears the shared key, so the next call from any of those
 * instances logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraNuvicoEdDvr extends CameraInterface.Stub {

	public static final String CAMERA_NUVICO_EASYNET = "Nuvico EasyNet DVR";
	static final String URL_PATH_IMAGE = 		"/getjpeg.cgi?%1$s&ch%2$s";

	static final int CAPABILITIES = 			17;
	
	
	public CameraNuvicoEdDvr(CameraProviderInterface myCameraProviderInterface, String strUrlRoot,
			String strUsername, String strPassword) {
		super(myCameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}
	
	String getSessionId() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		// Locking the shared HostInfo lets only one instance at a time check for the key and log
		// in.
		synchronized(hostInfo) {
			if(hostInfo._strSessionKey == null) {
				// Username and password are Base64-encoded and sent both in the query string and
				// as the credential arguments of the POST.
				String strUsername = EncodingUtils.base64Encode(getUsername().getBytes());
				String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());
				
				String strUrl = m_strUrlRoot + String.format("/login.cgi?username=%1$s&password=%2$s",
						strUsername, strPassword);
				String strHtml = WebCamUtils.postWebCamTextManual(strUrl, strUsername, strPassword, 15000, "");
				// Whatever lies between "GRANT&" and the next "&" is cached as the key; a null
				// result means the next call logs in again.
				hostInfo._strSessionKey = StringUtils.getValueBetween(strHtml, "GRANT&", "&");
			}
		}
		return hostInfo._strSessionKey;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		final String strSessionId = getSessionId();
		if(strSessionId != null) {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			
			// The image request carries only the session key, with no credentials.
			final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, hostInfo._strSessionKey, getCamInstance());
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown);
			if(output == null) logout();
		}
		return output;
	}
	
	@Override
	public void logout() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		synchronized(hostInfo) {
			// Clearing the key under the same lock keeps it from being reset while another
			// instance is logging in.
			hostInfo._strSessionKey = null;
		}
		super.logout();
	}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
}
