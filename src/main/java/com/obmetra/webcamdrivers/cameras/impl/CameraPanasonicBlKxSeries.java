/*
 * Maps the screen width to one of two resolutions used by both the snapshot URL and the MJPEG URL.
 * Pan, tilt, zoom, home and preset moves are sent as Direction values to one control cgi through
 * sendControl, which succeeds on any non-null text reply. isGray is a static helper that samples a
 * grid of pixels to decide whether a frame is a single gray tone.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Panasonic BL/BB/KX network cameras: /SnapshotJPEG and /nphMotionJpeg, ptz through /nphControlCamera.
 */
public class CameraPanasonicBlKxSeries extends CameraStubMjpeg
{
	static final int CAPABILITIES = 271;

	static final String URL_PATH_IMAGE = "/SnapshotJPEG?Resolution=%1$s&Quality=Clarity";
	static final String URL_PATH_MJPEG = "/nphMotionJpeg?Resolution=%1$s&Quality=Clarity";
	static final String URL_PATH_CONTROL = "/nphControlCamera?Direction=";

	// most differing color component allowed in a gray frame
	static final int GRAY_TOLERANCE = 8;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraPanasonicBlKxSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Widths of 640 and up get 640x480 and smaller ones 320x240; the same choice feeds both URLs,
	 * and the height never matters.
	 */
	static String getResolution(int iScreenWidth)
	{
		return iScreenWidth >= 640 ? "640x480" : "320x240";
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getResolution(iScreenWidth));
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, getResolution(iScreenWidth));
	}

	// true for a frame of one gray tone, which the cameras send while their video is not ready
	public static boolean isGray(Bitmap bmp)
	{
		int iWidth = bmp.getWidth();
		int iHeight = bmp.getHeight();
		// The red value of the top-left pixel is the reference tone that every sample must stay
		// within GRAY_TOLERANCE of.
		int iFirst = Color.red(bmp.getPixel(0, 0));
		// The step is a sixteenth of each side, at least 1 for images narrower or shorter than 16
		// pixels, so a 640x480 frame steps by 40 and 30 and checks 16 by 16 = 256 pixels; the
		// first pixel that differs by more than 8 ends the scan.
		for (int y = 0; y < iHeight; y += Math.max(1, iHeight / 16))
		{
			for (int x = 0; x < iWidth; x += Math.max(1, iWidth / 16))
			{
				int c = bmp.getPixel(x, y);
				int r = Color.red(c);
				// A sample fails when its green or blue is more than 8 from its red, or its red is
				// more than 8 from the reference; e.g. red 120 against reference 100 returns
				// false.
				if (Math.abs(r - Color.green(c)) > GRAY_TOLERANCE || Math.abs(r - Color.blue(c)) > GRAY_TOLERANCE
						|| Math.abs(r - iFirst) > GRAY_TOLERANCE)
					return false;
			}
		}
		return true;
	}

	boolean sendControl(String strDirection)
	{
		String strUrl = m_strUrlRoot + URL_PATH_CONTROL + strDirection;
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		String strDirection = null;
		switch (pan)
		{
		case Left: strDirection = "PanLeft"; break;
		case Right: strDirection = "PanRight"; break;
		case Up: strDirection = "TiltUp"; break;
		case Down: strDirection = "TiltDown"; break;
		}
		// A direction outside the switch leaves strDirection null and returns false without a
		// request.
		return strDirection != null && sendControl(strDirection);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		return sendControl(dir == CameraInterface.ZOOM.IN ? "ZoomTele" : "ZoomWide");
	}

	@Override
	public boolean gotoHomePosition()
	{
		return sendControl("HomePosition");
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is passed unchanged in Data, counted from 1 as the caller gives it.
		return sendControl("Preset&PresetOperation=Move&Data=" + iPreset);
	}
}
