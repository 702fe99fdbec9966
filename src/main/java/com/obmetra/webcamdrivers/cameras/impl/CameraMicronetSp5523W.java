/*
 * Driver for a network camera that loads JPEG snapshots over HTTP with the stored credentials and
 * adds two extra buttons. getExtraButtonLabel exposes the labels in g_extraLabels by index, and
 * extraButtonKeyDown turns a pressed label into a settings request to the camera's operator CGI.
 * The nested provider passes category, model and the capability value to the shared base.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraMicronetSp5523W extends CameraInterface.Stub {
	
    public static final String CAMERA_MICRONET_SP5523W = "Micronet SP5523W";	
    /**
     * The order of this array is the order ExtraButtons.getExtraButtonLabel uses for index
     * lookups.
     */
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
    	ExtraButtons.EXTRA_LABEL.DAY_MODE, 
    	ExtraButtons.EXTRA_LABEL.NIGHT_MODE, 
    	};

    static final int CAPABILITIES = 1;   
    static final String URL_PATH_IMAGE = "/snap.jpg";

    public CameraMicronetSp5523W(CameraProviderInterface cpi, 
      String strUrlRoot, String strUsername, String strPassword) {
        super(cpi, strUrlRoot, strUsername, strPassword);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        final String strUrl = m_strUrlRoot+URL_PATH_IMAGE;
        // The scale-down factor comes from the shared scale state and depends on whether the view
        // is visible.
        final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
    }
    
	@Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int idx) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, idx);
	}
    
	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean fRet = false;
		String strUrl = null;
		
		// day/night switch the IR cut filter
		switch (label) {
			case DAY_MODE:
				strUrl = m_strUrlRoot+"/cgi-bin/operator/operator.cgi?action=set.camera.setting&imaging_settings_ircutfilter=5&barcmd=15";
				break;
			case NIGHT_MODE:
				strUrl = m_strUrlRoot+"/cgi-bin/operator/operator.cgi?action=set.camera.setting&imaging_settings_ircutfilter=1&barcmd=15";
				break;
			default:
				break;
		}
		// Labels other than day and night leave the URL null, so no request is sent and false is
		// returned.
		if (strUrl != null) {
			// Only whether text came back matters; the response body is not inspected.
			final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			fRet = strHtml != null;
		}
		return fRet;
	}    
}
