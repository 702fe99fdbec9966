/*
 * Builds still-image URLs of the form /chNN.jpg on the configured root for an iTech Digital i2i
 * NVR channel, taken from the camera instance; only the JPEG URL is overridden here.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraITechDigitalI2i extends CameraStubMjpeg {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public static final String CAMERA_ITECH_DIGITAL_I2I = "iTech Digital i2i NVR";

	static final int CAPABILITIES = 17;
	static final String URL_PATH_IMAGE = "/ch%1$s.jpg";

	public CameraITechDigitalI2i(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strCamInstance = Integer.toString(iCamInstance);
		// Pads a single-digit zero-based index to two digits: instance 5 gives 4, then "04", so
		// /ch04.jpg; instance 12 gives 11 and /ch11.jpg unchanged.
		if (strCamInstance.length() == 1) {
			strCamInstance = "0" + strCamInstance;
		}
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strCamInstance);
		return strUrl;
	}

}// CameraITechDigitalI2i
