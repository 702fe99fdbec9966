/*
 * Serves still images only, choosing between two cgi paths by the _bUseGetStillImage flag and a
 * size from the screen width.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Canon VB WebView public cameras (and NuSpectra shared cams): still images through /-wvhttp-01-/GetOneShot,
 * or GetStillImage for the servers that only offer that.
 */
public class CameraCanonSharedCam extends CameraStubMjpeg
{
	static final int CAPABILITIES = 129;

	static final String URL_PATH_ONESHOT = "/-wvhttp-01-/GetOneShot?image_size=%1$s";
	static final String URL_PATH_STILLIMAGE = "/-wvhttp-01-/GetStillImage?image_size=%1$s";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	boolean _bUseGetStillImage;

	public CameraCanonSharedCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Switches all later URLs to the GetStillImage path and returns this, so the call can be
	 * chained on a new instance.
	 */
	public CameraCanonSharedCam useGetStillImage()
	{
		_bUseGetStillImage = true;
		return this;
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Only two sizes exist: a width of 640 or more gets 640x480, anything smaller, e.g. 480,
		// gets 320x240; the height is not used.
		String strSize = iScreenWidth >= 640 ? "640x480" : "320x240";
		return m_strUrlRoot + String.format(_bUseGetStillImage ? URL_PATH_STILLIMAGE : URL_PATH_ONESHOT, strSize);
	}
}
