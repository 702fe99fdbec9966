/*
 * Adds a fixed snapshot path and a digital-output switch on top of the parent camera driver. Other
 * behaviour comes from the parent, and the relay request authenticates with the stored username
 * and password.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVisualintHD extends CameraCellinxNVSIPCamera {
	static final String TAG = CameraVisualintHD.class.getSimpleName();
	
	public static final String CAMERA_VISUALINT_HD = "Visualint HD";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	final static int CAPABILITIES = 783;

	final static String URL_PATH_IMAGE = "/uapi-cgi/snapshot.fcgi";
	
	public CameraVisualintHD(CameraProviderInterface provider, String serverName, String strUsername, String strPassword) {
		super(provider, serverName, strUsername, strPassword);
		
	}

	
	@Override
	public String getJpegUrl(int screenWidth, int screenHeight, boolean isVisible) {
		// Screen size and visibility are ignored, so every call returns the same snapshot URL.
		String url = m_strUrlRoot + URL_PATH_IMAGE;
		return url;
	}
	
	
	@Override
	public boolean setRelay(int relayId, boolean bOnOff) {
		// relayId is ignored, so channel Ch0 is always written, "on" or "off"; any non-null body
		// counts as success.
		String url = m_strUrlRoot + "/uapi-cgi/param.cgi?action=update&group=DIDO.Do.Ch0&trig=" + (bOnOff ? "on" : "off");
		String responseBody = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return responseBody != null;
	}

}
