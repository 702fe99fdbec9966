/*
 * Handles Canadian traffic cameras, forcing an initial scale-down of 1 and adding a CUSTOM path
 * that loads images with a session cookie. The cookie headers live in the static g_headers, which
 * all instances share and which is guarded by the class lock. The first custom fetch that finds it
 * null obtains a cookie, builds the header list and loads the map page with it. A failed image
 * load clears g_headers, so the next call repeats the handshake. Non-custom call types defer to
 * the generic driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

public class CameraTrafficCamsCanada extends CameraTrafficCamsGeneric {

	public CameraTrafficCamsCanada(Context context, CameraProviderInterface cameraBelongsTo, String strUrlRoot)
	{
		super(context, cameraBelongsTo, strUrlRoot);

		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Null means no session yet. It is set only when a cookie was found and reset to null after a
	 * failed image load.
	 */
	static List<Header> g_headers;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap b;
		TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		if (rui == null) {
			b = null;
		}
		else {
			// Scale-down is read before the branch, but only the custom path uses this value.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			if (rui._call != TrafficCamUtils.CALL.CUSTOM) {
				b = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
			else {
				// obtain a session cookie once and share it between all cameras
				synchronized (CameraTrafficCamsCanada.class) {
					if (g_headers == null) {
						String strUrlPart2 = "https://traffic.ottawa.ca/map/cameraWindow?id=229";
						List<Header> headers = WebCamUtils.getHeaders(strUrlPart2, null, null, WebCamUtils.getFirefoxRequestHeader(), null);
						
						String strCookie = null;
						if (headers != null) {
							strCookie = WebCamUtils.getCookie(headers);
						}
						// Without a cookie, g_headers stays null, so the handshake is tried again
						// on the next custom fetch.
						if (strCookie != null) {
							g_headers = new ArrayList<Header>();
							g_headers.add(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
							g_headers.add(new Header("Cookie", strCookie));
							
							// load the map page with the new cookie
							String strUrl = "https://traffic.ottawa.ca/map/";
							WebCamUtils.loadWebCamTextManual(strUrl, null, null, g_headers, 15000);
						}
					}
				}
				b = null;
				// On this path the root URL itself is the image URL, sent with the shared cookie
				// headers.
				String strUrlRoot = getUrlRoot();
				if (strUrlRoot != null) {
					b = WebCamUtils.loadWebCamBitmapManual(strUrlRoot, getUsername(), getPassword(), iScaleDown, null, g_headers, null);
					
					if (b == null) {
						// drop the session so it is renewed on the next request
						synchronized (CameraTrafficCamsCanada.class) {
							g_headers = null;
						}
					}
				}
				delayIfNeeded(b, bIsVisible);
			}
		}
		return b;
	}
					    
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strCategory, String filenameCamerasIni)
		{
			super(strCategory, filenameCamerasIni);
		}
		   
		@Override
		public CameraInterface createCamera(Context context, String strCameraMake, String strUrlRoot, String strUsername, String strPassword, String strCamInstance)
		{
			assert(supportsCamera(strCameraMake));
			CameraInterface c = new CameraTrafficCamsCanada(context, this, strUrlRoot);
			return(c);
		}	
	}	
}
