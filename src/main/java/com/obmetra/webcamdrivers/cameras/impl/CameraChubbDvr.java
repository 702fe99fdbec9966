/*
 * Drives a DVR-style camera through plain HTTP requests against m_strUrlRoot. Each getBitmap call
 * fetches one still image sized to the screen. Presets and pan moves are single GET requests, and
 * success is judged only by getting a non-null text reply. CameraProvider registers the type with
 * the shared CAPABILITIES value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraChubbDvr extends CameraInterface.Stub
{
	static final int CAPABILITIES = 29;
	/**
	 * Format arguments in order are camera instance, width, height, URL-encoded username and
	 * URL-encoded password; for example, a 640x480 screen puts width=640&height=480 into the
	 * query.
	 */
	static final String URL_PATH_IMAGE = "/dsr-cgi/getdsrimage.cgi?camera=%1$s&width=%2$d&height=%3$d&username=%4$s&password=%5$s&adfa=1";
	public static final String CAMERA_CHUBB_DVR = "Chubb DVR";
	public static final String CAMERA_UNIVISION_PICO2000 = "UniVision PICO2000";

	public CameraChubbDvr(CameraProviderInterface providerFactory, String strUrlRoot, String strUsername, String strPassword)
	{
		super(providerFactory, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrlSmallImage = m_strUrlRoot;		
		strUrlSmallImage += String.format(URL_PATH_IMAGE, getCamInstance(), iScreenWidth, iScreenHeight, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		// The scale-down factor depends on visibility and lets the loader decode a smaller bitmap;
		// the plain credentials are passed to the loader as well as the encoded ones already in
		// the query.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return output;
	}

	@Override
	public boolean gotoPreset(int iPresetNum)
	{
		boolean output = false;
		String strBuffer = m_strUrlRoot + "/null.html?dir=goto&size=" + iPresetNum;
		strBuffer = WebCamUtils.loadWebCamTextManual(strBuffer, getUsername(), getPassword(), 15000);
		// A null reply from the loader counts as failure; any returned text, even an empty one,
		// counts as success.
		if (strBuffer != null)
			output = true;
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection panDir)
	{
		boolean output = false;
		String url = null;
		switch (panDir)
		{
			case Left:
				url = m_strUrlRoot + "/none?dir=left&size=50";
				break;
			case Right:
				url = m_strUrlRoot + "/none?dir=right&size=50";
				break;
			case Up:
				url = m_strUrlRoot + "/none?dir=up&size=50";
				break;
			case Down:
				url = m_strUrlRoot + "/none?dir=down&size=50";
				break;
		}
		// A direction outside the four handled cases leaves url null, so no request is sent and
		// false is returned.
		if (url != null)
		{
			String strBuffer = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			if (strBuffer != null)
				output = true;
		}
		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String type, String model)
		{
			super(type, model, CAPABILITIES);
		}
	}
}
