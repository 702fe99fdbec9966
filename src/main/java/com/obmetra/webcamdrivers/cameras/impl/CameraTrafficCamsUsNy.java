/*
 * Loads images for three kinds of camera entries. CUSTOM entries get their image address from a
 * one-time redirect lookup. The token-based call type fills a fetched public token into the root
 * URL. Any other type loads the root URL directly. Every path is handled in this class; none falls
 * back to the base class's getBitmap. The resolved redirect address is cached per instance, so
 * only the first successful CUSTOM lookup makes the extra request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraTrafficCamsUsNy extends CameraTrafficCamsGeneric {

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel,filenameCameras);
		}
		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel));
			CameraInterface output = new CameraTrafficCamsUsNy(context, this, strUrlRoot);
			return output;
		}
	}
	
	/**
	 * Image address returned by the redirect lookup; null until a lookup succeeds.
	 */
	String _redirectedUrl;
	/**
	 * Static, so one list is shared by all instances. It is passed as the extra request headers on
	 * every image load.
	 */
	static ArrayList<Header> _headers;
	
	// constructor
	public CameraTrafficCamsUsNy(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
		// Let the user scale down further
		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Returns the cached address if there is one. Otherwise it requests the root URL plus the key
	 * and stores the response text itself as the image address. A null response leaves the cache
	 * empty and returns null, so the next call retries.
	 */
	String getRedirectedUrl(TrafficCamUtils.RootUrlInfo rootInfo, String strKey) {
		String strUrl;
		if (_redirectedUrl != null) {
			strUrl = _redirectedUrl;
		} else {
			String strRootUrl = rootInfo._strRootUrl;
			// For root R and key K, the lookup URL is R followed directly by K, with no separator
			// added.
			strUrl = strRootUrl + strKey;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, WebCamUtils.getFirefoxRequestHeader(), 15000);
			if (strHtml != null) {
				_redirectedUrl = strHtml;
			}
			strUrl = _redirectedUrl;
		}
		return(strUrl);
	}
		
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
			if (rootInfo == null) {
				output = null;
			} else {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				do {
					String strUrl;
					if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
						String strKey = rootInfo._camInstances.get(getCamInstance());
						strUrl = getRedirectedUrl(rootInfo, strKey);
					} else {
						if (rootInfo._call == TrafficCamUtils.CALL.TRAFFICLAND) {
							Integer camId = getCamId();
							String strPubToken = TrafficLandUtils.getPubToken(camId);
							// Without a token, break skips both loading and delayIfNeeded, and the
							// method returns null.
							if (strPubToken == null) break;
							// The root URL is a format string whose first placeholder takes the
							// token.
							strUrl = String.format(getUrlRoot(), strPubToken);
							strUrl = strUrl.replace(" ", "%20"); // encode spaces
						} else {
							strUrl = getUrlRoot();
						}
					}
					// strUrl is null only when the CUSTOM lookup failed. No load is attempted
					// then, but delayIfNeeded still runs.
					if (strUrl != null) {
						output = WebCamUtils.loadWebCamBitmapManual(
								strUrl, 
								getUsername(), getPassword(), iScaleDown,
								null,
								_headers, null);
					}

					delayIfNeeded(output, bIsVisible);
				} while (false);
			}
			return(output);
	}			 
}
