/*
 * Fetches each frame from an Argus Surveillance DVR as a single JPEG snapshot, making a new
 * request on every getBitmap call. The snapshot path holds the camera instance. No connection is
 * kept between calls, so the class has nothing to release when focus is lost.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;


public class CameraArgusSurveillanceDvr extends CameraInterface.Stub
{
	public static class CameraProvider extends ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	final static public String CAMERA_ARGUS_DVR = "Argus Surveillance DVR";
	final static int CAPABILITIES = 17;

	final static String URL_PATH_JPEG = "/%1$s.jpg";
	final static String URL_PATH_MJPEG = "/?&AUDIO=YES&CHOPIMAGE=YES&STREAM=YES&WANTIMAGE=%1$s.JPG&SENDEMPTYIMAGES=NO";

	
 	public CameraArgusSurveillanceDvr(CameraProviderInterface cpi,
 			String strUrlRoot, String strUsername, String strPassword) 
 	{
		super(cpi, strUrlRoot, strUsername, strPassword);
    }
 	
 	/**
 	 * Always true; getBitmap itself changes only the scale-down factor with visibility.
 	 */
 	@Override public boolean isBackgroundForegroundBitmapMethodsDifferent() {
 		return true;
 	}
 	
 	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// A camera instance of 2 gives the path "/2.jpg".
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_JPEG, 
				getCamInstance());

		// Visibility picks the scale-down factor, which is passed to the loader.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
    	Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), 
    			iScaleDown);
    	
    	return output;
	}	

}
