/*
 * Supplies the JPEG URL that the CameraStubMjpeg base class requests for one channel of a DVR
 * card. The channel is formatted as a padded number into a path template that is decoded once.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHupervision4000 extends CameraStubMjpeg
{
	public static final String	CAMERA_HUPERVISION_4000	= "Hupervision 4000 DVR PC Card";

	final static int CAPABILITIES = 17;
	
	/**
	 * The path template is stored encoded and decoded once when the class loads; its %1$s receives
	 * the padded channel string.
	 */
	final static String URL_PATH_IMAGE = EncodingUtils.decodeVar("_.-*LF/ew7YxJKCAcYDydCAAVWE2MeQQQZJjZI");

	public CameraHupervision4000(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	/*
	 * Camera instance as a 2 digit number, defaulting to 1.
	 */
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The instance is parsed with a default of 1 and written with at least two digits, so "3"
		// becomes "03" and "12" stays "12".
		String strCamInstance = StringUtils.toStringMinDecimalPlaces(
										StringUtils.toint(m_strCamInstance, 1), 2);
		String strJpegUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strCamInstance);
		
		return strJpegUrl;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strDefaultPort)
		{
			super(strCategory, strDefaultPort, CAPABILITIES);
		}
	}
}
