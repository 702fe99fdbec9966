/*
 * Driver for a state feed: CUSTOM entries are handled in this class, and other call types go to
 * the generic base class. In the CUSTOM branch the root page is fetched and the camera's mapped
 * instance is looked up. No bitmap is assigned there, so that branch returns null after
 * delayIfNeeded.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsMo extends CameraTrafficCamsGeneric {

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel,filenameCameras);
		}
		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel));
			CameraInterface output = new CameraTrafficCamsUsMo(context, this, strUrlRoot);
			return output;
		}
	}
	
	// constructor
	public CameraTrafficCamsUsMo(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
			// A null root entry returns null without making any request.
			if (rootInfo == null) {
				output = null;
			} else {
				do {
					if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
						String strHtml = WebCamUtils.loadWebCamTextManual(rootInfo._strRootUrl, null, null, 15000);
						String strCamInstance = rootInfo._camInstances.get(getCamInstance());
						
						// output is still null at this point, so delayIfNeeded always receives a
						// null result for CUSTOM cameras.
						delayIfNeeded(output, bIsVisible);
						break;
					}
					// Non-CUSTOM call types use the base-class loading.
					output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				} while (false);
			}
			return(output);
	}			 
}
