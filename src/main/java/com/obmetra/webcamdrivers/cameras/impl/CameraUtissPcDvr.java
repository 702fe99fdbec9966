/*
 * Drives a UTiSS PC DVR by supplying only the MJPEG stream address to its base class
 * CameraStubMjpeg; the nested provider registers the model with a fixed capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUtissPcDvr extends CameraStubMjpeg {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
	}
	

	public static final String CAMERA_UTISS_PC_DVR = "UTiSS PC DVR";

	
	
	final static int CAPABILITIES = 17;
	static final String URL_PATH_MJPEG = EncodingUtils.decodeVar("_.-*ZXpOEJdTsXJmopOzVVfmE5dDUaPyI=");

	
	
	public CameraUtissPcDvr(CameraProviderInterface ci, String strUrlRoot, String strUsername, String strPassword) {
		super(ci, strUrlRoot, strUsername, strPassword);
	}

	
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		// The pattern is decoded once when the class loads and is formatted with getCamInstance(),
		// so the path depends only on the camera instance; screen size and visibility play no
		// part.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
		
		return strUrl;
	}

}
