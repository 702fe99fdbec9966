/*
 * Logs in to a camera through a cookie-based web session, then fetches JPEG snapshots for the
 * chosen channel. The cookie header and the logged-in flag live in the HostInfo shared by this
 * class for the same URL root. The cookie and login steps run under its lock, so they are done
 * once per host. The snapshot itself is loaded after the lock is released.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class CameraTelesteMpxSeries extends CameraInterface.Stub
{
	final static int CAPABILITIES = 17;
	
	public final static String CAMERA_TELESTE_MPX_SERIES = "Teleste MPX Series";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String resStrMake, String resStrModel)
		{
			super(resStrMake, resStrModel, CAPABILITIES);
		}
	}//class

	public CameraTelesteMpxSeries(
		CameraProviderInterface kProvider,
		String strUrlRoot,
		String strUsername,
		String strPassword
	){
		super( kProvider, strUrlRoot, strUsername, strPassword);
	}
    
	static final String URL_PATH_JPEG = "/snapshot/snapshot.esp?stream=videoport&type=jpeg&channel=%1$s";
	
	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean forVisible)
	{
		final HostInfo kHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass()); 
		synchronized(kHostInfo)
		{
			//#region ensure cookie complete 
			if(kHostInfo._headers==null)
			{
				final String PATH = "/";
				String url = m_strUrlRoot + PATH;
				String cookie = WebCamUtils.getCookieManual(url, null, null, null);
				if(cookie!=null)
				{
					kHostInfo._headers = new ArrayList<Header>();
					kHostInfo._headers.add(new Header("Cookie", cookie));
					kHostInfo._bLoggedIn = false;
				}
			}
			if(kHostInfo._headers!=null&&!kHostInfo._bLoggedIn)
			{
				// Login succeeds only if the reply mentions mainpage.esp. An AUTHENTICATION ERROR
				// reply is recorded as HTTP 401, and any other reply leaves the flag false so
				// login is retried on the next call.
				final String PATH = "/login.esp?user=%1$s&pass=%2$s";
				String url = m_strUrlRoot + String.format(PATH, getUsernameUrlEncoded(),getPasswordUrlEncoded());
				String html = WebCamUtils.loadWebCamTextManual(url,null,null,kHostInfo._headers,15000);
				if(html!=null&&html.contains("mainpage.esp"))
				{
					kHostInfo._bLoggedIn = true;
				}
				else
				if(html!=null&&html.contains("AUTHENTICATION ERROR"))
				{
					WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
				}
			}
			//#endregion
		}
    	Bitmap bitmap = null;
		if(kHostInfo._bLoggedIn)
		{
	        String url = m_strUrlRoot + String.format(URL_PATH_JPEG, getCamInstance());
			int iInSampleSize = getScaleState().getScaleDown(forVisible); 
    		bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), iInSampleSize, null, kHostInfo._headers);
    		// A failed snapshot clears the shared flag, so the next call on this host logs in
    		// again with the same cookie.
    		if(bitmap==null)
    		{
    			//log in again next time
    			kHostInfo._bLoggedIn = false;
    		}
		}
		return bitmap;
	}
}//class
