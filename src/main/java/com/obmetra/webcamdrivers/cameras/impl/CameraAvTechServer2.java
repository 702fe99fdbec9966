/*
 * Fetches JPEG snapshots from an AVTECH DVR over HTTP and drives pan, tilt, zoom and presets by
 * sending serial data bytes to the DVR through an HTTP GET. setCamInstance stores the channel and
 * builds the PTZ URL prefix from it, so it has to run before any PTZ method is used. Each PTZ
 * method appends its space-separated hex data to that prefix, encodes the spaces and reports
 * success only when the request returned some text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAvTechServer2 extends CameraInterface.Stub {
    public final static String CAMERA_AVTECH_DVR = "AVTECH DVR (2)";
    public final static String CAMERA_IVS_DVR = "AVTECH IVS DVR";
    /**
     * %1$s is filled with the camera instance, which is used as the channel number.
     */
    static final String URL_PATH_IMAGE = "/cgi-bin/guest/Video.cgi?media=JPEG&channel=%1$s";
    static final int CAPABILITIES = 285;
	/**
	 * Set only in setCamInstance; the PTZ methods append their data bytes to it.
	 */
	String m_strPtzPrefix;

	public CameraAvTechServer2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

    @Override
    public void setCamInstance(String strCamInstance) {
    	super.setCamInstance(strCamInstance);
        // Callers append a space-separated byte string after "data=", and those spaces are later
        // encoded as %20.
        m_strPtzPrefix = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=" + strCamInstance + "&data="; 
    }

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The lock is on the class, so snapshot fetches from every instance of this driver run one
		// at a time.
		synchronized (CameraAvTechServer2.class) {
	        final String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
            // The scale-down factor depends on whether the view is visible, so hidden views can
            // ask for smaller bitmaps.
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	        Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
			return output;
		} 
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number minus one is appended directly after "0"; for example, preset 3 gives
		// "... 50 02 00 ...".
		String strUrl = m_strPtzPrefix + "07 D0 00 55 50 0" + (iPreset - 1) + " 00 75 00 23";
		// A URL cannot carry raw spaces, so each one becomes %20.
		strUrl = strUrl.replace(" ", "%20");
		// 15000 is passed as the timeout. A null result counts as failure, and any returned text
		// counts as success.
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}
	
    @Override
    public boolean panKeyDown(PanDirection dir) {
    	boolean output = false;
    	String strUrl = null;
    	
    	// Any direction without a case here leaves strUrl null, so no request is sent and false is
    	// returned.
    	switch (dir) {
    	case Left:
    		strUrl = m_strPtzPrefix + "07 D0 00 55 4B BF FF 2E 00 23"; 
    		break;
    	case Right:
    		strUrl = m_strPtzPrefix + "07 D0 00 55 4B 7F FF EE 00 23"; 
    		break;
    	case Up:
    		strUrl = m_strPtzPrefix + "07 D0 00 55 4B EF FF 5E 00 23"; 
    		break;
    	case Down:
    		strUrl = m_strPtzPrefix + "07 D0 00 55 4B DF FF 4E 00 23"; 
    		break;
    	}
    	
    	if (strUrl != null) {
    		strUrl = strUrl.replace(" ", "%20");
    		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    		output = text != null;
    	}
    	
    	return output;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
    	boolean output = false;
    	String strUrl = null;
    	
    	switch (dir) {
    	case IN:
    		strUrl = m_strPtzPrefix + "07 D0 00 55 4B FE FF 6D 00 23"; 
    		break;
    	case OUT:
    		strUrl = m_strPtzPrefix + "07 D0 00 55 4B FD FF 6C 00 23"; 
    		break;
    	}
    	
    	if (strUrl != null) {
    		strUrl = strUrl.replace(" ", "%20");
    		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    		output = text != null;
    	}
    	
		return output;
    }

    /**
     * Probes the provider's default port.
     */
    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        return canConnectPort(tcpProbeInfo, getProvider().getDefaultPort(), false, false, true);
    }
    
    // ================================================================================
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "May require admin account. Enable Single Motion JPEG in camera settings.";
		}
    }
}
