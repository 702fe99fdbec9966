/*
 * Drives a group of DVR models over HTTP CGI paths. getMjpegUrl builds a GetData.cgi stream
 * address. The preset, pan and zoom methods each send one SetPTZ.cgi request, filled with the
 * channel from getCamInstance() and sent with the stored credentials. Each command counts as a
 * success only when it gets a non-null text response, and the nested provider registers the models
 * with the CAPABILITIES value and a setup hint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraBvusaDvr extends CameraStubMjpeg {
	static final String TAG = CameraBvusaDvr.class.getSimpleName();

	public static final String CAMERA_BVUSA_204E = "BVUSA DVR-204E";
	public static final String CAMERA_ACTIVE_VISION_SX1200 = "Active Vision SX-1200";
	public static final String CAMERA_SVAT_CV501 = "SVAT CV501";
	public static final String CAMERA_WELLVISION_DVR608 = "Well Vision DVR608";
	public static final String CAMERA_DEFENDER_SN500 = "Defender SN500 DVR";
	public static final String CAMERA_YUDOR_NVR04ND = "Yudor NVR-04ND";
	public static final String CAMERA_HUNT_HDR_PRO = "HUNT HDR PRO DVR";
	public static final String CAMERA_ACTIVE_VISION_ACC_V11 = "Active Vision ACC-V11";

	static final int CAPABILITIES = 287;

	/**
	 * Filled by position: %1$s is the channel, %2$d and %3$d the width and height, so channel 2 at
	 * 640x480 gives /GetData.cgi?CH=2&Codec=jpeg&Size=640x480.
	 */
	static final String URL_PATH_MJPEG = "/GetData.cgi?CH=%1$s&Codec=jpeg&Size=%2$dx%3$d";



	public CameraBvusaDvr(CameraProviderInterface classInstance, String strUrlRoot,
			 String strUsername, String strPassword) {
		super(classInstance, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// larger sizes are capped at 800x600
		if (iScreenWidth > 800) {
			// Only the width is tested and both sides are replaced together, so 1280x720 becomes
			// 800x600 while 640x1000 passes through unchanged.
			iScreenWidth = 800;
			iScreenHeight = 600;
		}
		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), iScreenWidth, iScreenHeight);
		return strUrl;
	}

	@Override
	public boolean gotoHomePosition() {
		// Home is treated as preset 0: the number is appended after the formatted text, so the
		// request ends in POINTER=0, the same URL gotoPreset(0) builds.
		String strUrl = m_strUrlRoot + String.format("/SetPTZ.cgi?CH=%1$s&CMD=GOPRESET&POINTER=", getCamInstance()) + 0;
		// The timeout value 15000 is passed through as is, and only a null return counts as
		// failure.
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strResponse != null;
	}


	@Override
	public boolean gotoPreset(int iPreset) {
		// iPreset is appended unchecked, so any int, negative ones included, is sent to the DVR as
		// it is.
		String strUrl = m_strUrlRoot + String.format("/SetPTZ.cgi?CH=%1$s&CMD=GOPRESET&POINTER=", getCamInstance()) + iPreset;
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strResponse != null;
	}


	@Override
	public boolean panKeyDown(PanDirection dir) {
		String strUrl = null;
		// The templates leave %1$s unfilled here and are formatted once after the switch, so the
		// channel substitution happens in a single place.
		switch (dir) {
		case Left:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=LEFT";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=RIGHT";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=UP";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=DOWN";
			break;
		// Any other direction leaves strUrl null, so no request is sent and false is returned.
		default:
			break;
		}
		boolean output = false;
		if (strUrl != null) {
			strUrl = String.format(strUrl, getCamInstance());
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strResponse != null;
		}
		return output;
	}


	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl = null;
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=ZOOMIN";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=ZOOMOUT";
			break;
		// Any other zoom value also sends nothing and yields false, as in panKeyDown.
		default:
			break;
		}
		boolean output = false;
		if (strUrl != null) {
			strUrl = String.format(strUrl, getCamInstance());
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strResponse != null;
		}
		return output;
	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			// Every model registered through this provider shares the same CAPABILITIES value.
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "You must enable the Mobile Viewer (iPhone setting) in DVR settings and might need admin account.";
		}
	}
}
