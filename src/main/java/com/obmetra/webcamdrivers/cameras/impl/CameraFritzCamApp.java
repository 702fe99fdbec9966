/*
 * Loads JPEG snapshots from /picture.jpg in one of two ways and switches a light through POSTs to
 * /control. Method 0 sends the username and password with browser-like request headers. Method 1
 * first logs in by posting the lowercase hex MD5 of the password to /login, keeps the returned
 * Set-Cookie value in _strVersion2Cookie, and sends it as a Cookie header. getBitmap tries method
 * 0 and then method 1 until one returns an image, and stores the one that worked in _iBitmapMethod
 * so later calls use only that method.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.util.ArrayList;
import java.util.List;

public class CameraFritzCamApp extends CameraInterface.Stub
{
	public static final String		CAMERA_FRITZ_CAM_APP	= "FRITZ! Cam App";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final int				CAPABILITIES	= 1;
	static final String				URL_PATH_IMAGE	= "/picture.jpg";
	
	/**
	 * Button order here sets which label each button index gets when looked up through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[]	g_extraLabels	= new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON, };
	
	/**
	 * -1 means no method has produced an image yet; it is only set from a non-null result, so once
	 * it is 0 or 1 it never goes back to -1.
	 */
	int _iBitmapMethod = -1;
	/**
	 * Null means method 1 must log in again before fetching.
	 */
	String _strVersion2Cookie;
	
	public CameraFritzCamApp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Returns null for any method number other than 0 or 1, and records the method only when it
	 * yields a bitmap.
	 */
	public Bitmap getBitmapMethod(int iBitmapMethod, int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		switch (iBitmapMethod)
		{
			case 0:
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
				List<Header> headers = WebCamUtils.getFirefoxRequestHeader();
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers);
				break;
			}
			
			case 1:
			{
				// log in with the md5 of the password to obtain a session cookie
				if (_strVersion2Cookie == null)
				{
					try
					{
						// Redirects are turned off only for the login post; the finally block
						// turns them back on even if the post throws, so later requests still
						// follow redirects.
						WebCamUtils.setAllowRedirect(false);
						String strPw = EncodingUtils.md5EncodeHex(getPassword()).toLowerCase();
						
						String strPost = String.format("pw=%1$s", strPw);
						String strUrl = m_strUrlRoot + "/login";
						ArrayList<Header> responseHeaders = new ArrayList<Header>();
						WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, strPost, responseHeaders);
						// If this yields null, the fetch below is skipped and method 1 returns
						// null for this call.
						_strVersion2Cookie = WebCamUtils.getHeaderValue(responseHeaders, "Set-Cookie");
					}
					finally
					{
						WebCamUtils.setAllowRedirect(true);
					}
				}
				
				if (_strVersion2Cookie != null)
				{
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
					ArrayList<Header> headers = new ArrayList<Header>();
					headers.add(new Header("Cookie", _strVersion2Cookie));
					output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers);
					// Dropping the cookie on a failed load makes the next method-1 call log in
					// again, which recovers from an expired session.
					if (output == null)
						_strVersion2Cookie = null;
				}
				
				break;
			}
		}
		
		if (output != null)
			_iBitmapMethod = iBitmapMethod;
		
		return output;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		if (_iBitmapMethod == -1)
		{
			// With no method known yet, method 0 is tried first; method 1 runs only if method 0
			// returned null.
			for (int i = 0; i <= 1 && output == null; i++)
			{
				output = getBitmapMethod(i, iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		else
		{
			output = getBitmapMethod(_iBitmapMethod, iScreenWidth, iScreenHeight, bIsVisible);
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
		boolean output = false;
		String strPost = null;
		switch (extra)
		{
			case LIGHT_OFF:
				strPost = "light=off";
				break;
			
			case LIGHT_ON:
				strPost = "light=on";
				break;
		}
		
		// Labels other than LIGHT_ON and LIGHT_OFF leave strPost null, so nothing is sent and
		// false is returned.
		if (strPost != null)
		{
			ArrayList<Header> headers = new ArrayList<Header>();
			// The session cookie is added only if a method-1 login has already set it.
			if (_strVersion2Cookie != null)
				headers.add(new Header("Cookie", _strVersion2Cookie));
			String strUrl = m_strUrlRoot + "/control";
			WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000, strPost);
			// Success is judged only by an HTTP 200 status on the last response WebCamUtils
			// recorded, which is this POST.
			if (WebCamUtils.getLastUrlResponse().getStatusCode() == 200)
				output = true;
			else
				output = false;
		}
		
		return output;
	}
}
