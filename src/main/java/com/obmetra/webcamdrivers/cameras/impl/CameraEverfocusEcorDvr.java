/*
 * Fetches one JPEG snapshot per call from a DVR, using a URL root that RedirectUtils resolves on
 * first use and that is then cached in _strRealUrlRoot. getBitmap builds the image path from the
 * camera instance and loads it with the scale-down factor from the scale state. The nested
 * CameraProvider registers the model with a fixed capabilities value and a setup note.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraEverfocusEcorDvr extends CameraInterface.Stub {
	public static final String CAMERA_EVERFOCUS_EPARA = "Everfocus EPARA";
	public static final String CAMERA_EVERFOCUS_ECOR = "Everfocus ECOR";
	static final String URL_PATH_IMAGE = "/m/camera%1$s.jpg";
	static final int CAPABILITIES = 17;

	String _strRealUrlRoot;

	public CameraEverfocusEcorDvr(CameraProviderInterface provider,
			String strUrlRoot, final String strUsername,
			final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight,
			final boolean bIsVisible) {
		Bitmap output = null;

		// The root is cached, so the lookup runs once per instance; while it returns null, each
		// call retries it and returns null without loading an image.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			
		if (_strRealUrlRoot != null) {
			// With camera instance "2", for example, the path "/m/camera2.jpg" is appended to the
			// resolved root.
			String strUrlSmallImage = _strRealUrlRoot
					+ String.format(URL_PATH_IMAGE, getCamInstance());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage,
					getUsername(), getPassword(), iScaleDown);
		}

		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "Must enable MJPEG for Mobile Viewing in DVR settings. For ECOR264 and EPARA264 models.";
		}

	}
}
