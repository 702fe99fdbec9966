/*
 * Fetches one JPEG per call from a fixed path on the host, keeping no connection or other state
 * between calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTinyCam extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strCategory;
		String _strModel;

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public static final String CAMERA_TINYCAM = "TinyCAM for PDA";

	static final String URL_PATH_IMAGE = "/cam_1.jpg";

	static final int CAPABILITIES = 1;

	public CameraTinyCam(CameraProviderInterface cpi, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);

	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		// The path is the same on every call, and the camera instance is not used in it.
		String strUrl = this.m_strUrlRoot + URL_PATH_IMAGE;

		// Scale-down is read per call, so a change in visibility applies to the next fetch.
		int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, this
				.getUsername(), this.getPassword(), iScaleDown);

		return output;
	}

}
