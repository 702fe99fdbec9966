/*
 * Drives an Icy Box IB-CAM200x or iMege camera through its /operator CGI paths. The MJPEG base
 * class pulls frames from the two URLs given here, while the preset, pan and zoom calls each send
 * one authenticated text request to camctrl.cgi with a 15000 timeout value. Every control call
 * reports success only as a non-null reply. Audio is handled by a separate object built from the
 * same root URL and credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIcyBoxIbCam200x extends CameraStubMjpeg 
{
	public static final String CAMERA_ICYBOX_IBCAM200X = "Icy Box IB-CAM200x";
	public static final String CAMERA_IMEGE_CAMERA = "iMege B1/G1/D1/B2/G2/V2/M2/B3/G3/N3";
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {	
        public CameraProvider(String strCategory, String strModel)
        {
        	super(strCategory, strModel, CAPABILITIES);    		
        }

		/**
		 * Returns a setup note saying an operator or admin login and ulaw audio are required,
		 * which matches the /operator paths used below.
		 */
		@Override
		public String getComment() {
			return "Requires operator/admin account. Select 'ulaw' in camera audio setting.";
		}
    }

    static final int CAPABILITIES = 20749;
  
    static final String URL_PATH_IMAGE = "/operator/get_jpeg.cgi";    
    static final String URL_PATH_MJPEG = "/operator/get_video.cgi?channel=1&video=0";    
        
	public CameraIcyBoxIbCam200x(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

    /**
     * Screen size and visibility are ignored, so every snapshot uses the same URL.
     */
    protected String getJpegUrl( int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
    }

    protected String getMjpegUrl( int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
    }
    
	/**
	 * The preset number is appended without any check, and any non-null reply counts as success,
	 * whatever its content.
	 */
	public boolean gotoPreset(int iPresetNum)
	{
		String strUrl = m_strUrlRoot + "/operator/camctrl.cgi?go_preset=" + iPresetNum;
		String strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strResults != null;
	}
	
	public boolean panKeyDown(PanDirection iPanDirection)
    {
		String strUrl = null;
		
		// A direction other than the four handled here leaves the URL null, so the method returns
		// false without sending a request.
		switch(iPanDirection)
		{
			case Left:
				strUrl = m_strUrlRoot + "/operator/camctrl.cgi?move=left";
				break;

			case Right:
				strUrl = m_strUrlRoot + "/operator/camctrl.cgi?move=right";
				break;
				
			case Up:
				strUrl = m_strUrlRoot + "/operator/camctrl.cgi?move=up";
				break;
				
			case Down:
				strUrl = m_strUrlRoot + "/operator/camctrl.cgi?move=down";
				break;
		}	
		
		if (strUrl != null)
		{
			String strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	        return strResults != null;
		}
	
	    return false;
    }		
	
	
	public boolean zoomKeyDown(CameraInterface.ZOOM iZoomDirection)
    {
		String strUrl = null;
		
		// Only IN and OUT build a URL, so any other zoom value returns false.
		switch(iZoomDirection)
		{
			case IN:
				strUrl = m_strUrlRoot + "/operator/camctrl.cgi?zoom=in";
				break;

			case OUT:
				strUrl = m_strUrlRoot + "/operator/camctrl.cgi?zoom=out";
				break;
		}	
		
		if (strUrl != null)
		{
			String strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	        return strResults != null;
		}
	
	    return false;
    }		
	
	/**
	 * Each call builds a new audio object from the camera's root URL and credentials.
	 */
	public AudioStub createAudio()
	{
		AudioStub audio = new AudioIcyBoxIbCam200x(m_strUrlRoot, getUsername(), getPassword());
		return audio;
	}
	

	final static String TAG = CameraIcyBoxIbCam200x.class.getSimpleName();
}
