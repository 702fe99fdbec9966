/*
 * Fetches a JPEG snapshot for one channel of an Avermedia NV or Speco DVR with an HTTP GET of a
 * fixed mobile image path. setCamInstance zero-pads the channel to two digits, and getBitmap
 * places it into the path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvermediaNvSeries extends CameraInterface.Stub {
    public final static String CAMERA_AVERMEDIA_NV = "Avermedia NV Series";
    public final static String CAMERA_SPECO_TECH_PCPRO = "Speco Tech PCPRO DVR";
	static final String URL_PATH_IMAGE = "/mobile/channel%1$s.jpg";
	
    static final int CAPABILITIES = 17;

	public CameraAvermediaNvSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		// A single character is zero-padded, so "3" becomes "03", while "12" and longer values are
		// kept as they are.
		if (strCamInstance.length() == 1) {
			strCamInstance = "0" + strCamInstance; // channel must be two digits
		}
    	super.setCamInstance(strCamInstance);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The lock is on the class, so fetches from every instance of this driver are serialized.
		synchronized (CameraAvermediaNvSeries.class) {
			final String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
			return output;
		}
	}

    // ================================================================================
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        
        /**
         * This note tells the user the DVR's HandyViewer setting must be enabled.
         */
        @Override
        public String getComment() {
        	return "You must enable HandyViewer in the DVR settings.";
        }
    }
}
