/*
 * Drives a phone camera app that serves MJPEG, adding torch control on top of the shared MJPEG
 * stub. Its only top-level extra button is the light-options entry, which expands into the common
 * light buttons. Pressing light on or off sends an authenticated HTTP request to the camera's
 * parameters path with a torch flag. The stream URL is the camera root plus the live path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraIpCameraForIos extends CameraStubMjpeg
{
	public static final String CAMERA_IPCAMERA_FOR_IOS = "iPCamera for iOS";

	static final String URL_PATH_MJPEG = "/live";

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS };

	static final int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraIpCameraForIos(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		// The index is looked up in a one-entry list, so only index zero names a button here.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] output = null;

		// Only the light-options label expands into a sub-list; any other label yields null.
		if( ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel) == true )
		{
			output = ExtraButtons.g_extraLabelsLight;
		}
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;

		String strUrl = null;
		switch (extra)
		{
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/parameters?torch=1";
				break;
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/parameters?torch=0";
				break;
			default:
				break;
		}
		// Keys other than light on or off leave the URL null, so nothing is sent and false is
		// returned.
		if( strUrl != null )
		{
			int iTimeoutMs = 15000;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeoutMs);
			// Success means only that some text came back; the response content is not inspected.
			if( strHtml != null )
			{
				output = true;
			}
			else
			{
				output = false;
			}
		}
		return output;
	}
}
