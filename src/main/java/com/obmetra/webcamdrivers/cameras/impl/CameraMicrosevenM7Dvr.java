/*
 * Driver for a multi-channel recorder that fetches a per-channel JPEG snapshot over HTTP.
 * setCamInstance normalizes the channel before the base stores it, and getBitmap reads it back to
 * build the snapshot path. The provider adds a setup note telling users to enable snapshots on the
 * recorder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraMicrosevenM7Dvr extends CameraInterface.Stub {
	
    public static final String CAMERA_MAKE_MODEL = "Microseven M7 DVR";	

    static final int CAPABILITIES = 17;

    /**
     * %1$s is filled with the channel string, so "03" gives /snapshot_ch03.jpg.
     */
    static final String URL_PATH_IMAGE = "/snapshot_ch%1$s.jpg";

    public CameraMicrosevenM7Dvr(CameraProviderInterface cpi,
      String strUrlRoot, String strUsername, String strPassword) {
        super(cpi, strUrlRoot, strUsername, strPassword);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

		@Override public String getComment() { return "You must enable Camera Snapshot in DVR settings."; }
    }
	
	// channel numbers are two digits, zero padded
	@Override public void setCamInstance(String strCamInstance) {
		// A null instance becomes channel "01" and "7" becomes "07"; "12" or an empty string pass
		// through unchanged.
		if (strCamInstance == null) {
			strCamInstance = "01";
		} else {
			final int len = strCamInstance.length();
			if (strCamInstance != null && len == 1) 
				strCamInstance = "0"+strCamInstance;
		}
		
		super.setCamInstance(strCamInstance);
	}

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        final String strUrlSmallImage = m_strUrlRoot+String.format(URL_PATH_IMAGE, getCamInstance());
        final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        return WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
    }       
}
