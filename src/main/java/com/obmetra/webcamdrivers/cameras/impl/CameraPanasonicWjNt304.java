/*
 * Adapts the WV-NP240 driver to the WJ-NT304 recorder and the WV-X8570N camera, adding its own
 * capability value, a default channel and a model-specific screen width.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraPanasonicWjNt304 extends CameraPanasonicWvNp240
{
	public static final String CAMERA_PANASONIC_WV_X8570N = "Panasonic WV-X8570N";
	public static final String CAMERA_PANASONIC_WJ_NT304 = "Panasonic WJ-NT304";
	
	final static int CAPABILITIES = 21279;
	
	 @Override
	  public String getCamInstance()
	  {
	    String output = m_strCamInstance;
	    // Both null and empty instances fall back, so callers never receive an empty channel.
	    if (output == null || output.length() == 0)
	      return "1"; // default to the first channel
	       
	    return output;
	  }

	public CameraPanasonicWjNt304(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		String strMakeModel = getProvider().getCameraMakeModel();
		// Only the WV-X8570N model has its width changed here; a WJ-NT304 keeps the value set by
		// the parent.
		if (CAMERA_PANASONIC_WV_X8570N.equals(strMakeModel))
			_iScreenWidth = -1;   
	}

	/**
	 * Hands this class's CAPABILITIES value to the parent provider's constructor.
	 */
	public static class CameraProvider extends CameraPanasonicWvNp240.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
