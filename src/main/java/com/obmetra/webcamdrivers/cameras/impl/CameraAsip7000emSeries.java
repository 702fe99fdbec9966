/*
 * Drives an ASIP 7000EM camera on top of CameraStubMjpeg: the class supplies fixed JPEG and MJPEG
 * URLs for camera 0 and sends pan, zoom and preset commands to CtlPTZ.cgi. Each command is one
 * authenticated text request, with 15000 given as the loader's final argument. A command counts as
 * successful when any response text comes back; the body is not inspected.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAsip7000emSeries extends CameraStubMjpeg
{
	public static class CameraProvider extends ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	final static public String CAMERA_MAKE_MODEL = "ASIP 7000EM Series";
	final static int CAPABILITIES = 269;
	
	final static String URL_PATH_IMAGE = "/Jpeg/Img.jpg";
	final static String URL_PATH_MJPEG = "/GetData.cgi?Camera=0&BandWidth=0";

	
	public CameraAsip7000emSeries(CameraProviderInterface cpi,
			String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
    }
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Screen size and visibility are ignored, so every call returns the same snapshot URL.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Also fixed: camera 0 with BandWidth=0, whatever the caller's arguments.
		return m_strUrlRoot + URL_PATH_MJPEG;
	}
 	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is appended as it is; preset 3 gives "...GotoPreset=3". No range check
		// is made here.
		String strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&GotoPreset=" + iPreset;
		String strData = null;
		
        strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
        		15000);

		return strData != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		
		String strUrl = null;
		// Only the four directions below are mapped, each at speed 4. Any other PanDirection
		// leaves strUrl null, so no request is sent and false is returned.
		switch (pan) {
			case Left: strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&Dir=Left&Speed=4"; break;
			case Right: strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&Dir=Right&Speed=4"; break;
			case Up: strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&Dir=Up&Speed=4"; break;
			case Down: strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&Dir=Down&Speed=4"; break;
		}
		if (strUrl != null) {
			String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
	        		15000);
			output = strData != null;
		}
		
		return output;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;
		
		String strUrl = null;
		// Only IN and OUT are mapped. Any other value sends nothing and returns false.
		switch (dir) {
			case IN: strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&Dir=ZoomIn&Speed=4"; break;
			case OUT: strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&Dir=ZoomOut&Speed=4"; break;
		}
		if (strUrl != null) {
			String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
	        		15000);
			output = strData != null;
		}
		
		return output;
	}
}
