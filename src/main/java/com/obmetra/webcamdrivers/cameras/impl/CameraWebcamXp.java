/*
 * Drives WebcamXP servers by filling the camera instance into fixed path templates for a single
 * JPEG, an MJPEG stream and PTZ requests. The constructor sets the initial scale-down to 1 and
 * selects HTTP 1.1. Pan and zoom each send one GET with the configured credentials. They report
 * success only when the request returns text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraWebcamXp extends CameraStubMjpeg {
	public static final String CAMERA_MAKE_MODEL = "WebcamXP";

	static final int CAPABILITIES = 4377;

	/**
	 * %1$s is replaced by getCamInstance(); for example, instance "2" gives "/cam_2.cgi" and
	 * "/cam_2.jpg".
	 */
	static final String URL_PATH_MJPEG = "/cam_%1$s.cgi";
	static final String URL_PATH_IMAGE = "/cam_%1$s.jpg";
	static final String URL_PATH_FLV = "/cam_%1$s.flv";


	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel(CAMERA_MAKE_MODEL, "WebcamXP 5", CAMERA_MAKE_MODEL),
				new CompatibleMakeModel(CAMERA_MAKE_MODEL, "WebcamXP 7", CAMERA_MAKE_MODEL),
		};
	}

	public static class CameraProvider extends ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

	public CameraWebcamXp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword );

		getScaleState().setInitialScaleDown(1, 1);
		
		setHttpVersion("1.1");
	}

	@Override
	public String getJpegUrl(int iWidth, int iHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot
				+ String.format(URL_PATH_IMAGE
						, getCamInstance()
						);

		return strUrl;
	}

	@Override
	public String getMjpegUrl(int iWidth, int iHeight, boolean bIsVisible) {
	
		String strUrl = m_strUrlRoot
				+ String.format(URL_PATH_MJPEG
						, getCamInstance()
						)
				;

		return strUrl;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess = false;
		String strUrl = null;
		
		// Left and Right send movex as -1 or 1, while Up and Down send movey as 1 or -1. Any other
		// direction sends nothing and returns false.
		switch(pan) {
		case Left:
			strUrl = m_strUrlRoot + "/ptz?movex=-1&src=" + getCamInstance();
			break;
		case Right:
			strUrl = m_strUrlRoot + "/ptz?movex=1&src=" + getCamInstance();
			break;
		case Up:
			strUrl = m_strUrlRoot + "/ptz?movey=1&src=" + getCamInstance();
			break;
		case Down:
			strUrl = m_strUrlRoot + "/ptz?movey=-1&src=" + getCamInstance();
			break;
		}
		if(strUrl != null) {
			bSuccess = false;
			String strResponse = WebCamUtils.loadWebCamTextManual(
					strUrl
					, getUsername()
					, getPassword()
					, 15000
					);
			// Success depends only on receiving non-null text; the body is not parsed.
			if (strResponse != null) {
				bSuccess = true;
			}
		}
		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean bSuccess = false;
		String strUrl = null;
		
		// IN sends zoom=1 and OUT sends zoom=-1. Any other value leaves strUrl null and returns
		// false without a request.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/ptz?zoom=1&src=" + getCamInstance();
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/ptz?zoom=-1&src=" + getCamInstance();
			break;
		}
		if(strUrl != null) {
			bSuccess = false;
			String strResponse = WebCamUtils.loadWebCamTextManual(
					strUrl
					, getUsername()
					, getPassword()
					, 15000
					);
			if (strResponse != null) {
				bSuccess = true;
			}
		}
		return bSuccess;
	}	
}
