/*
 * Fetches one still image per call from /images1full and drives pan, tilt and zoom through GET
 * requests on camid=1. Each movement is a relative step of 7 whose sign sets the direction. Home
 * and presets use the ptzpreset endpoint. panKeyUp and zoomKeyUp are not overridden, and no press
 * is bracketed by downCmdStart/downCmdEnd.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPixord1xx2xxSeries extends CameraInterface.Stub {
    public static final String CAMERA_1XX = "Pixord 100 Series";
    public static final String CAMERA_2XX = "Pixord 200 Series";
	static final String URL_PATH_IMAGE = "/images1full";
	static final int CAPABILITIES = 271;	

	public CameraPixord1xx2xxSeries(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Makes a separate HTTP request for each frame and keeps no connection between calls. The
	 * scale-down factor depends on whether the view is visible.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {				
		String strUrlSmallImage = m_strUrlRoot+URL_PATH_IMAGE;	
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);	
		return(output);
	}
	/**
	 * Home is preset 0, the same request as gotoPreset(0).
	 */
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/ptzpreset?camid=1&gotopreset=0";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
     	return(text != null);
	}
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/ptzpreset?camid=1&gotopreset=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
     	return(text != null);
	}
	/**
	 * Left/right use rpan and up/down use rtilt, each ±7. A successful move is any non-null
	 * response, and a direction with no case returns false without a request.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		switch (pan)	{
		case Left: strUrl = m_strUrlRoot + "/control?camid=1&rpan=-7"; break;
		case Right: strUrl = m_strUrlRoot + "/control?camid=1&rpan=7"; break;
		case Up: strUrl = m_strUrlRoot + "/control?camid=1&rtilt=7"; break;
		case Down: strUrl = m_strUrlRoot + "/control?camid=1&rtilt=-7"; break;
		}
		if(strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(text != null) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}
	/**
	 * rzoom +7 zooms in and -7 zooms out, with the same success rule as panning.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;		
		String strUrl = null;
		switch (dir)	{
		case IN: strUrl = m_strUrlRoot + "/control?camid=1&rzoom=7"; break;
		case OUT: strUrl = m_strUrlRoot + "/control?camid=1&rzoom=-7"; break;
		}
		if(strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(text != null) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}
    /**
     * Registers the driver with CAPABILITIES; one class serves both the 100 and 200 series names.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }   	
}
