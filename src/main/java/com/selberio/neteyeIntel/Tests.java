/*
 * Creates one camera instance for each make/model reported by the CameraFactory singleton, using
 * the same URL for all of them. It logs every model for which createCamera returns null, then logs
 * "done."
 */
package com.selberio.neteyeIntel;

import android.content.Context;
import android.util.Log;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

public class Tests {
	static final String TAG = Tests.class.getSimpleName();
	
	public static void createAllIpCameras(Context ctx)
	{
		String strFakeUrl = "http://www.google.com";
		
		CameraFactory fac = CameraFactory.getSingleton();
		String[] arrMakeModels = fac.getCameraMakeModels(false);

		for (String strMakeModel : arrMakeModels) 
		{
			// one-off create instance of every type of camera
			CameraInterface camInstance = 
					CameraFactory.getSingleton().createCamera(ctx, strMakeModel, strFakeUrl, null, null, "1");

			if (camInstance == null)
				Log.e(TAG, "failed to create camera for make/model: " + strMakeModel);
		}
		
		Log.d(TAG, "done.");
	}
}
