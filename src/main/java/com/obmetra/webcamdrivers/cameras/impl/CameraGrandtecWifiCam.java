/*
 * Supplies one fixed JPEG snapshot URL and one fixed MJPEG URL under the root; both overrides
 * ignore screen size, visibility and Ch.#.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Grandtec Wifi Cam and the cameras of the same board (Internet EYE, BlueJay, ...):
 * /Jpeg/CamImg.jpg snapshots, /GetData.cgi mjpeg while visible.
 */
public class CameraGrandtecWifiCam extends CameraStubMjpeg
{
	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=0";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraGrandtecWifiCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The same snapshot path is used for every call, so every Ch.# value shows the same image.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Status=0 is part of the fixed stream path; nothing in the URL changes between calls.
		return m_strUrlRoot + URL_PATH_MJPEG;
	}
}
