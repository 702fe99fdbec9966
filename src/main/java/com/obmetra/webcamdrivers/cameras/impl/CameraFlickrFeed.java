/*
 * Shows the newest photo from Flickr's public photo feed, filtered by the tags held as the camera
 * instance. getBitmap fetches the feed text at most once per refresh period and pulls out the
 * first image address. It downloads that image only when the address changes, keeping the bitmap,
 * address and fetch time in instance fields between calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraFlickrFeed extends CameraInterface.Stub {

	public static final String CAMERA_MAKE_MODEL = "Photo Feed: Flickr.com";

	static final int REFRESH_PERIOD = 4000;

	// Public photo feed; the tags from the Ch.# field are appended.
	static final String ROOT_URL = "http://api.flickr.com/services/feeds/photos_public.gne?format=csv&tagmode=any&tags=";

	Bitmap g_lastBitmap;
	long g_lastUpdate;
	String g_lastUrl;


	static final int CAPABILITIES = 145;

	
	

	

	/**
	 * The root URL, username and password arguments are ignored, and no credentials are passed to
	 * the parent.
	 */
	public CameraFlickrFeed(CameraProviderInterface infoProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(infoProvider, null, null, null);
		// start with no tags
		super.setCamInstance("");
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Host/IP fields are ignored (defaults to flickr.com). Enter optional tags in the Ch.# field, separate tags with commas.";
		}
	}

	@Override
	public void setCamInstance(String strCamInstance) {

		// remove spaces from flickr tags.
		if ("1".equals(strCamInstance))
			strCamInstance = "";
		else if (strCamInstance != null)
			strCamInstance = strCamInstance.replaceAll(" ", "");

		super.setCamInstance(strCamInstance);
	}
	
	@Override
	public String getUrlRoot() {
		if (m_strUrlRoot == null) {
			String strCamInstance = getCamInstance();
			m_strUrlRoot = "http://www.flickr.com/tags=" + strCamInstance;
		}
		return m_strUrlRoot;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		// Example: last fetch at 10000 ms and now 13000 ms gives 3000, which is not over 4000, so
		// the cached bitmap is returned without any network call.
		if (g_lastBitmap == null || System.currentTimeMillis() - g_lastUpdate > REFRESH_PERIOD) {
			String strTag = getCamInstance();
			String strPhotoPage = WebCamUtils.loadWebCamTextManual(ROOT_URL + strTag,
					null, null, 15000);
			// A failed fetch returns null even when a cached bitmap exists, and it leaves the
			// fetch time unchanged so the next call tries again.
			if (strPhotoPage == null) 
				return output;
			int iIndex = 0;
			iIndex = strPhotoPage.indexOf("src=\\\"", iIndex);
			if (iIndex > 0) {
				iIndex += "src=\\\"".length(); // skip past the escaped src=" of the first image
				int iIndex247End = strPhotoPage.indexOf("\\\"", iIndex);
				String strUrl = strPhotoPage.substring(iIndex, iIndex247End);
				if (!strUrl.equals(g_lastUrl)) {
					g_lastUrl = strUrl;
					g_lastBitmap = null;
				}
			}
			// Set even when no image address was found, so a feed without images is not requested
			// again until the period passes.
			g_lastUpdate = System.currentTimeMillis();
		}

		// Also retries an earlier failed download, because a failed load leaves the cache null.
		if (g_lastBitmap == null && g_lastUrl != null) {
			g_lastBitmap = WebCamUtils.loadWebCamBitmapManual(g_lastUrl,null,null,1);
		}
		output = g_lastBitmap;
		return output;
	}


	@Override
	public String getUrlWebAdmin() {
		return "http://www.flickr.com";
	}

}
