/*
 * Returns camera frames in two modes. A background call closes any open stream and fetches a
 * single snapshot from its own path. A visible call reads the next frame from a long-lived MJPEG
 * connection that is opened lazily and kept in fields between calls. dropBitmapConnection closes
 * and clears that connection so the next visible call reconnects; lostFocus uses it before
 * deferring to the parent.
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

import java.io.InputStream;
import java.util.List;




public class CameraTrekAiBall extends CameraInterface.Stub
{
    /**
     * Fallback boundary bytes given to CameraUtils.getEndMarkerFromHeaders together with the
     * stream's response headers.
     */
    final static byte END_MARKER[] = "--bo".getBytes();

    public static final String CAMERA_TREK_AIBALL = "Trek Ai-Ball";
	public static final String CAMERA_SMART_I_MINI = "SMART-I Mini WiFi";
    
	final static String URL_PATH_IMAGE = "/?action=snapshot";
	final static String URL_PATH_MJPEG = "/?action=appletvstream";
    final static int CAPABILITIES = 1;

    /**
     * Connection state shared between getBitmap and dropBitmapConnection; a null _is means the
     * next visible call opens a new stream.
     */
    WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	
	public CameraTrekAiBall(CameraProviderInterface mycontext, String strUrlRoot, String strUsername, String strPassword)
	{
		super(mycontext, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		
		final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		if (!bIsVisible)
		{
			// Any open stream is closed here, so returning to visible mode always starts from a
			// fresh connection.
			dropBitmapConnection();
			String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
			output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		}
		else
		{
			if (_is==null)
			{
				String strUrlSmallImage = m_strUrlRoot + URL_PATH_MJPEG;

				try
				{
					// Opened with browser-style request headers and the shared read timeout; on
					// any failure the fields are cleared and this call returns null.
					_s = WebCamUtils.createSocketResponse(strUrlSmallImage, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					
					List<Header> l = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(l, END_MARKER);
				}
				catch (Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
					dropBitmapConnection();
				}
			}
			
			if (_is!=null)
			{
		
				try
				{
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch (Exception e)
				{ 
				}
	
				// A frame read on an interrupted thread is still returned, but the stream is
				// closed; a failed read also closes it so the next call reconnects.
				if (output!=null) 
				{
					if (Thread.currentThread().isInterrupted())
						dropBitmapConnection();
				}
				else
					dropBitmapConnection();
			}
		}
		
		

		return output;
	}

	public void dropBitmapConnection()
	{
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public void lostFocus()
	{
		dropBitmapConnection();
		super.lostFocus();
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}

	

	/**
	 * Registers the model with the CAPABILITIES value; instances are not created by this provider
	 * class.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
