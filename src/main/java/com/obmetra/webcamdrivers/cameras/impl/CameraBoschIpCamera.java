/*
 * Fetches single JPEG snapshots. getBitmap first resolves the root that the configured URL
 * redirects to and caches it in _strRealUrlRoot, then loads the snapshot from there, scaled down
 * according to the scale state and visibility. Providers that report isDvr add the input number
 * from Ch.# as a query parameter.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Bosch IP cameras and encoders: /snap.jpg at the url the root redirects to; encoders (Dvr provider) pick the input with JpegCam = Ch.#.
 */
public class CameraBoschIpCamera extends CameraInterface.Stub
{
	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/snap.jpg";
	static final String URL_PARAM_CAM = "?JpegCam=%1$d";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		public CameraProvider(String strCategory, String strModel, int iCapabilities)
		{
			super(strCategory, strModel, iCapabilities);
		}
	}

	// encoders with several inputs
	public static class CameraProviderDvr extends CameraProvider
	{
		public CameraProviderDvr(String strCategory, String strModel)
		{
			// Adds HAS_MULTIPLE_CAMS to the base bits by bitwise OR, so the single-camera
			// capabilities stay set.
			super(strCategory, strModel, CAPABILITIES | CameraCapability.HAS_MULTIPLE_CAMS);
		}

		@Override
		public boolean isDvr()
		{
			return true;
		}
	}

	// url root after following an HTTP 302 redirect, resolved on first image load
	String _strRealUrlRoot;

	public CameraBoschIpCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The redirect lookup runs only while the field is null; once it succeeds, later calls
		// skip it.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		// A failed lookup leaves the field null, so this call returns null with no image request
		// and the next call tries again.
		if (_strRealUrlRoot == null)
			return null;
		String strUrl = _strRealUrlRoot + URL_PATH_IMAGE;
		// Only DVR providers get the parameter, e.g. Ch.# 3 gives /snap.jpg?JpegCam=3; a null
		// provider counts as not DVR.
		if (getProvider() != null && getProvider().isDvr())
			strUrl += String.format(URL_PARAM_CAM, StringUtils.toint(m_strCamInstance, 1));
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), getScaleState().getScaleDown(bIsVisible));
	}
}
