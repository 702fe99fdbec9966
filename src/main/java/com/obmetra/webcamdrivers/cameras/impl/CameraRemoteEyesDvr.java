/*
 * Fetches single JPEG snapshots from a DVR, one numbered image path per camera. setCamInstance
 * converts the caller's camera instance once and stores it. getBitmap later formats that stored
 * value into the path, loads the image with the saved credentials, and scales it down by a factor
 * taken from the scale state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

@SuppressWarnings("unused")
public class CameraRemoteEyesDvr extends CameraInterface.Stub {
	public static final String CAMERA_REMOTE_EYES_DVR = "Remote Eyes DVR";

	static final int CAPABILITIES = 17; 
	static final String URL_PATH_IMAGE = "/image%1$s.jpg";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory,
				String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public String getComment() {
			return "Every Remote Eyes Server is pre-configured to be a WebCam Server. You need to enable this feature on the DVR.";
		}
	}

	public CameraRemoteEyesDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public void setCamInstance(String strCamInstance) {
		// The value goes through CameraUtils.decrementInteger before the base class stores it, so
		// getCamInstance later returns the converted value, not the caller's.
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		String strUrlSmallImage = m_strUrlRoot+String.format(URL_PATH_IMAGE, getCamInstance());
		
		// The factor is chosen by whether the view is visible, so the same camera may be loaded at
		// different scales.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown, null, null, null);
		
		return output;
	}
	
}
