/*
 * Fetches one JPEG snapshot per call from an I-View 4.2 camera. The image path is built from the
 * camera instance, and the download is scaled down by a factor that depends on whether the view is
 * visible.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIView42 extends CameraInterface.Stub 
{
	public static final String CAMERA_IVIEW_42 = "I-View 4.2";

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {	
        public CameraProvider(String strCategory, String strModel)
        {
        	super(strCategory, strModel, CAPABILITIES);    		
        }
    }

    static final int CAPABILITIES = 17;
   
    /**
     * The %1$s slot takes the two-character instance string that getBitmap builds.
     */
    static final String URL_PATH_IMAGE = "/pic%1$s-9999.jpg";        

	public CameraIView42(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	

	public Bitmap	getBitmap( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
	{
		String strCamInstance = getCamInstance();
		// A single-character instance is zero-padded, so instance "3" gives the path
		// /pic03-9999.jpg, while a longer value is inserted unchanged.
		if (strCamInstance.length() == 1)
			strCamInstance = "0" + strCamInstance;
		
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strCamInstance);
		
		// The same scale state returns a different factor for visible and hidden views.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		return WebCamUtils.loadWebCamBitmapManual( strUrl, getUsername(), getPassword(), iScaleDown, END_MARKER_BINARY, null, null );
	}
}
