/*
 * Fetches single JPEG frames from a DVR over HTTP. It builds a CGI URL from the root URL, the
 * URL-encoded credentials and a zero-based camera index, then hands it to the shared bitmap loader
 * with a scale-down factor taken from the scale state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;

public class CameraDigitalEyeDvr extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public final static String CAMERA_DIGITALEYE_DVR = "WebDataTech DigitalEye DVR";
	static final int CAPABILITIES = 17;
	static final String URL_PATH_IMAGE = "/cgi-bin/mjpg.cgi?name=%1$s&password=%2$s&cam=%3$d&fun=jpg";

	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	public CameraDigitalEyeDvr(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The camera-instance setting counts from 1 while the URL's cam parameter counts from 0,
		// so a setting of "3" requests cam=2.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strUrl = m_strUrlRoot
				+ String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iCamInstance);
		// The factor varies with whether the view is visible, and it is passed straight to the
		// loader.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown);
	}

}
