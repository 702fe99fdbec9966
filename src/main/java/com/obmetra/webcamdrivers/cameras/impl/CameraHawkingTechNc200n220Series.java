/*
 * Loads one JPEG snapshot over HTTP for each call. It requests /image.jpg under the camera's root
 * URL with the stored credentials and decodes it with a scale-down factor from the shared scale
 * state. It holds no connection or state between calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHawkingTechNc200n220Series extends CameraInterface.Stub
{
	public static final String CAMERA_NC200 					= "Hawking Tech NC200 Series";
	public static final String CAMERA_NC220 					= "Hawking Tech NC220 Series";
	public static final String CAMERA_SPARKLAN_330 				= "SparkLan CAS-330";	
	
	static final int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES); 
		}
	}
	
	public CameraHawkingTechNc200n220Series(CameraProviderInterface caller, String strUrlRoot, String strUsername, String strPassword)
	{
		super(caller, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The path is lower case here. The HNC300/320 driver uses /IMAGE.JPG instead.
	 */
	static final String URL_PATH_IMAGE = "/image.jpg";
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 	
	{
		Bitmap bmpNew = null;
		String strUrlSmallImage = new StringBuilder(String.valueOf(m_strUrlRoot)).append(URL_PATH_IMAGE).toString();
		// When the view is hidden, the scale state can return a larger factor, which gives a
		// smaller decoded bitmap.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		bmpNew = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return(bmpNew);
	}
}
