/*
 * Fetches one JPEG snapshot per call from a fixed image path under the camera's root URL, passing
 * the stored username and password with the request. The constructor sets the starting scale-down
 * state. Each getBitmap call then asks that state for the factor to use, which depends on whether
 * the view is visible.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDlinkDcs950Series extends CameraInterface.Stub
{
	static final int CAPABILITIES = 1;
	
	public static final String CAMERA_DLINK_950 = "DLink DCS-950 Series";
	public static final String CAMERA_DIGITUS_DN16030 = "Digitus DN-16030";
	public static final String CAMERA_DLINK_1110 = "DLink DCS-1110";

	/**
	 * Appended directly to m_strUrlRoot, so a root ending in a slash produces a double slash in
	 * the request path.
	 */
	static final String URL_PATH_IMAGE = "/_gCVimage.jpg";




	public CameraDlinkDcs950Series(CameraProviderInterface cameraProvider,
								   String strUrlRoot,
								   String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		// Sets the starting scale-down to 1, 1 before any frame is fetched; getBitmap later reads
		// the current factor from this same scale state.
		getScaleState().setInitialScaleDown(1, 1);



	}




////////////////////////////////////////
//  
//    Bitmap Retrieval
//  
////////////////////////////////////////




   public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
   {
		// Screen width and height are ignored here; the same snapshot path is requested every
		// time, and only the scale-down factor varies.
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE; 
												  
		// A hidden view can get a different factor from a visible one, because the scale state is
		// queried with the visibility flag.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
   	
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
   		
		return bitmap;
   }

		





////////////////////////////////////////
//
//   Camera Provider Implementation 
//
////////////////////////////////////////


   public static class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strCategory, String strModel)
      {
         super(strCategory, strModel, CAPABILITIES);
      }

   };
}
