/*
 * Loads CUSTOM cameras as an image loop of numbered frames, and sends other call types to the
 * generic base class. The frame number comes from m_iLoopIndex, which advances by one after each
 * successful load, wraps from 99 back to 0, and resets to 0 after any failed load. Whenever the
 * index is 0, the camera detail page is requested and its response discarded before the frame
 * itself is loaded.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsOk extends CameraTrafficCamsGeneric {

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel,filenameCameras);
		}
		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel));
			CameraInterface output = new CameraTrafficCamsUsOk(context, this, strUrlRoot);
			return output;
		}
	}
	
	/**
	 * Next loop frame to request, in the range 0 to 99. It is kept per instance and starts at 0.
	 */
	int m_iLoopIndex;
	
	// constructor
	public CameraTrafficCamsUsOk(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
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
				if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
					String strRootUrl;
					String strCamName = rootInfo._camInstances.get(getCamInstance()); 
					// Load the camera page before the first frame of the image loop
					if (m_iLoopIndex == 0) {
						strRootUrl = String.format("http://www.oktraffic.org/cameras/camimg.php?fname=%1$s.jpg&width=749&height=510&valid=1&noresize=1&camdetail=1",strCamName);
						WebCamUtils.loadWebCamTextManual(strRootUrl, null, null, 15000);
					}
					
					// For camera name N and index 7, the requested frame file is N_6969_7.jpg.
					strRootUrl = String.format("http://www.oktraffic.org/cameras/show_img.php?fname=%1$s_6969_%2$d.jpg&valid=1&loop_dir=1&err_odot=0",strCamName,m_iLoopIndex);
					output = WebCamUtils.loadWebCamBitmapManual(strRootUrl, null, null, iScaleDown);
					if (output != null) {
						m_iLoopIndex++;
						// After frame 99 loads, the index returns to 0, so the next call requests
						// the detail page again first.
						if (m_iLoopIndex > 99) {
							m_iLoopIndex = 0;
						}
					} else {
						// A failed frame restarts the loop at frame 0.
						m_iLoopIndex = 0;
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
