/*
 * Gives the MJPEG base class a snapshot URL for one channel of a multi-channel recorder, with the
 * channel taken from the camera instance and the credentials passed in the query string.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUnknownJa7216nc extends CameraStubMjpeg
{
	public static final String CAMERA_UNKNOWN_JA7216NC = "JA7216NC DVR";
	
	static final int CAPABILITIES = 17;
	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	static final String URL_PATH_JPEG = "/cgi-bin/snapshot.cgi?chn=%1$d&u=%2$s&p=%3$s";

	public CameraUnknownJa7216nc(CameraProviderInterface rProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(rProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// url: /cgi-bin/snapshot.cgi?chn=0&u=guest&p=guest
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_JPEG, iCamInstance, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		return strUrl;
	}
	
}
