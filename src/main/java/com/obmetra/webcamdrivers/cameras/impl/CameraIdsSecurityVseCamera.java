/*
 * Supplies the MJPEG base class with a single JPEG snapshot URL for an IDS VSE camera. Only
 * getJpegUrl is overridden here, and the base class does the fetching.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIdsSecurityVseCamera extends CameraStubMjpeg 
{
	public static final String CAMERA_IDS_VSE_CAMERA = "IDS VSE Camera";

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {	
        public CameraProvider(String strCategory, String strModel)
        {
        	super(strCategory, strModel, CAPABILITIES);    		
        }
    }

    static final int CAPABILITIES = 1;
   
    static final String URL_PATH_IMAGE = "/jpeg.cgi";        
        
	public CameraIdsSecurityVseCamera(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
    /**
     * Screen size and visibility do not affect the URL, so every call returns the root plus
     * /jpeg.cgi.
     */
    protected String getJpegUrl( int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
    	return  m_strUrlRoot + URL_PATH_IMAGE;
    }
    
    
}
