/*
 * Downloads one JPEG snapshot per call, using the same URL whether or not the view is visible;
 * only the scale-down factor from getScaleState depends on visibility, and no connection is kept
 * between calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Elmo PTC-400 Series, still image only.
 */
public class CameraElmoPtc400Series extends CameraInterface.Stub {
	static final public String CAMERA_MAKE_MODEL = "Elmo PTC-400 Series";

	static final String URL_PATH_IMAGE = "/capture_normal.jpg";

	static final int CAPABILITIES = 1;

	public CameraElmoPtc400Series(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Passes the result of loadWebCamBitmapManual straight to the caller, without a retry or a
	 * fallback.
	 */
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap ret = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return ret;
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

}
