/*
 * Fetches frames from an Arecont camera, either by holding open an MJPEG stream or by loading one
 * JPEG per call. The first getBitmap call asks the camera for its sensor width and height. Those
 * values fill the x1/y1 parameters of both the stream and the still-image URLs. A height of 0
 * marks a camera that gave no usable size, so it gets the plain /img.jpg path and never streams.
 * The socket and stream in _s and _is persist across getBitmap calls while the view is visible,
 * and lostFocus closes them.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraArecontAvSeries extends CameraInterface.Stub
{
	public static class CameraProvider extends ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override public String getComment() {
			return "Leave Ch.# field blank for single channel models.";
		}
	}

	final static public String CAMERA_MAKE_MODEL = "Arecont AV Series";
	final static int CAPABILITIES = 17;
	

	public CameraArecontAvSeries(CameraProviderInterface cpi,			
			String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
    }
	
	/**
	 * %1$s is the channel text, and %2$d and %3$d are the sensor width and height: channel "2" on
	 * a 1600x1200 sensor gives "/image2?res=half&x1=1600&y1=1200".
	 */
	final static String URL_PATH_IMAGE = "/image%1$s?res=half&x1=%2$d&y1=%3$d";
	final static String URL_PATH_MJPEG = "/mjpeg%1$s?res=half&x1=%2$d&y1=%3$d";
	final static String URL_PATH_IMAGE_SIMPLE = "/img.jpg";
	/**
	 * Passed as the default to CameraUtils.getEndMarkerFromHeaders when the MJPEG connection
	 * opens.
	 */
	final static byte[] END_MARKER = "--fb".getBytes();
	
	/**
	 * -1 means not yet queried, and 0 means the query failed, so each size is probed at most once
	 * per instance.
	 */
	int _iSensorWidth = -1;
	int _iSensorHeight = -1;
	
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	
 	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
        Bitmap output = null;

		// A reply such as "sensorwidth=1600" is cut after "=" and parsed to 1600. Unparseable text
		// becomes 0, which sends later calls to the simple JPEG path.
		if (_iSensorWidth < 0)
		{
			String strUrl = m_strUrlRoot + "/get?sensorwidth";
			String strSensorWidth = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
        			15000);
			String strTmp = StringUtils.getValueBetween(strSensorWidth, "=", null);
			_iSensorWidth = StringUtils.toint(strTmp, 0);
			
			if (_iSensorWidth > 0)
			{
    			strUrl = m_strUrlRoot + "/get?sensorheight";
    			String strSensorHeight = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
            			15000);
    			strTmp = StringUtils.getValueBetween(strSensorHeight, "=", null);
    			_iSensorHeight = StringUtils.toint(strTmp, 0);
			}
			else
			{
				// Setting height to 0 stops the probe from repeating and selects /img.jpg below.
				_iSensorHeight = 0;
			}
		}
		
		if (bIsVisible && _iSensorHeight != 0)
		{
	        // The stream opens only once and is reused by later calls until lostFocus clears _is.
	        // A failed connect leaves _is null, so the next call retries.
	        if (_is == null)
	        {
	        	String strCamInstance =
	        		m_strCamInstance == null ? "" : m_strCamInstance;
	        	String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strCamInstance,
	        			_iSensorWidth, _iSensorHeight);
				try {
	        		_s = WebCamUtils.createSocketResponse(
	        				strUrl, getUsername(), getPassword(), null, 
	        				WebCamUtils.READ_TIMEOUT, null, true);
	        		_is = _s.getInputStream();
	        		List<Header> headers = _s.getResponseHeadersMap();

	        		endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
	        	} catch (Exception e) {
	        		Log.d(TAG, "create mjpeg connection failed", e);
	        	}        	
	        }
	        
	        if (_is != null)
	        {
	        	int iScaleDown = getScaleState().getScaleDown(bIsVisible);        	
	
		    	try { 
		    		output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
		    	} catch (Exception e) {}
		    	
		    	// Closing after a failed read or an interrupt makes the next visible call open a
		    	// fresh connection.
		    	if (output == null || Thread.currentThread().isInterrupted())
		    	{
		        	lostFocus();
		    	}
	        }
		}
		else
		{
			// Still-image mode must not leave a stream open, so any live connection is dropped
			// first.
			lostFocus();
			
			String strUrl;
			if (_iSensorHeight == 0)
			{
				strUrl = m_strUrlRoot + URL_PATH_IMAGE_SIMPLE;
			}
			else
			{
	        	String strCamInstance =
	        		m_strCamInstance == null ? "" : m_strCamInstance;
	        	strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strCamInstance,
	        			_iSensorWidth, _iSensorHeight);
			}

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        	output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), 
        			iScaleDown);
		}
		
    	return output;
	}
 	
 	@Override
 	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
 		return true;
 	}
 	
	@Override
	public void lostFocus()
	{
	    CloseUtils.close(_is);
	    _is = null;

		WebCamUtils.close(_s);
	    _s = null;
	}
	
}
