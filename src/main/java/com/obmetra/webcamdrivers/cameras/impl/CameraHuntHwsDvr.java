/*
 * Fetches one still JPEG from a DVR channel over HTTP and returns it as a bitmap scaled down
 * according to visibility. The camera instance is run through CameraUtils.decrementInteger when it
 * is set, and getBitmap reads it back for the CH query parameter. The nested provider only passes
 * the category, default port and capability flags to its base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraHuntHwsDvr extends CameraInterface.Stub
{
	public static final String	CAMERA_MAKE_MODEL	= "Hunt HWS-04HD";

	final static int 			CAPABILITIES = 17;

	final static String URL_PATH_IMAGE = "/GetImage.cgi?CH=%1$s";

	public CameraHuntHwsDvr(CameraProviderInterface cameraProvider, String strUrlRoot,
			String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	public void setCamInstance(String strCamInstance)
	{
		// The converted value is what gets stored, so getBitmap's CH parameter receives
		// decrementInteger's result, not the caller's raw string.
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;

		String strUrlSmallImage = m_strUrlRoot;
		strUrlSmallImage += String.format(URL_PATH_IMAGE, getCamInstance());

		// The scale-down factor depends on bIsVisible, and a null result from the loader is
		// returned as is.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);

		return bitmap;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strDefaultPort)
		{
			super(strCategory, strDefaultPort, CAPABILITIES);
		}
	}
}
