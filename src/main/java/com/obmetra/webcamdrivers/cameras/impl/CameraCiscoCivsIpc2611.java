/*
 * Streams MJPEG video from a fixed path under the camera's root URL and switches two camera
 * outputs through I/O control requests. setRelay drives output 1, while the trigger-off and
 * trigger-on extra buttons drive output 2. Each switch sends one authenticated text request with a
 * 15000 timeout, and it counts as success when any text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

public class CameraCiscoCivsIpc2611 extends CameraStubMjpeg {

	public static final String CAMERA_CISCO_CIVS_IPC_2611 = "Cisco CIVS-IPC-2611";
	
	final static int CAPABILITIES =
    	513;
	
 	final static String URL_PATH_MJPEG    = "/img/video.mjpeg";

	public CameraCiscoCivsIpc2611(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
        // Runs after the superclass constructor, so these headers replace whatever that
        // constructor set.
        _headers = WebCamUtils.getFirefoxRequestHeader();
	}

	/**
	 * Screen size and visibility are ignored; a root R always yields R + "/img/video.mjpeg".
	 */
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {

        String strUrl =
        	m_strUrlRoot + URL_PATH_MJPEG;
        
        return strUrl;
	}

	/**
	 * Button index 0 maps to trigger off and index 1 to trigger on.
	 */
	static final EXTRA_LABEL g_extraLabels[] = {
		EXTRA_LABEL.TRIGGER_OFF,
		EXTRA_LABEL.TRIGGER_ON,
	};

	// Drives output 1; the relay index is not used.
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		
		String strUrl = 
			m_strUrlRoot + "/io/ioctrl.cgi?output_1=" + (value?"1":"0");
	 
		String text = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		
		return text!=null;
	}
		
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,buttonIndex);
	}

	// Trigger buttons drive output 2.
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {

		boolean output = false;
		
		String strUrl = null;
		
		// Any other label leaves strUrl null, so nothing is sent and false is returned.
		switch(extra) {
		case TRIGGER_OFF:
			strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_2=0";
			break;
		case TRIGGER_ON:
			strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_2=1";
			break;
		}

		if (strUrl!=null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			output = strHtml!=null;
		}
			
		return output;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory,String strModel) {
			// Registers the model with this class's CAPABILITIES value.
			super(strCategory,strModel,CAPABILITIES);
		}
		
	}
}
