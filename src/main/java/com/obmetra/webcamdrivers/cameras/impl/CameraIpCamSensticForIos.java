/*
 * Gives the MJPEG base class only a stream path for the Senstic iOS app, and sets this instance to
 * use HTTP version 1.1.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIpCamSensticForIos extends CameraStubMjpeg
{
	public static final String CAMERA_SENSTIC_IOS_IPCAM = "Senstic IP Cam for iOS";

	static final String URL_PATH_MJPEG = "/videoView";

	static final int CAPABILITIES = 4097;

	public CameraIpCamSensticForIos(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
		// This is set once at construction, after the base constructor has run, so this instance's
		// requests use version 1.1.
		setHttpVersion("1.1");
	}

	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strName)
		{
			super(strCategory, strName, CAPABILITIES);
		}
	}

}
