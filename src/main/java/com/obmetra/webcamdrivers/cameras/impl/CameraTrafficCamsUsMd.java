/*
 * Loads images for one county traffic system whose camera entries are CUSTOM. It passes every
 * other camera, including CUSTOM entries with a different root host, to the generic base class.
 * The image address is rebuilt on every call: the root page is fetched, the current capture key is
 * extracted from it, and the key is combined with the mapped camera instance into a capture JPEG
 * address. The image request carries browser-style headers that are built on the first call and
 * reused afterwards.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraTrafficCamsUsMd extends CameraTrafficCamsGeneric {

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel,filenameCameras);
		}
		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel));
			CameraInterface output = new CameraTrafficCamsUsMd(context, this, strUrlRoot);
			return output;
		}
	}
	
	// constructor
	public CameraTrafficCamsUsMd(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
			if (rootInfo == null) {
				output = null;
			} else {
				do {
					if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
						String strRootUrl = getUrlRoot();
						// Only this host takes the custom path. Other CUSTOM roots reach no break
						// and fall through to the base-class call below.
						if (strRootUrl.contains("atms.montgomerycountymd.gov")) {
							// Page holds the current capture key, image url is built from key and camera instance
							String strHtml = WebCamUtils.loadWebCamTextManual(strRootUrl, null, null, 15000);
							// The key is the text between the capture path and the next dot in the
							// page.
							strHtml = StringUtils.getValueBetween(strHtml, "/jpgcap/capture/", ".");
							String strCamInstance = rootInfo._camInstances.get(m_strCamInstance);
							// For key K and instance C, the format gives a path ending in
							// capture/K.C.jpg.
							strHtml = String.format("http://atms.montgomerycountymd.gov/jpgcap/capture/%1$s.%2$s.jpg", strHtml, strCamInstance);

							int iScaleDown = getScaleState().getScaleDown(bIsVisible);
							// Browser-like headers sent with the image request
							if (m_headers == null) {
								// The list is created once and kept in m_headers, so the Referer
								// always stays the root URL seen on the first call.
								m_headers = new ArrayList<Header>();
								m_headers.add(new Header("Accept", "image/webp,*/*;q=0.8"));
								m_headers.add(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
								m_headers.add(new Header("Referer", strRootUrl));
							}
							// The header list goes in as the sixth argument, and the other extra
							// arguments are null.
							output = WebCamUtils.loadWebCamBitmapManual(
									strHtml, 
									null, null, iScaleDown,
									null, m_headers, null);

							delayIfNeeded(output, bIsVisible);
							break;
						}
					}
					output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				} while (false);
			}
			return(output);
	}			 
}
