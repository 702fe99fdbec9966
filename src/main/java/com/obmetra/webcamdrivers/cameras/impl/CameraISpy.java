/*
 * Builds image and MJPEG URLs for an iSpy server by turning the one-based camera instance into the
 * zero-based id the server paths take. Snapshots use the c parameter and streams the camid
 * parameter, both appended straight to the configured root.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraISpy extends CameraStubMjpeg {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public static final String CAMERA_ISPY_SERVER = "iSpy Server";

	static final String URL_PATH_IMAGE = "/?c=%1$d";
	static final String URL_PATH_MJPEG = "/?camid=%1$d";

	public CameraISpy(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	static final int CAPABILITIES = 17;

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// A missing or unparseable instance falls back to 1, which becomes id 0; e.g. instance "3"
		// yields /?c=2.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		String output = m_strUrlRoot + String.format(URL_PATH_IMAGE, iCamInstance);
		return output;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		String output = m_strUrlRoot + String.format(URL_PATH_MJPEG, iCamInstance);
		return output;
	}

}// CameraISpy
