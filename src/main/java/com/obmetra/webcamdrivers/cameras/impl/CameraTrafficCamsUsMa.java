/*
 * Loads images for CUSTOM cameras from a statewide JSON camera feed, and falls back to the generic
 * base class for other call types. The feed text is kept in a per-site HostInfo object and reused
 * for two minutes, so cameras on the same site can share one download. While holding that object's
 * lock, the code scans the feed entry by entry for a name matching the trimmed camera instance. It
 * then picks the larger or the full JPEG address depending on visibility. The chosen address is
 * unescaped and loaded after the lock is released.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraTrafficCamsUsMa extends CameraTrafficCamsGeneric {

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel,filenameCameras);
		}
		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel));
			CameraInterface output = new CameraTrafficCamsUsMa(context, this, strUrlRoot);
			return output;
		}
	}
	
	// constructor
	public CameraTrafficCamsUsMa(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}

	// Feed entries look like {"mdotId":"...","name":"...","fullJpeg":"...","hugeJpeg":"..."}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
			if (rootInfo == null) {
				output = null;
			} else {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				do {
					if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
						String strUrl = null;

						// The feed text is cached per host for two minutes
						HostInfo hostInfo = HostInfo.getHostInfo(m_strSiteName, getClass());
						// Holding the lock across both the refresh and the scan stops cameras of
						// the same site from refreshing together or scanning while the cached text
						// is being replaced.
						synchronized (hostInfo) {
							// Refresh when nothing is cached or the cache is older than 120000 ms.
							// A failed download keeps the old text and timestamp, so the next call
							// tries again.
							if ((hostInfo._miscString == null) || (System.currentTimeMillis() - hostInfo._miscTime > 120000L)) {

								try {
									// The feed request uses HTTP 1.1. The finally block sets the
									// thread back to 1.0 even if loading throws, so later requests
									// on this thread are not affected.
									WebCamUtils.setThreadLocalHttpVersion("1.1");
									String strRootUrl = "https://dotfeeds.state.ma.us/api/trafficland1?type=json";
									String strHtml = WebCamUtils.loadWebCamTextManual(strRootUrl, null, null, 15000);
									if (strHtml != null) {
										hostInfo._miscString = strHtml;
										hostInfo._miscTime = System.currentTimeMillis();
									}
								} finally {
									WebCamUtils.setThreadLocalHttpVersion("1.0");
								}
							}
														
							if (hostInfo._miscString != null) {
								String strCamName = m_strCamInstance.trim();							
								// pIndex carries the search position from one cut to the next. The
								// loop ends when no further entry is found or the position turns
								// negative.
								Ptr<Integer> pIndex = new Ptr<Integer>(0);
								do {
									// Each entry is cut from its mdotId key up to the closing
									// "}},", so the name and JPEG fields are searched only within
									// that one entry.
									String strCam = StringUtils.getValueBetween(hostInfo._miscString, "{\"mdotId\":\"", "}}," , pIndex);
									if (strCam == null) break;
									String strName = StringUtils.getValueBetween(strCam, "\"name\":\"", "\"");
									if (strName != null) strName = strName.trim();
									// Both the instance and the feed name are trimmed before
									// comparing, so surrounding spaces do not prevent a match.
									if (StringUtils.equals(strCamName, strName)) {
										// Visible cameras get the hugeJpeg address and hidden ones
										// the fullJpeg address.
										if (bIsVisible) {
											strUrl = StringUtils.getValueBetween(strCam, "\"hugeJpeg\":\"", "\"");
										} else {
											strUrl = StringUtils.getValueBetween(strCam, "\"fullJpeg\":\"", "\"");
										}
										break;
									}
								} while (pIndex.get() >= 0);
							}
						}
						
						if (strUrl != null) {
							strUrl = strUrl.replaceAll("\\\\u0026", "&");
							output = WebCamUtils.loadWebCamBitmapManual(
									strUrl, 
									null, null, iScaleDown);
						}

						// delayIfNeeded runs even when no matching camera was found, in which case
						// it receives a null bitmap.
						delayIfNeeded(output, bIsVisible);
						break;
					}
					output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				} while (false);
			}
			return(output);
	}			 
}
