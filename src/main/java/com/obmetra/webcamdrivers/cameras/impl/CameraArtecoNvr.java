/*
 * Streams MJPEG from an Arteco NVR through the CameraStubMjpeg base, which calls getMjpegUrl to
 * build each stream URL. A login POST yields a cookie header, and HostInfo shares it with every
 * camera on the same URL root. resetPathsIfNeeded discards that cookie after five minutes. On the
 * first decoded frame, getBitmap halves the frame size while it still covers the screen. If it
 * halved at all, it resets the paths so the next URL carries the smaller szx/szy size.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraArtecoNvr extends CameraStubMjpeg
{
	public static class CameraProvider extends ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}		
	}

	final static public String CAMERA_ARTECO_NVR = "Arteco NVR";
	final static int CAPABILITIES = 17;
    final static String URL_PATH_MJPEG = "/arteco-mobile/camera.fcgi?serverId=1&camera=%1$d&mode=1&qty=95&fps=%2$s";
    final static String SIZE_PARAM = "szx=%1$d&szy=%2$d";
	
	public CameraArtecoNvr(CameraProviderInterface cpi,			
			String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
    }
	
	@Override
	void resetPaths(boolean bResetJpeg, boolean bResetMjpeg)
	{
		HostInfo.clear(m_strUrlRoot);
		resetAudioPathsFfmpeg();

		_headers = null;
		super.resetPaths(bResetJpeg, bResetMjpeg);
	}

	// drop the cached login session once it is older than five minutes
	void resetPathsIfNeeded()
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hi)
		{
			// _miscTime is stamped in getSession when the cookie is stored.
			if (hi._headers != null && System.currentTimeMillis() - hi._miscTime > 5 * 60 * 1000)
				resetPaths(true, true);
		}
	}

	List<Header> getSession()
	{
		resetPathsIfNeeded();

		// The instance copy is checked first. Under the host lock, a cookie already fetched by
		// another camera is reused before logging in. An empty cookie leaves _headers null, so
		// getMjpegUrl returns null.
		if (_headers == null)
		{
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			synchronized(hi)
			{
				if (hi._headers != null)
					_headers = hi._headers;
				else
				{
					String strUrl = m_strUrlRoot + "/arteco-mobile/login.fcgi"; 
					String strPost = String.format("serverId=1&username=%1$s&password=%2$s",
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
					
					String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, strPost);
					
					if (!StringUtils.isEmpty(strCookie))
					{
						List<Header> headers = new ArrayList<Header>();
						headers.add(new Header("Cookie", strCookie));
						hi._headers = headers;
						_headers = headers;
						hi._miscTime = System.currentTimeMillis();
					}
				}
			}
		}
		
		return _headers;
	}
	
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String output = null;

		if (getSession() != null)
		{
			// The channel field is 1-based and the URL's camera is 0-based. A blank field defaults
			// to 1 and becomes camera 0, and "3" becomes 2.
			int iCamInstance =
	    		StringUtils.toint(m_strCamInstance, 1) - 1;
		
			String strFps = bIsVisible ? "10" : "1";
			output = m_strUrlRoot + String.format(URL_PATH_MJPEG,
					iCamInstance, strFps);

			// Set only after the first frame has been measured in getBitmap.
			if (_iImageWidth > 0)
				output += "&" + String.format(SIZE_PARAM, _iImageWidth, _iImageHeight);
		}

    	return output;
	}
	
	int _iImageWidth = -1;
	int _iImageHeight = -1;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		
		if (output != null && _iImageWidth < 0)
		{
			_iImageWidth = output.getWidth();
			_iImageHeight = output.getHeight();
			boolean bChanged = false;
			// A 1920x1080 frame on an 800x480 screen halves once to 960x540. A second halving to
			// 480 would fall below 800, so the loop stops.
			while (_iImageWidth / 2 >= iScreenWidth && _iImageHeight / 2 >= iScreenHeight)
			{
					_iImageWidth /= 2;
					_iImageHeight /= 2;
					bChanged = true;
			}
			
			if (bChanged)
			{
				// Forces the stream to reconnect with the reduced size, since the base stub builds
				// the URL through getMjpegUrl.
				resetPaths(true, true);
			    getScaleState().setInitialScaleDown(1, 1);
			}
		}
		
		return output;
	}

}
