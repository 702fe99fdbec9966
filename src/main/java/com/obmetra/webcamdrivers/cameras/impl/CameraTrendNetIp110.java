/*
 * Streams frames from a persistent MJPEG connection at a fixed path, opening it on the first call
 * or after it was closed. The open stream and its boundary marker live in fields shared with
 * lostFocus, which closes and clears them. A call that is not visible, that gets no frame, or that
 * runs on an interrupted thread closes the stream after its read, so hidden views reconnect on
 * each call. Audio comes from a separate class built from the root URL and credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraTrendNetIp110 extends CameraTrendNetIp410n422Series
{
	public final static String CAMERA_TRENDNET_110 = "TRENDnet TV-IP110 Series";
	public final static String CAMERA_ZONET_ZVC7610 = "Zonet ZVC7610";
	public final static String CAMERA_FITI_CS131 = "Fitivision CS131";
	
	
	final static String URL_PATH_MJPEG = "/cgi/mjpg/mjpeg.cgi";
	final static int CAPABILITIES = 21007;

    /**
     * A null _is means no stream is open and getBitmap must connect first.
     */
    WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	
	public CameraTrendNetIp110(CameraProviderInterface mycontext, String strUrlRoot, String strUsername, String strPassword)
	{
		super(mycontext, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;

		if (_is==null)
		{
			String strUrlSmallImage = m_strUrlRoot + URL_PATH_MJPEG;
	
			try
			{
				// No extra request headers are sent; a failure is only logged, leaving _is null so
				// this call returns null.
				_s = WebCamUtils.createSocketResponse(strUrlSmallImage, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				
				List<Header> l = _s.getResponseHeadersMap();
				// END_MARKER is not declared here and comes from the superclass chain.
				endMarker = CameraUtils.getEndMarkerFromHeaders(l, END_MARKER);
			}
			catch (Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if (_is!=null)
		{
			// Scale is computed only once a stream exists to read from.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			try
			{
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
			catch (Exception e)
			{ 
			}

			
			// Example: a hidden view reads one frame, then the stream is closed and the next call
			// opens a new one; a visible view keeps it open while frames keep arriving.
			if (!bIsVisible || output==null || Thread.currentThread().isInterrupted())
				lostFocus();

		}
		return output;
	}

	@Override
	public void lostFocus()
	{
		// Clearing both fields makes the next getBitmap take the reconnect path.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public AudioStub createAudio()
	{
		AudioStub output = new AudioTrendNet422Series(m_strUrlRoot, getUsername(), getPassword());
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
