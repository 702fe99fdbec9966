/*
 * Loads one JPEG snapshot over HTTP for each call. It fetches the fixed path /IMAGE.JPG under the
 * camera's root URL and sends the stored username and password. The image is decoded with a
 * scale-down factor taken from the shared scale state, so a hidden view can get a smaller bitmap.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHawkingTechHnc300n320Series extends CameraInterface.Stub
{
	public static final String CAMERA_HNC300 = "Hawking Tech HNC300 Series";
	public static final String CAMERA_HNC320 = "Hawking Tech HNC320 Series";
	public static final String CAMERA_PLANET_ICA100C = "Planet ICA-100C";
	
	static final int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraHawkingTechHnc300n320Series(CameraProviderInterface caller, String strUrlRoot, String strUsername, String strPassword)
	{
		super(caller, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The path is upper case for these models.
	 */
	static final String URL_PATH_IMAGE = "/IMAGE.JPG";
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 	
	{
		Bitmap bmpNew = null;
		String strUrlSmallImage = new StringBuilder(String.valueOf(m_strUrlRoot)).append(URL_PATH_IMAGE).toString();
		// The scale factor depends on whether the camera is visible.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		// Returns whatever the manual loader yields. There is no retry here.
		bmpNew = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown); 

		return(bmpNew);
	}
}
