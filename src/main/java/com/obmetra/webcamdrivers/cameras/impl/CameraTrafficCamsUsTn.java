/*
 * Loads camera images in one of two ways. The token-based call type fills a shared public token
 * into its root URL, which is a format string. Any other call type loads the root URL directly.
 * The token is scraped from an embed script page and held in static fields shared by every
 * instance, and it expires ten minutes after it was fetched. getBitmap never calls the base
 * class's getBitmap.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsTn extends CameraTrafficCamsGeneric {

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel,filenameCameras);
		}
		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel));
			CameraInterface output = new CameraTrafficCamsUsTn(context, this, strUrlRoot);
			return output;
		}
	}
		
	// constructor
	public CameraTrafficCamsUsTn(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}

	
	/**
	 * Token lifetime: 10 × 60 × 1000 = 600000 ms.
	 */
	static final long TOKEN_LIMIT_MILLIS = 10 * 60 * 1000;
	/**
	 * Time in ms when g_strPubToken was stored. It only matters while the token is non-null.
	 */
	static long g_lastPubToken;
	/**
	 * Cached token shared by all instances; null until fetched and after it expires.
	 */
	static String g_strPubToken;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			do {
					if (rootInfo._call == TrafficCamUtils.CALL.TRAFFICLAND) {
						// Need a token
						if (getPubToken() == null) break;
						String strUrl  = String.format(getUrlRoot(), getPubToken());
						output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
					} else {
						String strUrl = getUrlRoot();
						output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
					}
					delayIfNeeded(output, bIsVisible);
				} while (false);
		}
		return(output);
	}	

	// Token is read from the embed script's "&pubtoken=" parameter and cached for TOKEN_LIMIT_MILLIS
	public static String getPubToken() {
		long currMillis = System.currentTimeMillis();
		if ((g_strPubToken != null) && (currMillis - g_lastPubToken >= TOKEN_LIMIT_MILLIS)) {
			g_strPubToken = null;
		}
		if (g_strPubToken == null) {
			String strHtml = WebCamUtils.loadWebCamTextManual("http://embed.trafficland.com/tdot/trafficland_singlecam.php?webid=8400&key=YOUR_TRAFFICLAND_KEY&ver=5", null, null, 15000);
			if (strHtml != null) {
				int iStart = strHtml.indexOf("&pubtoken=");
				// The token runs from just after "&pubtoken=" to the next "&". For example, text
				// containing "&pubtoken=abc&ver" yields abc. If either marker is not found, the
				// old value stays unset.
				if (iStart > 0) {
					iStart += "&pubtoken=".length();
					int iEnd = strHtml.indexOf("&", iStart);
					if (iEnd > 0) {
						g_strPubToken = strHtml.substring(iStart, iEnd);
						g_lastPubToken = currMillis;
					}
				}
			}
		}
		return(g_strPubToken);
	}
}
