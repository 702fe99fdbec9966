package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAonWbc9001 extends CameraStubMjpeg
	{	
	public CameraAonWbc9001(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword)
		{
		super(camProvider, strUrlRoot, strUsername, strPassword);
		}
	
	final static String URL_PATH_IMAGE = "/images/image.jpg";
	
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
		{
		// Screen size and visibility are ignored, so every call returns the same fixed path
		// appended to the root URL.
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
		}

	// constants
	public static final String CAMERA_AON_WBC9001 = "AON WBC-9001";
	
	static final int CAPABILITIES = 1;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
		{
		public CameraProvider(String category, String cameramodel) { super(category, cameramodel, CAPABILITIES); }
		}
	}
