/*
 * Loads images for CUSTOM cameras on a state road-weather system by scraping a summary page, and
 * delegates other call types to the generic base class. Every fetch downloads the whole summary
 * page and finds the text "Vid-" followed by the camera's mapped instance. Everything from there
 * up to the next ".jpg" becomes the image file name, which is appended to the system's image
 * directory address.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsMt extends CameraTrafficCamsGeneric {

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel,filenameCameras);
		}
		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel));
			CameraInterface output = new CameraTrafficCamsUsMt(context, this, strUrlRoot);
			return output;
		}
	}
	
	// constructor
	public CameraTrafficCamsUsMt(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo != null) {
			do {
				if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
					String strCamInstance = rootInfo._camInstances.get(getCamInstance());
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					String strHtml = WebCamUtils.loadWebCamTextManual("http://rwis.mdt.mt.gov/scanweb/SWCameraSummary.asp?Pageid=CamSummary", null, null, 15000);
					
					// Search the summary page for the camera's image file name
					try {
						// A null page or a missing ".jpg" makes a call below throw. The empty
						// catch swallows the exception, leaving output null and still reaching
						// delayIfNeeded.
						String strFind = "Vid-" + strCamInstance;
						int iStart = strHtml.indexOf(strFind);
						// When no match is found, indexOf returns -1 and loading is skipped.
						if (iStart > 0) {
							int iEnd = strHtml.indexOf(".jpg",iStart);
							// For instance C and page text containing Vid-C_01.jpg, the substring
							// is Vid-C_01 and the ".jpg" is added back.
							String strUrl = strHtml.substring(iStart, iEnd) + ".jpg";
							strUrl = "http://rwis.mdt.mt.gov/ScanWeb/Wx/images/" + strUrl;
							output = WebCamUtils.loadWebCamBitmapManual(
									strUrl, 
									getUsername(), getPassword(), iScaleDown);
						}
					} catch (Exception e) {
					}

					delayIfNeeded(output, bIsVisible);
					break;
				}
				output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			} while (false);
		}
		return(output);
	}			 
}
