/*
 * Builds still and motion-JPEG URLs for a webcam that names its streams by camera instance. It
 * supplies these URLs to the CameraStubMjpeg base it extends.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraZoneTriggerWebcam extends CameraStubMjpeg
{
    public static final String CAMERA_ZONE_TRIGGER_WEBCAM = "Webcam Zone Trigger";
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
    }

    public CameraZoneTriggerWebcam(
    		CameraProviderInterface provider,
    		String urlRoot, String strUsername, String strPassword)
    {
		super(provider, urlRoot, strUsername, strPassword);
	}

    static final int CAPABILITIES = 17;

    static final String URL_PATH_IMAGE = "/cam%1$s.jpg";
	/**
	 * The size and visibility arguments are unused. The instance goes straight into the file name,
	 * so instance 2 gives "/cam2.jpg".
	 */
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		return strUrl;
	}
	
	static final String URL_PATH_MJPEG = "/cam%1$s.mjpg";
	/**
	 * Follows the same pattern as getJpegUrl, so instance 2 gives "/cam2.mjpg".
	 */
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
        String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
		return strUrl;
	}
}
