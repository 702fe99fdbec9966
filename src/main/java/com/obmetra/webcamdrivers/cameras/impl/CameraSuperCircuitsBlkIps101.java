/*
 * Drives one IP camera model over HTTP: it builds snapshot URLs and sends pan, tilt, zoom, focus,
 * iris and preset commands as GET requests under the camera's URL root. Each control method picks
 * a command URL, sends it through WebCamUtils.loadWebCamTextManual with the stored credentials and
 * a 15000 ms timeout, and reports success when any non-null response comes back. Key-down commands
 * are wrapped in downCmdStart/downCmdEnd from the parent class, and key-up commands call
 * upCmdStart(200) before sending a zero-speed stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSuperCircuitsBlkIps101 extends CameraStubMjpeg
{
	public static final String CAMERA_SC_BLK_IPS101 = "SuperCircuits BLK-IPS101";
	
	public static final String CAMERA_GANZ_GXI = "GANZ GXi Series";

	static final int CAPABILITIES = 269;

	/**
	 * Format template filled by getJpegUrl: %1$d takes the width and %2$d the height, and JPEG
	 * quality is fixed at 70.
	 */
	static final String URL_PATH_IMAGE = "/nvc-cgi/operator/snapshot.fcgi?channel=0&name=snapshot&resolution=CUSTOM&quality=70&width=%1$d&height=%2$d";
	
	/**
	 * getExtraButtonLabel maps button indexes to this array by position, so index 0 is FOCUS_DECR
	 * and index 3 is IRIS_INCR.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
			ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.IRIS_DECR,
			ExtraButtons.EXTRA_LABEL.IRIS_INCR,
			};

	/**
	 * Cameras of this STUB class contain the capabilities which are shared by all cameras
	 * that belong to this "category" or "class".
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		/**
		 * Every provider of this class passes the same CAPABILITIES value, whatever category and
		 * model it names.
		 */
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraSuperCircuitsBlkIps101(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	


	/**
	 * Only the width is checked and bIsVisible is ignored. For example, 800x600 becomes 640x480,
	 * 320x240 is kept as is, and 640x1000 passes through unchanged.
	 */
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		
		int iWidthActual = iScreenWidth;
		int iHeightActual = iScreenHeight;
		
		// widths above 640 are requested as 640x480
		if(iWidthActual > 640)
		{
			iWidthActual = 640;
			iHeightActual = 480;
		}
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iWidthActual, iHeightActual);

		return strUrl;
	}

	/**
	 * The response body is not parsed, so any non-null reply counts as reaching the preset.
	 */
	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&gotodevicepreset=" + iPreset;
		
		String strXmlResult = com.obmetra.webcamdrivers.WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return (strXmlResult != null);
	}


	/**
	 * Moves at speed 100 along one axis as "pan,tilt": x is negative for left and y is positive
	 * for up. A direction without a case leaves the URL null, so no request is sent, downCmdStart
	 * is skipped and false is returned.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bResult = false;


		String strUrl = null;
		
		switch(pan)
		{
		case Left:
			strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=-100,0";
			break;

		case Right:
			strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=100,0";
			break;

		case Up:
			strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,100";
			break;

		case Down:
			strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,-100";
			break;

			
		}

		if(strUrl != null)
		{
			downCmdStart();
			String strHtml = com.obmetra.webcamdrivers.WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = (strHtml != null);
			downCmdEnd(bResult);
		}
		
		return bResult;
	}

	/**
	 * Sends the same 0,0 stop whichever direction was released.
	 */
	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		upCmdStart(200);
		String strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,0";
		String strHtml = com.obmetra.webcamdrivers.WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	/**
	 * Zoom speed is +100 for IN and -100 for OUT, and an unmatched direction sends nothing and
	 * returns false.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean bResult = false;


		String strUrl = null;
		
		switch(dir)
		{
		case IN:
			strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=100";
			break;

		case OUT:
			strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=-100";
			break;
		}

		if(strUrl != null)
		{
			downCmdStart();
			String strHtml = com.obmetra.webcamdrivers.WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = (strHtml != null);
			downCmdEnd(bResult);
		}
		
		return bResult;
	}

	/**
	 * Stops zooming with speed 0 whichever direction was released.
	 */
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		upCmdStart(200);
		String strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=0";
		String strHtml = com.obmetra.webcamdrivers.WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return (strHtml != null);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	/**
	 * Focus buttons start a continuous move and then send a stop, while iris buttons send one step
	 * command and have no stop. Labels not in the switch send nothing and return false.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean bResult = false;
		
		String strUrlKeyDown = null;
		String strUrlKeyUp = null;

		switch(extra)
		{
		case FOCUS_DECR:
			strUrlKeyDown = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=100";
			strUrlKeyUp = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=0";
			break;

		case FOCUS_INCR:
			strUrlKeyDown = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=-100";
			strUrlKeyUp = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=0";
			break;

		case IRIS_DECR:
			strUrlKeyDown = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&stepmove=irisclose";
			break;

		case IRIS_INCR:
			strUrlKeyDown = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&stepmove=irisopen";
			break;

		default:
			break;
		}

		if(strUrlKeyDown != null)
		{
			downCmdStart();
			String strHtml = com.obmetra.webcamdrivers.WebCamUtils.loadWebCamTextManual(strUrlKeyDown, getUsername(), getPassword(), 15000);
			bResult = (strHtml != null);
			downCmdEnd(bResult);

			// focus moves continuously, so stop it right after the key down
			if(strUrlKeyUp != null)
			{
				upCmdStart(200);
				// The stop request's result is ignored, so bResult reflects only the move request.
				com.obmetra.webcamdrivers.WebCamUtils.loadWebCamTextManual(strUrlKeyUp, getUsername(), getPassword(), 15000);
			}
		}

		return bResult;
	}

}
