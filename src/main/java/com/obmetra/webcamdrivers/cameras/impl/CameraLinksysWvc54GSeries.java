/*
 * Reads frames from a camera's continuous MJPEG stream over one socket that stays open across
 * getBitmap calls. The first call after construction or logout sends a setting that switches the
 * camera to MJPEG video, and logout switches it back to MPEG-4. lostFocus closes the connection
 * whenever a frame fails, the view is hidden or the thread is interrupted, and the next getBitmap
 * reopens it.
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

public class CameraLinksysWvc54GSeries extends CameraInterface.Stub
{
public static final String CAMERA_LINKSYS_WVC54G = "Linksys WVC54G Series";
public static final String CAMERA_PLANET_ICA150 = "Planet ICA-150";

static final int CAPABILITIES = 1;
static final String URL_PATH_MJPEG = "/img/mjpeg.jpg";
static final byte[] END_MARKER = ("--" + "Se").getBytes();

/**
 * Reset by logout, so the MJPEG switch is sent again before the next stream.
 */
boolean _bSetJpegMode;
InputStream _is;
WebCamUtils.CreateSocketResponse _s;
/**
 * Frame boundary marker taken from the response headers, with END_MARKER passed as the fallback.
 */
byte[] endMarker;



	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return("May require an admin account.");
		}
	}

	public CameraLinksysWvc54GSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}


    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
    	Bitmap out = null;

    	// switch the camera to mjpeg video once
    	if (!_bSetJpegMode)
    	{
    		String strUrl = m_strUrlRoot + "/adm/file.cgi?h_videotype=mjpeg&todo=save";
    		// The reply is ignored and the flag is set even if this request fails, so the switch
    		// is tried only once per login.
    		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    		_bSetJpegMode = true;
    	}

    	if (_is == null)
    	{
    		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
    		try
    		{
    			_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
    				null, WebCamUtils.READ_TIMEOUT, null, true);
    			_is = _s.getInputStream();
    			List<Header> headers = _s.getResponseHeadersMap();
    			endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
    		}
    		catch (Exception e)
    		{
    			Log.d(TAG, "create mjpeg connection failed", e);
    		}
    	}

		// If opening the connection failed, _s stays null and null is returned, and the next call
		// tries to connect again.
		if (_s != null)
		{

   			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
   			try
   			{
   				out = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
  			}
   			catch (Exception e)
   			{
		   		// a failed read leaves out null and closes the stream below
			}

			// Closing here keeps a hidden or broken view from holding the stream open, and the
			// next visible call reconnects.
			if (!bIsVisible || out == null || Thread.currentThread().isInterrupted())
			{
				lostFocus();
			}
		}
		return(out);
	}


	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		// Setting both fields to null is what makes getBitmap open a fresh connection.
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	// switches the camera back to mpeg4 video
	@Override
	public void logout()
	{
		_bSetJpegMode = false;
		String strUrl = m_strUrlRoot + "/adm/file.cgi?h_videotype=mpeg4&todo=save";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		super.logout();
	}
}
