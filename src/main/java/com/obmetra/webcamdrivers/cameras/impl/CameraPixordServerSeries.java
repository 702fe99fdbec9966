/*
 * Builds HTTP request URLs for a networked camera server by formatting the camera instance into
 * path templates and prefixing m_strUrlRoot. The still-image and MJPEG methods only return URLs
 * for the inherited streaming code to fetch. The preset, pan, tilt and zoom methods send their
 * request straight away through WebCamUtils with the stored credentials and a 15000 ms timeout,
 * and report success when the response text is non-null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPixordServerSeries extends CameraStubMjpeg {
	public static final String CAMERA_4000 = "Pixord 4000 Server Series";
	public static final String CAMERA_SPECO_DVR16P = "Speco Tech DVR-16IP";
	static final int CAPABILITIES = 287;

	/**
	 * %1$s is replaced by getCamInstance(), and the formatted path is appended to m_strUrlRoot.
	 */
	static final String URL_PATH_IMAGE_HIGH = "/images%1$sfull";
	static final String URL_PATH_IMAGE = "/images%1$ssif";
	static final String URL_PATH_MJPEG = "/getimage?camera=%1$s&fmt=full";

	boolean m_bUseMjpeg = true;

	public CameraPixordServerSeries(CameraProviderInterface cameraProvider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl;

		// Only width decides the image size; height and visibility are ignored. For example, width
		// 480 gives m_strUrlRoot + "/images<instance>sif".
		if (iScreenWidth >= 640)
			strUrl = String.format(URL_PATH_IMAGE_HIGH, getCamInstance());
		else
			strUrl = String.format(URL_PATH_IMAGE, getCamInstance());
		strUrl = m_strUrlRoot + strUrl;

		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl;
		strUrl = String.format(URL_PATH_MJPEG, getCamInstance());
		strUrl = m_strUrlRoot + strUrl;
		return strUrl;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = String.format("/ptzpreset?camid=%1$s&gotopreset=0", getCamInstance());
		strUrl = m_strUrlRoot + strUrl;
		String xml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
		return (xml != null);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number is concatenated into the template before formatting, so only %1$s is
		// substituted; preset 3 yields gotopreset=3.
		String strUrl = String.format("/ptzpreset?camid=%1$s&gotopreset="+iPreset, getCamInstance());
		strUrl = m_strUrlRoot + strUrl;
		String xml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
		return (xml != null);
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bSuccess = false;
		String strUrl = null;
		// Left and Right share the rpan path, and Up and Down share the rtilt path; the sign of
		// the speed chosen below sets the direction. Any other PanDirection leaves strUrl null, so
		// no request is sent and false is returned.
		switch(dir)
		{
			case Left:strUrl = m_strUrlRoot+"/control?camid=%1$s&rpan=%2$s";break;
			case Right:strUrl = m_strUrlRoot+"/control?camid=%1$s&rpan=%2$s";break;
			case Up:strUrl = m_strUrlRoot+"/control?camid=%1$s&rtilt=%2$s";break;
			case Down:strUrl = m_strUrlRoot+"/control?camid=%1$s&rtilt=%2$s";break;
		}

		if (strUrl != null) {
			int iSpeed = 0;
			switch(dir)
			{
				case Left:iSpeed = -7;break;
				case Right:iSpeed = 7;break;
				case Up:iSpeed = 7;break;
				case Down:iSpeed = -7;break;
			}

			// For example, Left on instance 1 gives m_strUrlRoot + "/control?camid=1&rpan=-7".
			strUrl = String.format(strUrl, getCamInstance(), iSpeed);
			String xml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
			bSuccess = (xml != null);
		}

		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess = false;
		String strUrl = null;
		// IN and OUT share the rzoom path, with speeds +7 and -7 respectively; any other value
		// returns false without a request.
		switch(dir)
		{
			case IN:strUrl = m_strUrlRoot+"/control?camid=%1$s&rzoom=%2$s";break;
			case OUT:strUrl = m_strUrlRoot+"/control?camid=%1$s&rzoom=%2$s";break;
		}

		if (strUrl != null) {
			int iSpeed = 0;
			switch(dir)
			{
				case IN:iSpeed = 7;break;
				case OUT:iSpeed = -7;break;
			}

			strUrl = String.format(strUrl, getCamInstance(), iSpeed);
			String xml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
			bSuccess = (xml != null);
		}

		return bSuccess;
	}


	/**
	 * Forwards the category and model along with CAPABILITIES to the provider stub.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategorySelect, String strModel) {
			super(strCategorySelect, strModel, CAPABILITIES);
		}
	}

}
