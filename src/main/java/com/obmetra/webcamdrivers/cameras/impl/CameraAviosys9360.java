/*
 * Extends CameraCip06Series, keeps the rest of that class's behaviour, and replaces home, pan and
 * zoom with GET requests to ptz.html. Every request carries the same query string and differs only
 * in the Action value. Action is 0 for home; 1, 2, 4 and 8 for up, down, left and right; 16 for
 * zoom out; and 32 for zoom in. Each method returns true when the camera sends back any text and
 * false when the request yields null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAviosys9360 extends CameraCip06Series {
	public final static String CAMERA_AVIOSYS_9360 = "AVIOSYS 9360";
	static final int CAPABILITIES = 267;

	public CameraAviosys9360(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
	}
	
	@Override
	public boolean gotoHomePosition() {
		boolean bSuccess = false;
		// Action=0 is the home command. The other query values match those in the pan and zoom
		// requests below.
		String strUrl = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=0&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
		// This uses the four-argument loadWebCamTextManual, with the same 15000 value as the
		// commands in the 9000/9100 driver.
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strResponse != null) {
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess = false;
		
		String strUrl = null;
		// The Action values 1, 2, 4 and 8 are single bits. A direction outside these four cases
		// leaves strUrl null, and the method returns false without sending a request.
		switch (pan) {
		case Up:
			strUrl = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=1&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=2&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;
		case Left:
			strUrl = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=4&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=8&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;
		}
		if (strUrl != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strResponse != null) {
				bSuccess = true;
			}
		}

		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess = false;
		String strUrl = null;
		// Only OUT and IN have URLs, with Action 16 and 32. Any other value skips the request and
		// returns false.
		switch (dir) {
		case OUT:
			strUrl = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=16&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;
		case IN:
			strUrl = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=32&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;
		}
		if (strUrl != null) {
			// As with pan, any non-null response counts as success, whatever text the camera
			// sends.
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strResponse != null) {
				bSuccess = true;
			}
		}
		return bSuccess;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		/**
		 * The provider reports this class's own CAPABILITIES constant, which hides any field of
		 * the same name in the parent class.
		 */
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
}
