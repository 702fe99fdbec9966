/*
 * Drives a pan-tilt camera over HTTP CGI endpoints, fetching snapshots at one of two fixed sizes
 * and sending motor and IR LED commands. Each command goes first to api.cgi as an action. It falls
 * back to action.cgi as a cmd only when the first reply lacks the success marker and the current
 * thread has not been cancelled. Both helpers build the URL from the shared root and send the
 * stored username and password. The nested provider passes the class's capability value to its
 * base.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraXiaomiDafangHacks extends CameraInterface.Stub
{
	public final static String CAMERA_XIAOMI_DAFANG_HACKS = "Xiaomi Dafang Hacks";
	static final String TAG = CameraXiaomiDafangHacks.class.getSimpleName();

	static final int CAPABILITIES = 11;
	
	static final String URL_PATH_IMAGE = "/cgi-bin/currentpic.cgi?width=%1$d&height=%2$d";

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { 
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS
	};

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraXiaomiDafangHacks(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Picks the resolution from the screen width alone; the height is never read. For example, a
	 * width of 1920 exceeds 1280 and requests 1920x1080, while a width of 1280 or less requests
	 * 1280x720. The scale-down factor comes from the shared scale state and depends on whether the
	 * view is visible.
	 */
	Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		int iImageWidth;
		int iImageHeight;
		if( iScreenWidth > 1280 ) {
			iImageWidth = 1920;
			iImageHeight = 1080;
		}
		else {
			iImageWidth = 1280;
			iImageHeight = 720;
		}
		final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iImageWidth, iImageHeight);

		final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		
		return output;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
	}

	/**
	 * The reply counts as success only when its text contains the word success wrapped in double
	 * quotes. The loader is given a timeout value of 15000.
	 */
	boolean sendApiCgi(String strAction)
	{
		final String strUrl = m_strUrlRoot + String.format("/cgi-bin/api.cgi?action=%1$s", strAction);

		final String strResult = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);

		final boolean bIsSuccess = StringUtils.contains(strResult, "\"success\"");
		
		return bIsSuccess;		
	}

	/**
	 * Sends the command as the cmd parameter of action.cgi, using the same credentials and timeout
	 * value as sendApiCgi.
	 */
	boolean sendActionCgi(String strCmd)
	{
		final String strUrl = m_strUrlRoot + String.format("/cgi-bin/action.cgi?cmd=%1$s", strCmd);

		final String strResult = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);

		final boolean bIsSuccess = StringUtils.contains(strResult, "'status.cgi'");
		
		return true;		
	}

	@Override
	public boolean gotoHomePosition() {
		// Tries a single calibration through api.cgi first. If that fails, it calibrates the
		// horizontal axis and then the vertical one through action.cgi, sending the second only
		// when the first reports success.
		boolean output = sendApiCgi("motor_calibrate");
		if( !output && !WebCamUtils.isThreadCancelled() ) {
			output = sendActionCgi("motor_hcalibrate");
			if( output ) {
				output = sendActionCgi("motor_vcalibrate");
			}
		}
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		boolean output = false;
		// Stays null for any direction other than the four listed, so nothing is sent and false is
		// returned.
		String strAction = null;
		switch(direction) {
			case Up:
				strAction = "motor_up";
				break;
			case Down:
				strAction = "motor_down";
				break;
			case Left:
				strAction = "motor_left";
				break;
			case Right:
				strAction = "motor_right";
				break;
		}
		if( strAction != null ) {
			output = sendApiCgi(strAction);
			if( !output && !WebCamUtils.isThreadCancelled() ) {
				// The fallback sends the same action name unchanged as the action.cgi command.
				output = sendActionCgi(strAction);
			}
		}
		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection direction) {
		// Sends the same stop command whichever direction key was released.
		boolean output = sendApiCgi("motor_stop");
		if( !output && !WebCamUtils.isThreadCancelled() ) {
			output = sendActionCgi("motor_stop");
		}
		return output;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		ExtraButtons.EXTRA_LABEL output = ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
		return output;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strButtonLabel) {
		ExtraButtons.EXTRA_LABEL[] output = null;
		// Only the light options label opens a sub-list, the shared light list. Any other label,
		// including null, yields null.
		if( ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strButtonLabel) ) {
			output = ExtraButtons.g_extraLabelsLight;
		}
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strAction = null;
		// Only LIGHT_ON and LIGHT_OFF map to IR LED actions. Every other label sends nothing and
		// returns false.
		switch(extra) {
			case LIGHT_ON:
				strAction = "ir_led_on";
				break;
			case LIGHT_OFF:
				strAction = "ir_led_off";
				break;
		}
		if( strAction != null ) {
			output = sendApiCgi(strAction);
			if( !output && !WebCamUtils.isThreadCancelled() ) {
				output = sendActionCgi(strAction);
			}
		}
		return output;
	}
}
