/*
 * Fetches frames for cameras whose root entry is marked CUSTOM, and hands every other call type to
 * the generic traffic-camera base class. The nested provider asserts that the make/model is
 * supported, then builds the driver from the context, itself and the root URL. For a custom
 * camera, the camera's mapped entry is either a full http image address, which is loaded at once,
 * or a name. For a name, the statewide camera event feed is downloaded and the image address is
 * cut from the text that follows that name. Each custom fetch ends with delayIfNeeded, passing the
 * result and the visibility flag.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsAk extends CameraTrafficCamsGeneric {

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel,filenameCameras);
		}
		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel));
			CameraInterface output = new CameraTrafficCamsUsAk(context, this, strUrlRoot);
			return output;
		}
	}
	
	// constructor
	public CameraTrafficCamsUsAk(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo != null) {
			// The do/while(false) is a block that break can leave: the custom branch breaks out,
			// so the base-class call below runs only for other call types.
			do {
				if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					String strCamDir = rootInfo._camInstances.get(getCamInstance());
					// Entries that already hold a full http address skip the feed download
					// entirely.
					if (strCamDir.startsWith("http://")) {
						output = WebCamUtils.loadWebCamBitmapManual(strCamDir, getUsername(), getPassword(), iScaleDown);
					} else {
						String strRootUrl = "http://511.alaska.gov/alaska511/mappingcomponent/getAllEvents?eventList=camera";
						String strHtml = WebCamUtils.loadWebCamTextManual(strRootUrl, null, null, 15000);
						String strCamName = getCamInstance();
						// Narrow the feed to the text between the camera name and the next "},",
						// then take the quoted imageurl value from that slice.
						strHtml = StringUtils.getValueBetween(strHtml, strCamName, "},");
						strHtml = StringUtils.getValueBetween(strHtml, "\"imageurl\":\"", "\"");
						// The check below skips loading when no image address was extracted,
						// leaving output null.
						if (strHtml != null) {
							output = WebCamUtils.loadWebCamBitmapManual(strHtml, getUsername(), getPassword(), iScaleDown);
						}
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
