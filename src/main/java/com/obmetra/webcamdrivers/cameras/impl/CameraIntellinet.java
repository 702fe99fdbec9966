/*
 * Drives an Intellinet camera over HTTP. Still frames come from one fixed JPEG path, which is
 * handed to the MJPEG base class. Pan, tilt, preset and home commands are sent to ptz.cgi. Each
 * command starts from a URL template with positional placeholders, fills them with the URL-encoded
 * username and password, and sends it with the plain credentials as well. A command succeeds when
 * the loader returns non-null text. Pan presses are bracketed by downCmdStart and downCmdEnd,
 * while releases call upCmdStart and then send a stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIntellinet extends CameraStubMjpeg
{
	public static final String CAMERA_MAKE_MODEL = "Intellinet Camera";

	/**
	 * getJpegUrl ignores the screen size and visibility, so every frame comes from this one path
	 * under the root URL.
	 */
	static final String URL_PATH_IMAGE = "/jpg/image.jpg";

	static final int CAPABILITIES = 15;

	public CameraIntellinet(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	public boolean gotoHomePosition()
	{
		// Home is reached by recalling preset 0, which is the same request that gotoPreset(0)
		// sends.
		String strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&gotopresetno=0";
		// %1$s and %2$s are positional, so the encoded username fills id and the encoded password
		// fills passwd. The loader also gets both values in plain form.
		strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return str != null;
	}

	public boolean gotoPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&gotopresetno=" + iPreset;
		strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return str != null;
	}

	public boolean panKeyDown(PanDirection pan)
	{
		boolean bAlreadySentAck = false;
		// This stays null for any direction outside the four cases, so no request is sent and
		// false is returned.
		String strUrl = null;

		switch (pan)
		{
			case Left:
				strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=left";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=right";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=up";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=down";
				break;
		}
		if (strUrl != null)
		{
			// downCmdStart and downCmdEnd bracket only the request, and downCmdEnd is told whether
			// it got a response.
			downCmdStart();
			strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			bAlreadySentAck = str != null;
			downCmdEnd(bAlreadySentAck);
		}
		return bAlreadySentAck;
	}

	public boolean panKeyUp(PanDirection pan)
	{

		upCmdStart(200);

		// One stop command serves every direction, so the pan argument is not used.
		String strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=stop";
		strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return str != null;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strName)
		{
			super(strCategory, strName, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "In the camera settings, enable JPEG mode and image file name of \"image\".";
		}

	}

}
