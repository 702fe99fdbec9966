/*
 * Adds pan, tilt, home and an IR request to the Grandtec WifiCam driver it extends. It serves
 * several camera models that accept the same Pantiltctrl.cgi commands, and image fetching is
 * inherited unchanged. Each command is one HTTP request carrying the username and password.
 * Success means the loader returned non-null text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraInternetEyeIpCamera extends CameraGrandtecWifiCam
{
	public static final String CAMERA_INTERNET_EYE_MPEG4_CAMERA = "Internet EYE MPEG4 Camera";
	public static final String CAMERA_BLUEJAY_BCN501 = "BlueJay BCN-501";
	public static final String CAMERA_LASER_IPC360W = "Laser NT-IPC360w";
	public static final String CAMERA_M6830M = "M6830M";

	static final int CAPABILITIES = 523;

	public CameraInternetEyeIpCamera(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/Pantiltctrl.cgi?Home=1";
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return str != null;
	}

	public boolean panKeyDown(PanDirection pan)
	{
		boolean bAlreadySentAck = false;
		String strUrl = null;

		switch (pan)
		{
			case Left:
				// Left and up send value 2, while right and down send value 1, as Pan or Tilt
				// respectively.
				strUrl = m_strUrlRoot + "/Pantiltctrl.cgi?Pan=2";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/Pantiltctrl.cgi?Pan=1";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/Pantiltctrl.cgi?Tilt=2";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/Pantiltctrl.cgi?Tilt=1";
				break;
		}
		if (strUrl != null)
		{
			// panKeyUp is not overridden here, so key releases are handled by the parent class.
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			bAlreadySentAck = str != null;
		}
		return bAlreadySentAck;
	}

	public boolean setRelay(int iRelay, boolean value)
	{
		// The same IR=3 request is sent whatever relay number or value is passed.
		String strUrl = m_strUrlRoot + "/Pantiltctrl.cgi?IR=3";
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return str != null;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strName)
		{
			super(strCategory, strName, CAPABILITIES);
		}
	}

}
