/*
 * Drives a camera that streams MJPEG over one long-lived socket and takes home, pan, brightness,
 * contrast and scan commands as authenticated GET requests under /cgi-bin/action. getBitmap opens
 * the stream on its first call and keeps socketResponse, inputStream and endMarker in fields, so
 * each later call reads just the next frame from the same connection. lostFocus closes and clears
 * those fields, so the next getBitmap reconnects. Each command method builds one URL, and it
 * reports success only when the text load returns non-null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraVilarOpticamIpSeries extends CameraInterface.Stub
{
	public static final String CAMERA_VILAR_IPC1002 = "Vilar/Vipcam VS-IPC1002";
	public static final String CAMERA_EMINENT_4482 = "Eminent EM4482";
	public static final String CAMERA_OPTICAM_IP = "Opticam IP Camera";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) 
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 11;
	
	static final String URL_PATH_MJPEG = "/cgi/sf.cgi";
	
	// default multipart boundary, used when the response headers don't name one
	static final byte[] END_MARKER = "--IPCAM".getBytes();
	
	
	public CameraVilarOpticamIpSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}


	/**
	 * Stream state shared by getBitmap and lostFocus: socketResponse being null is the signal to
	 * open a new connection, and endMarker is the boundary the frame reader splits frames on.
	 */
	WebCamUtils.CreateSocketResponse socketResponse;
	InputStream inputStream;
	byte[] endMarker;
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
	
		Bitmap output = null;
	
		// Connects only when no stream is open, so a steady run of calls reuses one HTTP response
		// instead of sending a request per frame.
		if (socketResponse == null)
		{
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try
			{
				socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				inputStream = socketResponse.getInputStream();
				
				List<Header> headers = socketResponse.getResponseHeadersMap();
				// The boundary is taken from the response headers with END_MARKER as the fallback,
				// and it is fixed for the life of this connection.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}
			catch (Exception e)
			{
				// If the connection call throws, socketResponse stays null, nothing is read, and
				// null is returned; the next call tries to connect again.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if (socketResponse != null)
		{

			// The scale-down factor depends on visibility, and it is passed to the frame decoder
			// for each frame.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			try
			{
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(inputStream, false, iScaleDown, 
						endMarker, 
						null /*optional_buffer*/, 0 /*toBeDeterminedVar*/
										   							);
			}
			catch (Exception e)
			{
			}
			
			// The stream is closed when the view is hidden, when no frame was decoded (including a
			// read that threw), or when the thread is interrupted. The next visible call then
			// starts on a fresh connection.
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}
		
		return output;
	}

	@Override
	public void lostFocus()
	{
		// Nulling both fields is what makes getBitmap reconnect, and it also makes a second call
		// here work on nulls only.
		CloseUtils.close(inputStream);
		inputStream = null;
		
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}
	

	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_home";
		
		// 15000 ms timeout; any non-null text, whatever its content, counts as success.
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		return text != null;
	}


	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		String strUrl = null;
		
		// Directions other than these four leave strUrl null, so the method returns false without
		// sending a request.
		switch(pan)
		{
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_down";
			break;
		}
		
		boolean output = false;
		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			if (text != null)
				output = true;
		}
						
		return output;
	}
	

	/**
	 * The order of this array is the order passed to getExtraButtonLabel to map a button index to
	 * a label.
	 */
	static final ExtraButtons.EXTRA_LABEL[] extraLabels = 
	{
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,	
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,	
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,	
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,	
		ExtraButtons.EXTRA_LABEL.PAN_VERT	
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(extraLabels, buttonIndex);
	}
	
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		String strUrl = null;
		
		// Labels not handled here leave strUrl null, and the method returns false.
		switch(extra)
		{
		case BRIGHTNESS_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=bright_chg&CamInfo_Brightness=sub";
			break;
		case BRIGHTNESS_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=bright_chg&CamInfo_Brightness=add";
			break;
			
		case CONTRAST_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=contrast_chg&CamInfo_Contrast=sub";
			break;
		case CONTRAST_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=contrast_chg&CamInfo_Contrast=add";
			break;
			
		// These two buttons start the camera's horizontal pan scan and vertical tilt scan, not a
		// single step.
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=pan_scan";
			break;
		case PAN_VERT:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=tilt_scan";
			break;
		}

    		
    	boolean output = false;
    	if (strUrl != null)
    	{
    		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
    		
    		if (strHtml != null)
    			output = true;
    			
    	}
	
		return output;
	}

}
