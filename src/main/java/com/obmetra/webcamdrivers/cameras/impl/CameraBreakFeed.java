/*
 * Shows a slideshow of still images listed in a public photo RSS feed, ignoring host, login and
 * port. All instances share the static URL list, index, bitmap and timestamps, guarded by a lock
 * on the class. The feed is re-read every 12 minutes (720000 ms) or whenever no bitmap is held,
 * and the shown image advances every 4 seconds, wrapping at the end of the list.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

//
// Break.com feed: http://feeds.feedburner.com/break/pictures
//
public class CameraBreakFeed extends CameraInterface.Stub
{
	public final static String CAMERA_MAKE_MODEL = "Photo Feed: Break.com";
	final static String ROOT_URL = "http://feeds.feedburner.com/break/pictures";
	static long g_lastPoll = 0;
	final static int POLL_PERIOD = 1000 * 60 * 12;
	static long g_lastUpdate = 0;
	final static int REFRESH_PERIOD = 1000 * 4;
	static List<String> g_lastUrls = null;
	static Bitmap g_lastBitmap = null;
	static int g_lastIndex = 0;
	static final int CAPABILITIES = 129;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strVendor, String strModel)
		{
			super(strVendor, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "NOTE: Host and IP fields are ignored.";
		}
	}

	public CameraBreakFeed(CameraProviderInterface provider, String strRoot, String strUsername, String strPassword)
	{
		// Root and credentials are discarded; getUrlRoot returns a fixed site instead.
		super(provider, null, null, null);
		
		super.setCamInstance("");
	}	
	
    @Override
   	public void setCamInstance(String strInstance)
   	{
       	// Instance "1" is treated as the empty default, and any other value loses its spaces, e.g.
       	// "a b" becomes "ab".
       	if ("1".equals(strInstance))
       	{
       		strInstance = "";
       	}
       	else if (strInstance != null)
       	{
       		strInstance = strInstance.replaceAll(" ", "");
       	}
       	
       	super.setCamInstance(strInstance);
   	}	
	
	@Override
	public String getUrlRoot()
	{
		return "http://www.break.com";
	}

	@Override
	public String getUrlWebAdmin()
	{
		return getUrlRoot();
	}	

	@Override
	public Bitmap getBitmap(int nScreenWidth, int nScreenHeight, boolean isVisible)
	{
		synchronized (CameraBreakFeed.class)
		{
			// load list of urls if necessary
			if ((g_lastBitmap == null) || (System.currentTimeMillis() - g_lastPoll > POLL_PERIOD))
			{
				// The list and index are reset before the download, so a failed fetch leaves an
				// empty list and returns null without updating g_lastPoll, and the next call
				// retries.
				g_lastUrls = new ArrayList<String>();
				g_lastIndex = 0;
				
				String str = ROOT_URL;
				str = WebCamUtils.loadWebCamTextManual(str, null, null, 15000);
				if (str == null)
				{
					return null;
				}
				
				// parse and get URLs of all still images
				final String subStoryPic = "img src=\"";
				int iStart = 0;
				while (true)
				{
					iStart = str.indexOf(subStoryPic, iStart);
					// A match at position 0 ends the scan, as does -1 when no more tags exist.
					if (iStart <= 0)
					{
						break;
					}
					
					// find end
					iStart += subStoryPic.length();
					int iEnd = str.indexOf("\"", iStart);
					
					// push current URL
					String strUrl = str.substring(iStart, iEnd);
					// Only images hosted on break.com are kept, with the _thumb100 part removed
					// from each URL.
					if (strUrl.contains("break.com"))
					{
						strUrl = strUrl.replace("_thumb100", "");
						g_lastUrls.add(strUrl);
					}
					
					// set up for next
					iStart = iEnd;
				}
				
				g_lastPoll = System.currentTimeMillis();
			}
			
			// get the next image if necessary
			if (((g_lastBitmap == null) || (System.currentTimeMillis() - g_lastUpdate > REFRESH_PERIOD)) && (g_lastUrls != null) && (g_lastUrls.size() > 0))
			{
				String strUrl = g_lastUrls.get(g_lastIndex++);
				g_lastBitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, 1);
				
				// With three URLs, fetching index 2 raises the index to 3, which wraps back to 0.
				if (g_lastIndex >= g_lastUrls.size())
				{
					g_lastIndex = 0;
				}
				
				g_lastUpdate = System.currentTimeMillis();
			}
		}
		
		return g_lastBitmap;
	}
}
