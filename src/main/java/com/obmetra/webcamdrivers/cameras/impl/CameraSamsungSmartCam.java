/*
 * Driver variant that reuses CameraSamsung2 but forces fixed credentials: the username is always
 * admin and the password is cut to its first 8 characters.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSamsungSmartCam extends CameraSamsung2
{
	public static final String CAMERA_SAMSUNG_SMARTCAM = "Samsung SmartCam";

	final static int CAPABILITIES = 271;


	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
				{
				new CameraProviderInterface.CompatibleMakeModel("Samsung", "Samsung SNH-P6410BN", CAMERA_SAMSUNG_SMARTCAM),
				new CameraProviderInterface.CompatibleMakeModel("Samsung", "Samsung SNH-1011N", CAMERA_SAMSUNG_SMARTCAM),
				};
	}

	public CameraSamsungSmartCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		// Example: abcdefghij becomes abcdefgh; null stays null, and the supplied username is
		// ignored.
		super(provider, strUrlRoot, "admin", strPassword == null ? null : strPassword.length() > 8 ? strPassword.substring(0, 8) : strPassword);
	}




	public static class CameraProvider extends CameraSamsung2.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}

		@Override
		public String getComment()
		{
			// Shown to users so they enter the key that the constructor truncates.
			return "Username is always 'admin' and password is first 8 characters of Private Key.";
		}
	}
}
