/*
 * Controls a camera server through its pda.cgi pages. The first image request logs in with
 * URL-encoded credentials to get a session cookie. That cookie and the same credential query
 * string are then reused for image fetches and pan commands. getHeaders lazily fills both m_strKey
 * and the cached header list, so it must run before gotoPreset or panKeyDown, which read those
 * fields directly. An image fetch that fails after all retries clears the headers, so the next
 * fetch logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

public class CameraICAMView2 extends CameraInterface.Stub
{
	public static final String	CAMERA_ICAMVIEW2	= "ICAMView (2)";

	final static int 			CAPABILITIES = 29;

	final static String URL_PATH_IMAGE = "/pda.cgi?%1$s&page=image&cam=%2$s";

	/**
	 * Cached Cookie header list: null until the first login, and reset to null after an image
	 * fetch fails.
	 */
	List<Header> m_headers;
	/**
	 * The credential query string is built only once per instance, so later credential changes do
	 * not reach it.
	 */
	String m_strKey;
	
	public CameraICAMView2(CameraProviderInterface cameraProvider, String strUrlRoot,
			String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	public List<Header> getHeaders()
	{
		if (m_headers == null)
		{
			if (m_strKey == null)
			{
				String strUsernameUrlEncoded = getUsernameUrlEncoded();
				// With no username, the query sends empty user and password fields instead of an
				// encoded password.
				if (strUsernameUrlEncoded == null || strUsernameUrlEncoded.length() == 0)
					m_strKey = "user=&password=";
				else
					m_strKey = "user=" + strUsernameUrlEncoded + "&password=" + getPasswordUrlEncoded();
			}
			
			String strUrlPost = m_strUrlRoot + "/pda.cgi?page=select&" + m_strKey + "&submit=Apply";

			String strCookie = WebCamUtils.getCookieManual(strUrlPost, null, null, null);

			// If no cookie comes back, the list is left empty but is still cached until an image
			// fetch fails.
			m_headers = new ArrayList<Header>();
			if (strCookie != null)
				m_headers.add(new Header("Cookie", strCookie));
		}

		return m_headers;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;
		
		List<Header> headers = getHeaders();
		if (headers == null)
			return null;
		
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_strKey, getCamInstance());

		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		// serialize image requests across all instances
		synchronized(CameraICAMView2.class)
		{
			// retry up to 5 times until an image is loaded
			for (int iRetry = 0; iRetry < 5; iRetry++)
			{
				// All five attempts run under a class-wide lock, so one camera's retries hold up
				// the image fetches of every other instance.
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, null, null, iScaleDown, null, m_headers, null);
				if (bitmap != null)
					break;
			}
		}
		
		if (bitmap == null)
		{
			// Clearing the headers forces getHeaders to post the login again on the next call, so
			// a lost session can be recovered.
			m_headers = null;			
		}
		
		return bitmap;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrlPost = m_strUrlRoot + String.format("/run_hotspot.cgi?%1$s&cam=%2$s&target=%3$d", m_strKey, getCamInstance(), iPreset);
		
		// Presets authenticate with username and password rather than the cookie; any response
		// text within 15 seconds counts as success.
		String strConfirmation = WebCamUtils.loadWebCamTextManual(strUrlPost, getUsername(), getPassword(), 15000);
		boolean bSuccess = (strConfirmation != null);
		return bSuccess;
	}

	public boolean panKeyDown(PanDirection type)
	{
		String strUrlPost = null;
		switch (type)
		{
			case Left:
				// Command codes are 1 up, 2 down, 3 left and 4 right; any other direction leaves
				// the URL null and returns false.
				strUrlPost = m_strUrlRoot + String.format("/pda.cgi?%1$s&page=execute&cam=%2$s&command=3", m_strKey, getCamInstance());
				break;
			case Right:
				strUrlPost = m_strUrlRoot + String.format("/pda.cgi?%1$s&page=execute&cam=%2$s&command=4", m_strKey, getCamInstance());
				break;
			case Up:
				strUrlPost = m_strUrlRoot + String.format("/pda.cgi?%1$s&page=execute&cam=%2$s&command=1", m_strKey, getCamInstance());
				break;
			case Down:
				strUrlPost = m_strUrlRoot + String.format("/pda.cgi?%1$s&page=execute&cam=%2$s&command=2", m_strKey, getCamInstance());
				break;
		}

		boolean bSuccess = false;
		if (strUrlPost != null)
		{
			// Sends the cached cookie headers without calling getHeaders, so this relies on a
			// prior image fetch.
			String strConfirmation = WebCamUtils.loadWebCamTextManual(strUrlPost, null, null, m_headers, 15000);
			bSuccess = (strConfirmation != null);
		}
		
		return bSuccess;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strDefaultPort)
		{
			super(strCategory, strDefaultPort, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "Must upgrade to firmware CV91.7B06 or CV73.7A02 or newer.";
		}
	}
}
