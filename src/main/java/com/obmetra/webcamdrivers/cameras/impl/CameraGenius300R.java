/*
 * Fetches each frame as a single image from a fixed CGI path under the URL root, scaled down by
 * the scale state's factor for the current visibility. A failed load's result is passed straight
 * back to the caller.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenius300R extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Genius 300R";
	static final int CAPABILITIES = 1;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final String URL_PATH_IMAGE = "/cgi-bin/getimage?java=0"; 


	public CameraGenius300R(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output;
		
		String strUrlSmallImage;
		strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		int iScaleDown;
		iScaleDown = getScaleState().getScaleDown(bIsVisible);
		// No login, channel selection or retry: each call is one independent request with the
		// stored credentials.
		output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		
		return output;
	}
}
