/*
 * Reuses the inherited camera driver for all image retrieval and adds one flag reporting that
 * background and foreground bitmap methods differ. A nested provider registers the listed models
 * with this driver's own capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDlinkDcs900to1kSeries extends CameraTrendNetIp100n200Series
{
	/**
	 * Passed unchanged to the provider base constructor, so every model registered through this
	 * provider gets this one value.
	 */
	static final int CAPABILITIES = 4097;
	
	public static final String CAMERA_920 = "DLink DCS-920 Series";
	public static final String CAMERA_900 = "DLink DCS-900 Series";
	public static final String CAMERA_1000 = "DLink DCS-1000 Series";
	public static final String CAMERA_ELRO_C800 = "Elro C800";
	public static final String CAMERA_ELRO_C901 = "Elro C901";
	public static final String CAMERA_C54NETCAM = "Conceptronic C54NETCAM";
	public static final String CAMERA_GENIUS_300 = "Genius 300";	



	public CameraDlinkDcs900to1kSeries(CameraProviderInterface cameraProvider,
					String strUrlRoot,
					String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);			
	}      



	/**
	 * Fixed at true for every model of this driver, whatever the URL or credentials.
	 */
	public boolean isBackgroundForegroundBitmapMethodsDifferent() 
	{
		return true;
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
