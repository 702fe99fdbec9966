/*
 * Serves French traffic cameras, taking a CUSTOM path only for root URLs with one specific prefix
 * and otherwise deferring to the generic driver. The custom path requests a media redirect for the
 * camera's id and reads the Location header to learn the current video file. It then derives a
 * still image URL from that file. _strLastVideoUrl remembers the last video that produced an
 * image, so an unchanged redirect can reuse the LastBitmapCache bitmap for the root URL without
 * downloading.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.List;

public class CameraTrafficCamsFrance extends CameraTrafficCamsGeneric {

    /**
     * Set only after a still was loaded successfully, and compared against each new redirect
     * target.
     */
    String _strLastVideoUrl;
	public CameraTrafficCamsFrance(Context context, CameraProviderInterface provider, String strUrlRoot)
	{
		super(context, provider, strUrlRoot);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		if (rui == null) {
			output = null;
		}
		else if (rui._call != TrafficCamUtils.CALL.CUSTOM
		  || (!rui._strRootUrl.startsWith("http://filmsgieat.viewsurf.com")) )	{
			output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		else {
			// The id sent in the redirect request is the value mapped from this camera's instance
			// key.
			String strCamInstance = rui._camInstances.get(m_strCamInstance);

			// the redirect target is the current video; its still image shares the name
			String strUrl = String.format("http://gieat.viewsurf.com?id=%1$s&action=mediaRedirect", strCamInstance);
	        List<Header> headers = WebCamUtils.getHeaders(strUrl, null, null, null, null);
	        if (headers != null) {
		        String strRedirectedUrl = WebCamUtils.getHeaderValue(headers, "Location");
		        // A missing Location header leaves output null, but the delay below still runs
		        // because headers were received.
		        if (strRedirectedUrl == null) {
		        }
		        else {
		        	if (StringUtils.equals(strRedirectedUrl, _strLastVideoUrl)) {
		        		// same video as last time, reuse the cached bitmap
		        		output = LastBitmapCache.getLastBitmap(getUrlRoot());
		        		// A cache miss falls through to a fresh download even when the video is
		        		// unchanged.
		        		if (output != null) {
		        			return output;
		        		}
		        	}
		            // Only .mp4 targets produce an image. For example, clip.mp4 tries clip.jpg
		            // first and, if that fails, clip_tn.jpg.
		            if (strRedirectedUrl.endsWith(".mp4")) {
		    	        strUrl = strRedirectedUrl.replace(".mp4", ".jpg");
		    	        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		    	        output = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown);
		    	        
		    	        if (output == null) {
		    	        	strUrl = strUrl.replace(".jpg", "_tn.jpg");
		    	        	output = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown);
		    	        }
		    	        if (output != null) {
		    	        	_strLastVideoUrl = strRedirectedUrl;
		    	        }
		            }
		        }
		        // Skipped when the redirect request returned no headers, and also when a cached
		        // bitmap was returned early.
		        delayIfNeeded(output, bIsVisible);
	        }
		}
		return output;
	}

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strCategory, String filenameCamerasIni)
		{
			super(strCategory, filenameCamerasIni);
		}

		@Override
		public CameraInterface createCamera(Context context, String strCameraMake,
				String strUrlRoot, String strUsername, String strPassword,
				String strCamInstance) {
			assert(supportsCamera(strCameraMake));
			CameraInterface c = new CameraTrafficCamsFrance(context, this, strUrlRoot);
			return(c);
		}	
	}
}
