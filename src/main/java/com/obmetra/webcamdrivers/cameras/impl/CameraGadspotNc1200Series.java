/*
 * Fetches frames in two ways, chosen by whether the view is visible. When it is hidden, any open
 * stream is closed and a single JPEG is loaded from the motion=0 URL. When it is visible, one
 * MJPEG connection to the motion=1 URL is opened and kept in _s and _is across calls, and each
 * call reads one frame from it. A failed read or an interrupted thread calls lostFocus, which
 * closes the connection, so the next visible call opens a new one.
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

public class CameraGadspotNc1200Series extends CameraInterface.Stub
{
	public static final String		CAMERA_MAKE_MODEL	= "Gadspot NC-1200 Series";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final int				CAPABILITIES	= 1;
	static final String				URL_PATH_MJPEG	= "/cgi-bin/getimage.cgi?motion=1";
	static final String				URL_PATH_IMAGE	= "/cgi-bin/getimage.cgi?motion=0";
	
	WebCamUtils.CreateSocketResponse	_s;
	InputStream					_is;
	/**
	 * Frame boundary for the open stream, taken from its response headers with END_MARKER_BINARY
	 * passed in, and used on every read from the stream.
	 */
	byte[]						endMarker;
	
	public CameraGadspotNc1200Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		
		if (!bIsVisible)
		{
			// Closes the stream first, so switching to the hidden view does not leave the MJPEG
			// connection open.
			lostFocus();
			
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else
		{
			if (_s == null)
			{
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				
				try
				{
					// If this throws, _s stays null, so no frame is read and the connection is
					// tried again on the next visible call.
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				}
				catch (Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			
			if (_s != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				try
				{
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch (Exception e)
				{
				}
				
				if (output == null || Thread.currentThread().isInterrupted())
					lostFocus();
			}
		}
		
		return output;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// Returns true because hidden and visible calls fetch frames in different ways: a single
		// JPEG versus a kept-open MJPEG stream.
		return true;
	}
	
	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		// Fields are cleared so the next visible getBitmap sees _s as null and reconnects.
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
}
