/*
 * Adds a CUSTOM fetch path for Belgian traffic cameras on top of the generic traffic-camera
 * driver. Missing root info yields null, and other call types fall through to the base class. The
 * custom path downloads an overview page and extracts the current image suffix from it. It then
 * combines that suffix with the camera number mapped from this camera's instance to build the
 * image URL. The provider creates this driver for each supported make.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsBelgium extends CameraTrafficCamsGeneric {

	public CameraTrafficCamsBelgium(Context context, CameraProviderInterface cameraBelongsTo, String strUrlRoot)
	{
		super(context, cameraBelongsTo, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap b;
		TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		if (rui == null) {
			b = null;
		}
		else if (rui._call != TrafficCamUtils.CALL.CUSTOM) {
			b = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		else {
			b = null;
			
			// The camera number is looked up in the root info's instance map by this camera's
			// instance key.
			String strCamNumber = rui._camInstances.get(getCamInstance());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			// the overview page holds the current image name suffix, which follows "_01_"
            byte ab[] = WebCamUtils.loadWebCamBinary("http://www.verkeerscentrum.be/verkeersinfo/camerabeelden/antwerpen", null, null, null, null);
			try {
				String str = new String(ab);
				int iPos = str.indexOf("_01_");
				// The check is greater than zero, so a missing marker skips the image. The suffix
				// runs from just after the marker up to the next .jpg, so _01_1234.jpg gives 1234
				// and the URL Camera_<number>_1234.jpg. Any exception, such as a null download or
				// no .jpg after the marker, leaves b null.
				if (iPos > 0) {
					String str2 = str.substring(iPos+4, str.indexOf(".jpg", iPos+4));
					String strUrl = "http://www.verkeerscentrum.be/camera-images/Camera_"+strCamNumber+"_"+str2+".jpg";
					b = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				}
			} catch (Exception e) {
			}
			// The delay runs for every custom fetch, whether or not a bitmap was loaded.
			delayIfNeeded(b, bIsVisible);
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
			CameraInterface c = new CameraTrafficCamsBelgium(context, this, strUrlRoot);
			return(c);
		}	
	}
}
