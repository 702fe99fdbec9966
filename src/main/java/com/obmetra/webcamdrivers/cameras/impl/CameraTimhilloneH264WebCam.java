/*
 * Fetches one JPEG snapshot per call over HTTP, keeps no connection between calls, and selects the
 * channel by putting the camera instance into the query string.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTimhilloneH264WebCam extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public static final String CAMERA_TIMHILLONE_H264_WEBCAM = "Timhillone H264 WebCam";

	/**
	 * %1$s takes the instance string as given, so instance "2" yields "/video.jpg?ch=2" appended
	 * to the URL root.
	 */
	static final String URL_PATH_IMAGE = "/video.jpg?ch=%1$s";

	static final int CAPABILITIES = 17;

	public CameraTimhilloneH264WebCam(CameraProviderInterface cpi, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrlSmallImage = this.m_strUrlRoot + String.format(URL_PATH_IMAGE, this.getCamInstance());

		// Scale-down follows bIsVisible and is passed to the loader, which decodes the image at
		// that reduced size.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, this
				.getUsername(), this.getPassword(), iScaleDown);

		return output;
	}



}
