/*
 * Drives a pan/tilt/zoom camera by posting SOAP envelopes to three control services under the root
 * URL: ScriptControl for presets, PositioningControl for pan and tilt velocity, and LensControl
 * for zoom. Every post sends the inherited m_headers and uses a 15-second timeout. A call counts
 * as successful when the post returns any text, and as failed when it returns null. Image fetching
 * and any other behaviour not overridden here come from CameraPelcoSpectraIvIpCamera. A pan press
 * is bracketed by downCmdStart/downCmdEnd, and a pan release begins with upCmdStart(500).
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPelcoSpectraIvIpCamera2 extends CameraPelcoSpectraIvIpCamera {
	public static final String CAMERA_PELCO_SPECTRA_IV_2 = "Pelco Spectra IV (2)";
	/**
	 * Passed to the provider base class by CameraProvider below; it is the same value used by the
	 * Pixord 100/200 driver.
	 */
	static final int CAPABILITIES = 271;

	public CameraPelcoSpectraIvIpCamera2(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}	
	
	/**
	 * Home runs the script named PRESET30, so it sends exactly the same request as gotoPreset(30).
	 */
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/control/ScriptControl-1";
		String strPostText = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><ExecuteScript xmlns=\"urn:schemas-pelco-com:service:ScriptControl:1\"><scriptName>PRESET30</scriptName></ExecuteScript></s:Body></s:Envelope>";
		String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);
     	return(text != null);		
	}

	/**
	 * The preset number is appended to the script name without a range check, so 5 becomes PRESET5
	 * and a negative number is sent unchanged, for example PRESET-1.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/control/ScriptControl-1";
		String strPostText = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><ExecuteScript xmlns=\"urn:schemas-pelco-com:service:ScriptControl:1\"><scriptName>PRESET"+iPreset+"</scriptName></ExecuteScript></s:Body></s:Envelope>";
		String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);
     	return(text != null);
	}	
	
	/**
	 * Each press sets a velocity on one axis only: x is ±6000 for left and right, and y is ±900
	 * for up and down. A direction with no case leaves strPostText null, so the method returns
	 * false without calling downCmdStart. A null pan throws at the switch.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;

		String strUrl = m_strUrlRoot + "/control/PositioningControl-1";
		String strPostText = null;
		switch (pan)	{
		case Left: strPostText = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><SetVelocity xmlns=\"urn:schemas-pelco-com:service:PositioningControl:1\"><velocity><rotation><x>-6000</x></rotation></velocity></SetVelocity></s:Body></s:Envelope>"; break;
		case Right: strPostText = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><SetVelocity xmlns=\"urn:schemas-pelco-com:service:PositioningControl:1\"><velocity><rotation><x>6000</x></rotation></velocity></SetVelocity></s:Body></s:Envelope>"; break;
		case Up: strPostText = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><SetVelocity xmlns=\"urn:schemas-pelco-com:service:PositioningControl:1\"><velocity><rotation><y>900</y></rotation></velocity></SetVelocity></s:Body></s:Envelope>"; break;
		case Down: strPostText = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><SetVelocity xmlns=\"urn:schemas-pelco-com:service:PositioningControl:1\"><velocity><rotation><y>-900</y></rotation></velocity></SetVelocity></s:Body></s:Envelope>"; break;
		}
		if(strPostText != null) {
			// downCmdStart and downCmdEnd(output) bracket only the network post, and downCmdEnd
			// receives that post's result, so keep the two calls together.
			downCmdStart();
			String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);
			if(text != null) {
				output = true;
			} else {
				output = false;
			}
			downCmdEnd(output);
		}										
		return output;
	}

	/**
	 * Zeroes both axes whatever direction was pressed, so a single stop request covers left,
	 * right, up and down. upCmdStart runs before the post.
	 */
	@Override
	public boolean panKeyUp(PanDirection pan) {
		upCmdStart(500);
		String strUrl = m_strUrlRoot + "/control/PositioningControl-1";		
		String strPostText = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><SetVelocity xmlns=\"urn:schemas-pelco-com:service:PositioningControl:1\"><velocity><rotation><x>0</x><y>0</y></rotation></velocity></SetVelocity></s:Body></s:Envelope>";
		String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);
     	return(text != null);
	}	
	
	/**
	 * inOut 2 zooms in and inOut 1 zooms out. Unlike panning, zoom presses are not bracketed by
	 * downCmdStart/downCmdEnd.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;		
		
		String strUrl = m_strUrlRoot + "/control/LensControl-1";
		String strPostText = null;
		switch (dir)	{
		case IN: strPostText = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><Zoom xmlns=\"urn:schemas-pelco-com:service:LensControl:1\"><inOut>2</inOut></Zoom></s:Body></s:Envelope>"; break;
		case OUT: strPostText = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><Zoom xmlns=\"urn:schemas-pelco-com:service:LensControl:1\"><inOut>1</inOut></Zoom></s:Body></s:Envelope>"; break;
		}
		if(strPostText != null) {
			String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);
			if(text != null) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}

	/**
	 * inOut 0 halts the lens for either zoom direction.
	 */
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrl = m_strUrlRoot + "/control/LensControl-1";
		String strPostText = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><Zoom xmlns=\"urn:schemas-pelco-com:service:LensControl:1\"><inOut>0</inOut></Zoom></s:Body></s:Envelope>";
		String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPostText);
		return(text != null);
	}		

	/**
	 * Registers this driver with its capability value; the category and model are passed through
	 * unchanged.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
