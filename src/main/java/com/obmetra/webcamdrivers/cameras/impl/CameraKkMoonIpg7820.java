/*
 * Controls a network camera over HTTP by appending fixed paths to the root URL held by the MJPEG
 * base class. Snapshot and stream requests return constant URLs. Presets, pan, zoom, focus and
 * iris are sent as authenticated PUT requests through WebCamUtils.doPut. Each motion helper picks
 * an endpoint from the requested direction or label, posts Param1=1 on key down and Param1=0 on
 * key up, and reports success only when the reply contains a zero status code. The nested provider
 * passes the category, the model and the capability constant to its base.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraKkMoonIpg7820 extends CameraStubMjpeg {
	static final    String TAG = CameraKkMoonIpg7820.class.getSimpleName(); 
	public static final 	String CAMERA_KKMOON_IPG7820 = "IPG-7820";
	
	static final int CAPABILITIES = 33037;

	/**
	 * Snapshot and stream endpoints
	 */
	
    static final               String URL_PATH_IMAGE = "/Snapshot/1/RemoteImageCapture?ImageFormat=2";
    static final               String URL_PATH_MJPEG = "/Streams/1/4/ReceiveData";
	
	/**
	 * The order of these labels sets which label getExtraButtonLabel returns for each button
	 * index, and every label listed here has an endpoint in doExtraButton.
	 */
	static final ExtraButtons.EXTRA_LABEL 	g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR
	};
	
    public CameraKkMoonIpg7820(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		final String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}
	
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		final String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	} 
	
    @Override
    public boolean gotoPreset(int iPreset){
		final String strUrl = m_strUrlRoot + "/PTZ/1/Presets/Goto";
		// Callers number presets from one but the request numbers them from zero, so preset 1
		// posts Param1=0 and preset 5 posts Param1=4.
		final String strPost =  "Param1=" + (iPreset - 1);
		final String text = WebCamUtils.doPut(strUrl, getUsername(), getPassword(), strPost);
		final boolean bSuccess;
		// Success needs a non-null reply containing a zero statusCode element; any other reply, or
		// no reply, gives false.
		if (text != null && StringUtils.contains(text, "<statusCode>0</statusCode>")) {
			bSuccess = true;
		} else {
			bSuccess = false;
		}
		return bSuccess;    	
    }
    
    @Override
    public boolean setPreset(int iPreset){				
		final String strUrl = m_strUrlRoot + "/PTZ/1/Presets/Set";
		final String strPost =  "Param1=" + (iPreset - 1);
		final String text = WebCamUtils.doPut(strUrl, getUsername(), getPassword(), strPost);
		final boolean bSuccess;
		// Unlike gotoPreset, any non-null reply counts as success here, whatever status code it
		// carries.
		if (text != null) {
			bSuccess = true;
		} else {
			bSuccess = false;
		}
		return bSuccess;
    	
    }
    
    boolean doPan(PanDirection pan, String strPost) {
		boolean bSuccess = false;
		String strUrl = null;
		// A direction other than these four leaves strUrl null, so no request is sent and false is
		// returned.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/PTZ/1/TurnLeft";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/PTZ/1/TurnRight";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/PTZ/1/TurnUp";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/PTZ/1/TurnDown";
			break;
		}
		if (strUrl != null) {
			final String text = WebCamUtils.doPut(strUrl, getUsername(), getPassword(), strPost);
			if (StringUtils.contains(text, "<statusCode>0</statusCode>")) {
				bSuccess = true;
			}			
		}		
		return bSuccess;
    }
    
    @Override
    public boolean panKeyDown(PanDirection pan) {
    	// Key down and key up post to the same endpoint and differ only in Param1, which is 1 on
    	// press and 0 on release.
    	return doPan(pan, "Param1=1&Param2=8");
    }
    
    @Override
    public boolean panKeyUp(PanDirection pan) {
    	return doPan(pan, "Param1=0&Param2=8");
    }
    
    boolean doZoom(CameraInterface.ZOOM dir, String strPost) {
		boolean bSuccess = false;
		String strUrl = null;
		// A zoom direction other than IN and OUT leaves strUrl null, so nothing is sent and false
		// is returned.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/PTZ/1/ZoomIn";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/PTZ/1/ZoomOut";
			break;
		}
		if (strUrl != null) {
			final String text = WebCamUtils.doPut(strUrl, getUsername(), getPassword(), strPost);
			if (StringUtils.contains(text, "<statusCode>0</statusCode>")) {
				bSuccess = true;
			}			
		}		
		return bSuccess;
    }
    
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
    	return doZoom(dir, "Param1=1&Param2=8");	
    }
    
    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {	
    	return doZoom(dir, "Param1=0&Param2=8");
    }
    
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int which) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, which);
	}
	
	
    boolean doExtraButton(ExtraButtons.EXTRA_LABEL extra, String strPost) {
		boolean bSuccess = false;
		String strUrl = null;
		// FOCUS_DECR maps to FocusNear and IRIS_DECR to ApertureBigger; a label with no case here
		// sends nothing and returns false.
		switch (extra) {
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/PTZ/1/FocusNear";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/PTZ/1/FocusFar";
			break;
		case IRIS_DECR:
			strUrl = m_strUrlRoot + "/PTZ/1/ApertureBigger";
			break;
		case IRIS_INCR:
			strUrl = m_strUrlRoot + "/PTZ/1/ApertureSmaller";
			break;
		}
		if (strUrl != null) {
			final String text = WebCamUtils.doPut(strUrl, getUsername(), getPassword(), strPost);
			if (StringUtils.contains(text, "<statusCode>0</statusCode>")) {
				bSuccess = true;
			}			
		}		
		return bSuccess;
    }
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		// This follows the same press and release pattern as pan and zoom, with Param1 set to 1
		// here and to 0 in extraButtonKeyUp.
		return doExtraButton(extra, "Param1=1&Param2=8");
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		return doExtraButton(extra, "Param1=0&Param2=8");
	}
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        /**
         * Every provider built here carries the same CAPABILITIES value, whatever category and
         * model it is given.
         */
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
}
