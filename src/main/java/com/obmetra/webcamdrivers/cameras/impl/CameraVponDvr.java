/*
 * Drives a DVR-style network camera over HTTP, building snapshot URLs for one channel and sending
 * pan, zoom, preset and focus commands to its cam_ctrl.htm endpoint with the stored username and
 * password. Snapshots use the zero-based index set by setCamInstance. Control commands pass the
 * instance string kept by the base class. Each command waits up to 15 seconds and counts any
 * non-null text reply as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVponDvr extends CameraInterface.Stub
{
	public static final String CAMERA_VPON_DVR = "VPON DVR";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	/**
	 * Passed to the base provider as this model's capability set.
	 */
	static final int CAPABILITIES = 287;
	
	/**
	 * Array order fixes the button indices, so index 0 is focus near and index 1 is focus far.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR
	};
	
	static final String URL_PATH_JPEG = "/snapshot%1$d.jpg";
	static final String URL_PATH_JPEG_SMALL = "/snapshot_hq%1$d.jpg";
	/**
	 * Zero-based channel index used only in snapshot paths; it stays 0 until setCamInstance runs.
	 */
	int _iCamInstance;
	
	public CameraVponDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		// Converts the one-based instance to zero-based, with 1 given to toint as its default; for
		// example "3" gives 2, so the snapshot path becomes /snapshot2.jpg.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Widths below 320 take the _hq path, so a width of 240 with instance "1" requests
		// /snapshot_hq0.jpg.
		String urlPath = iScreenWidth >= 320 ? URL_PATH_JPEG : URL_PATH_JPEG_SMALL;
		
		// Only %1$d appears in either pattern, so the width and height arguments do not change the
		// URL.
		String strUrl = m_strUrlRoot + String.format(urlPath, _iCamInstance, iScreenWidth, iScreenHeight);
		// The scale-down factor comes from the shared scale state and depends on whether the view
		// is visible.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}

	@Override
	public boolean gotoHomePosition()
	{
		// Home is reached by calling preset 0 on the channel.
		String strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_preset_0_call=1", getCamInstance());
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		// The reply body is not inspected, so any non-null text counts as success.
		return text != null ? true : false;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_preset_%2$d_call=1", getCamInstance(), iPreset);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return text != null ? true : false;
	}
	
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output=false;
		String strUrl = null;
		// Any direction other than these four leaves strUrl null, and the method returns false
		// without sending a request.
		switch(pan)
		{
		case Left:			
			strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_left=1", getCamInstance());
			break;
		case Right:			
			strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_right=1", getCamInstance());
			break;
		case Up:			
			strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_up=1", getCamInstance());
			break;
		case Down:			
			strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_down=1", getCamInstance());
			break;
		}
		if(strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			output = text != null ? true : false;
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir)
	{
		boolean output=false;
		String strUrl = null;
		// Any other zoom value leaves strUrl null and returns false without a request.
		switch(dir)
		{
		case IN:
			strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_zoomin=1", getCamInstance());
			break;
		case OUT:
			strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_zoomout=1", getCamInstance());
			break;
		}
		if(strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			output = text != null ? true : false;			
		}
		return output;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output=false;
		String strUrl = null;
		// Labels other than the two focus labels send nothing and return false.
		switch(extra)
		{
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_fnear=1", getCamInstance());
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_ffar=1", getCamInstance());
			break;
		}
		if(strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			if(strHtml != null)
				output = true;
		}
		return output;
	}
}
