/*
 * Gives a Milesight SpeedDome a still-image URL by first asking the camera which port to use.
 * getJpegUrl calls getOnvifPort, which POSTs an ExtraCfg get request carrying the username and the
 * MD5 hex of the password. It reads the iCenterPort value from the reply and caches it in
 * _iOnvifPort. If no port can be read, the cache stays negative, the lookup repeats on the next
 * call, and getJpegUrl returns null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraMilesightSpeedDome extends CameraStubMjpeg {

	static final String TAG = CameraMilesightSpeedDome.class.getSimpleName();
	
	static final String URL_PATH_JPEG = "_.-*QyVbMXfhY4FCQ+fio4Az0SIRwx ";
	static final int CAPABILITIES = 1;
	
	public final static String CAMERA_MILESIGHT_SPEEDDOME = "Milesight SpeedDome";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
	}
	
	public CameraMilesightSpeedDome(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}


	/**
	 * -1 means the port is not yet known; any value of 0 or more stops further lookups.
	 */
	int _iOnvifPort = -1;
	int getOnvifPort() {
		if (_iOnvifPort < 0) {
			String strPasswordEncoded = EncodingUtils.md5EncodeHex(getPassword());
			//login details sent as query params
			String strUrl = m_strUrlRoot+String.format("/AipstarWebService?824ec5=%1$s&5aa765=%2$s&date=%3$d",
					getUsername(), strPasswordEncoded, System.currentTimeMillis());
			String strPost = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope><Header><cmd>ExtraCfg</cmd><cmd_type>get</cmd_type><err_flag>0</err_flag></Header></Envelope>";
			// No credentials go to the loader, because the login is already in the query
			// parameters.
			String strResponse = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
			//port is taken from the iCenterPort element of the response
			String strOnvifPort = StringUtils.getValueBetween(strResponse, "iCenterPort>", "<");
			_iOnvifPort = StringUtils.toint(strOnvifPort, -1);
		}
		return _iOnvifPort;
	}
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strJpegUrl = null;
		int iOnvifPort = getOnvifPort();
		
		if (iOnvifPort < 0) {
			//port unknown, no jpeg url
		}
		else {
			// URL_PATH_JPEG is stored encoded and must pass through decodeVar before use.
			// changePort then moves the URL to the port read from the camera.
			String strUrl = m_strUrlRoot+EncodingUtils.decodeVar(URL_PATH_JPEG);
			strJpegUrl = WebCamUtils.changePort(strUrl, iOnvifPort);
		}
		
		return strJpegUrl;
	}
}
