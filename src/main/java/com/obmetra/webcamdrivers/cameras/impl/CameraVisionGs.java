/*
 * Fetches one still image per call from a VisionGS server. The request path is built from this
 * camera's instance value, and the image is decoded at the current scale-down.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVisionGs extends CameraInterface.Stub
{
	public static final String CAMERA_VISIONGS = "VisionGS Server";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) 
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 17;
	
	/**
	 * %1$s takes the camera instance, so instance "2" gives the path "/video/pull-2".
	 */
	static final String URL_PATH_IMAGE = "/video/pull-%1$s";
		
	
	public CameraVisionGs(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Locking on the class object serializes fetches across every instance of this driver, so
		// at most one image request runs at a time.
		synchronized(CameraVisionGs.class)
		{
			Bitmap output = null;
		
			String strUrlSmallImage = null;
		
			strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
			// The scale-down factor, which depends on visibility, is passed to the bitmap loader.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
			output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage,
												getUsername(), getPassword(),
												iScaleDown);

			return output;
		}
	}
}
