/*
 * Drives a camera over HTTP by building URLs on the root address. Snapshots come from a fixed
 * snapshot path that carries the credentials in the query string. Home and pan commands are GET
 * requests to motor-control paths, and the single extra button, night mode, is a POST. Each
 * command counts as successful when the text loader returns a non-null response. Pressing a pan
 * key wraps its request in downCmdStart/downCmdEnd; releasing it calls upCmdStart(200) and then
 * sends a stop request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraGoscamDigitusSwann extends CameraInterface.Stub {

	public static final String
	CAMERA_GOSCAM = "Goscam IP Camera",
	CAMERA_DIGITUS = "Digitus IP Camera",
	CAMERA_SWANN = "Swann IP Camera",
	CAMERA_RIMAX_7100 = "Rimax 7100",
	CAMERA_EDIMAX = "Edimax IP Camera",
	CAMERA_GADSPOT_NC800 = "Gadspot NC800",
	CAMERA_BLUEPIX_BLUESTORK = "BluePix Bluestork IPCAM"
	;
	
	/**
	 * Capability value that every provider of this driver passes to its base class through the
	 * constructor below.
	 */
	static final int CAPABILITIES = 11;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModelName) {
			super(strCategory, strModelName, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "May require admin username/password.";
		}
	}
	

	
	public CameraGoscamDigitusSwann(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	
	/**
	 * Only one extra button is offered, so index 0 resolves to NIGHT_MODE through
	 * getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE
	};

	
	
	/**
	 * %1$s and %2$s receive the URL-encoded username and password, in that order.
	 */
	static final String URL_PATH_IMAGE = "/snapshot.jpg?account=%1$s&password=%2$s";
	@Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	String strUrl =
    			m_strUrlRoot +
    			String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded())
    			;
    	// The scale-down factor depends on whether the view is visible and is handed straight to
    	// the loader.
    	int iScaleDown = getScaleState().getScaleDown(bIsVisible);

    	// The credentials are also passed unencoded to the loader, besides being embedded in the
    	// query string.
    	Bitmap output =
    			WebCamUtils.loadWebCamBitmapManual(
    					strUrl, getUsername(), getPassword(),
    					iScaleDown);
    	return output;
    }

    
	@Override
	public boolean gotoHomePosition() {
		boolean bHomePositionOk;
		String strUrl =
				m_strUrlRoot +
				"/motor_control_center?webcamPWD=RootCookie00000";
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Only the presence of a response is checked; its content is never inspected.
		bHomePositionOk = (strHtml != null);

		return bHomePositionOk;
	}

	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bPanOk = false;
		String strPanUrl = null;

		// Any direction other than these four leaves the URL null, so no request is sent and false
		// is returned.
		switch (pan) {
		case Left:
			strPanUrl = m_strUrlRoot + "/motor_control_left?webcamPWD=RootCookie00000";
			break;

		case Right:
			strPanUrl = m_strUrlRoot + "/motor_control_right?webcamPWD=RootCookie00000";
			break;
			
		case Up:
			strPanUrl = m_strUrlRoot + "/motor_control_up?webcamPWD=RootCookie00000";
			break;

		case Down:
			strPanUrl = m_strUrlRoot + "/motor_control_down?webcamPWD=RootCookie00000";
			break;
        }

		if (strPanUrl != null) {
			// downCmdStart and downCmdEnd bracket the request, and the end call receives the
			// request's outcome.
			downCmdStart();
			String strHtml = WebCamUtils.loadWebCamTextManual(strPanUrl, getUsername(), getPassword(), 15000);
			bPanOk = (strHtml != null);
			downCmdEnd(bPanOk);
		}
		return bPanOk;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bPanOk = false;
        // The pan argument is unused: the same stop request is sent whichever key is released.
        upCmdStart(200);
    	String strUrlPanStop = m_strUrlRoot + "/motor_control_stop?webcamPWD=RootCookie00000";
    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrlPanStop, getUsername(), getPassword(), 15000);
		bPanOk = (strHtml != null);
		return bPanOk;
	}


	

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	


	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean ok = false;
		String strUrl = null;
		String strPost = null;
		
		switch (extra) {
		case NIGHT_MODE:
			strUrl = m_strUrlRoot + "/ir_set.html";
			// An empty body is posted, so the request itself is the command.
			strPost = "";
			break;
			
		// Any other label sends nothing and returns false.
		default:
			break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			ok = (strHtml != null);
		}
		
		return ok;
	}

}
