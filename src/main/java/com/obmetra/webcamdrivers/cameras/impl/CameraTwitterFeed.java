/*
 * Shows the newest photo from a public photo feed rather than from a camera. It scrapes the feed
 * page for the first "photo-mini" image source, can switch that source to the full-size version,
 * and downloads it. The URL, bitmap and scrape time are static, so every instance shares one cache
 * under the class lock. The page is re-read at most once per REFRESH_PERIOD, and the image is
 * re-downloaded only when the URL changes or the last download failed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTwitterFeed extends CameraInterface.Stub {

	/**
	 * Milliseconds between page scrapes; a call made within 4000 ms of the last scrape reuses the
	 * cached state.
	 */
	static final int REFRESH_PERIOD = 4000;
	public static final String CAMERA_MAKE_MODEL = "Photo Feed: Twitter.com";

	static final int CAPABILITIES = 129;
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
				super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "NOTE: Host/IP fields are ignored.";
		}
    }
    
	/**
	 * Shared by all instances and read or written only inside the synchronized block in getBitmap.
	 */
	static String g_lastUrl;
	static Bitmap g_lastBitmap;
	static long g_lastUpdate;

	public CameraTwitterFeed(CameraProviderInterface providerInterface, 
			String strUrlRoot, String strUsername, String strPassword) {
		super(providerInterface, null, null, null);

		// For fields that API does not use (e.g. user/password/hostname/port #),
		// we ensure they are empty (null) so they are not saved.
		super.setCamInstance("");
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		// "1" is treated as an empty instance
		if ("1".equals(strCamInstance))
			strCamInstance="";
		else if (strCamInstance!=null)
			strCamInstance = strCamInstance.replaceAll(" ", "");
		
		// Null passes through unchanged, and any other value has all its spaces removed, so "my
		// feed" is stored as "myfeed".
		super.setCamInstance(strCamInstance);
	}

	static final String ROOT_URL = "http://twitpic.com/";
	/**
	 * Returns a fixed address whatever root was supplied; the scrape itself uses ROOT_URL.
	 */
	@Override
	public String getUrlRoot() {
		return "http://www.twitter.com";
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap = null;

		synchronized (CameraTwitterFeed.class) {
			if (g_lastBitmap==null
				||
				System.currentTimeMillis()-g_lastUpdate > REFRESH_PERIOD) {

				String strUrl;
				strUrl = ROOT_URL;
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				
				// A failed page load returns null without updating g_lastUpdate, so the next call
				// scrapes again at once.
				if (strHtml==null)
					return bitmap;
	
				int iStart, iEnd;
	
				iStart = 0;
	
				iStart = strHtml.indexOf("\"photo-mini\"", iStart);
	
				// When the marker is not found, the previous g_lastUrl and bitmap are kept, but
				// g_lastUpdate still advances.
				if (iStart>0) {
					iStart = strHtml.indexOf("src=\"", iStart);
					iStart += "src=\"".length();
					iEnd = strHtml.indexOf("\"", iStart);
	
					strUrl = strHtml.substring(iStart, iEnd);
		
					// Visible views ask for the full-size image by rewriting "thumb" to "full", so
					// ".../thumb/a.jpg" becomes ".../full/a.jpg". Switching visibility therefore
					// changes the URL and forces a new download.
					if (bIsVisible)
						strUrl = strUrl.replace("thumb", "full");
		
					if (!strUrl.equals(g_lastUrl)) {
						g_lastUrl = strUrl;
						g_lastBitmap = null;
					}
				}
				g_lastUpdate = System.currentTimeMillis();
			}
	
			// Also runs after a failed download, because that leaves g_lastBitmap null, so the
			// image is retried on the next call even inside the refresh period.
			if (g_lastBitmap==null && g_lastUrl!=null) {
				g_lastBitmap = WebCamUtils.loadWebCamBitmapManual(g_lastUrl, null, null, 1);
			}
			bitmap = g_lastBitmap;
		}
		return bitmap;
	}

	@Override
	public String getUrlWebAdmin() {
		return getUrlRoot();
	}
}
