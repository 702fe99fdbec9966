/*
 * Gives the fixed JPEG path /ipcam/jpeg under the camera root to CameraStubMjpeg through the
 * getJpegUrl override, ignoring the screen size and visibility arguments.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGadspotGs9404 extends CameraStubMjpeg
{
	public static final String		CAMERA_GADSPOT_GS9404	= "Gadspot GS9404";
	public static final String		CAMERA_FUHO_VIT_UA626	= "FUHO VIT-UA626";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final int				CAPABILITIES	= 1;
	static final String				URL_PATH_IMAGE	= "/ipcam/jpeg";
	
	public CameraGadspotGs9404(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		// Sets the starting scale-down values when the camera object is built, before any image is
		// requested.
		getScaleState().setInitialScaleDown(2, 4);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}
}
