/*
 * Fetches one still image from a DVR channel over HTTP: it fills a CGI path with the channel and a
 * size, then loads the image with the stored credentials. setCamInstance adjusts the channel
 * number that getBitmap later reads back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraHr04Dvr extends CameraInterface.Stub {
	public static final String CAMERA_UNKNOWN_DVR = "HR04 DVR";
	public static final String CAMERA_EYEMAX_9000 = "EYEMAX 9000 Series";
	public static final String CAMERA_IMOTION_DVR = "imotion DVR";

	static final int CAPABILITIES = 17;
    
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider (String strCategory, String strModel) {
			super (strCategory, strModel, CAPABILITIES);
		}
	}

	static final String URL_PATH_IMAGE = "/jstream.cgi?chid=%1$s&size=%2$s&cnt=0";

	public CameraHr04Dvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		// The channel goes through CameraUtils.decrementInteger before it is stored, so the chid
		// parameter gets the adjusted value and not the one entered.
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Visible cameras request size 640 and others CIF. With a stored instance of 2 and
		// bIsVisible true, the path is /jstream.cgi?chid=2&size=640&cnt=0.
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), bIsVisible ? "640" : "CIF");
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bReturn = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return bReturn;
	}
}
