/*
 * Controls a pan/tilt/zoom network camera over HTTP by appending fixed paths and ptzCtl query
 * strings to the root URL, then fetching them with the stored credentials. Snapshots come from a
 * single JPEG path, scaled down according to the scale state. Pan and zoom key-downs send a
 * direction or zoom command, and their key-ups both send the same stop command. Every command
 * counts as successful only when the text request returns a non-null response, and the response
 * body is never inspected.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAvsSysMpix2 extends CameraInterface.Stub
{
public static final String CAMERA_AVS_MPIX2 = "AVS Systems MPix 2.0";
public static final String CAMERA_CNB_NETWORK_CAMERA = "CNB Network Camera";

	/**
	 * Passed unchanged to every CameraProvider through its superclass constructor.
	 */
	final static int CAPABILITIES = 271;
	final static String URL_PATH_IMAGE = "/jpg/image.jpg";		
	/**
	 * These six labels are passed, together with the caller's index, to
	 * ExtraButtons.getExtraButtonLabel, and each one has a matching case in extraButtonKeyDown.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = { 	ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_IRIS, ExtraButtons.EXTRA_LABEL.IRIS_INCR };


	/**
	 * Registers the category, the model and the shared CAPABILITIES value; getComment returns a
	 * fixed setup hint.
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment() {
			return "In the camera settings, enable Dual-Codec and MJPEG.";
		}
	}

	public CameraAvsSysMpix2(CameraProviderInterface cameraClass, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraClass, strUrlRoot, strUsername, strPassword);
	}
	
public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
{
	final String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
	// The scale-down factor depends on whether the view is visible, and it is handed to the loader
	// rather than applied to the bitmap here.
	final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	final Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);			
	return bitmap;
}

public boolean gotoHomePosition()
{
	final String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=44&id=1";
	final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	return strHtml != null;
}

public boolean gotoPreset(int iPreset)
{
	// iPreset is appended as the pr value without any range check, so 3 produces a URL ending in
	// ...&pr=3.
	final String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=43&id=1&pr=" + iPreset;
	final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	return strHtml != null;
}

public boolean panKeyDown(PanDirection pan) 
{
	boolean bSuccess = false;
	String strUrl = null;
	switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=69&id=1";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=71&id=1";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=65&id=1";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=67&id=1";
			break;
	}
	
	// Any direction without a case leaves strUrl null, so no request is made, downCmdStart and
	// downCmdEnd are skipped, and false is returned.
	if (strUrl!=null)
	{
		// downCmdStart runs before the request and downCmdEnd receives its outcome, so every down
		// command that is actually sent is bracketed by the pair.
		downCmdStart();
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bSuccess = strHtml != null;
		downCmdEnd(bSuccess);
	}
	return bSuccess;
}

public boolean panKeyUp(PanDirection pan)
{
	// upCmdStart(200) is called before the stop request goes out.
	upCmdStart(200);
	// cmd=255 stops any pan/tilt/zoom movement
	final String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=255&id=1";
	final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	return strHtml != null;
}

public boolean zoomKeyDown(CameraInterface.ZOOM zoom) 
{
	boolean bSuccess = false;
	String strUrl = null;
	switch (zoom) {
		case IN:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=55&id=1";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=53&id=1";
			break;
	}

	// As in panKeyDown, an unmatched zoom value returns false without sending anything or calling
	// the bracketing methods.
	if (strUrl!=null)
	{
		downCmdStart();	
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bSuccess = strHtml != null;
		downCmdEnd(bSuccess);
	}
	return bSuccess;
}

public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
{
	upCmdStart(200);
	// Sends the same cmd=255 request as panKeyUp.
	final String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=255&id=1";
	final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	return strHtml != null;
}

public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index)
{
	return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
}

public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL index)
{
	boolean bSuccess = false;
	String strUrl = null;
	switch (index)
	{
		case FOCUS_DECR:  { strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=59&id=1"; break; }
		case FOCUS_INCR:  { strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=57&id=1"; break; }
		case IRIS_DECR:   { strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=63&id=1"; break; }
		case IRIS_INCR:   { strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=61&id=1"; break; }
		case AUTO_FOCUS:  { strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=34&id=1"; break; }
		case AUTO_IRIS:   { strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=36&id=1"; break; }
	}
	
	// Unlike the pan and zoom key-downs, these requests are not wrapped in downCmdStart and
	// downCmdEnd, and a label without a case returns false.
	if (strUrl != null)
	{
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bSuccess = strHtml != null;
	}
	
	return bSuccess;
}

}
