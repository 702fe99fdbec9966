/*
 * Adds the Edimax IC-7001 entry, which reuses the Hama/Edimax/Logilink parent driver and only
 * changes how the light buttons behave. The light buttons send an IR_ctrl update to the camera's
 * param.cgi, and every other button goes to the parent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraHamaEdimax7001 extends CameraHamaEdimaxLogilink
{
	/**
	 * This capability value is handed to the provider stub for this model.
	 */
	static final int CAPABILITIES = 13;
	
	public static final String CAMERA_EDIMAX_IC7001 				= "Edimax IC-7001";
	public static final String CAMERA_EDIMAX_IC7113 				= "Edimax IC-7113";
	public static final String CAMERA_EDIMAX_IC3140 				= "Edimax IC-3140";
	public static final String CAMERA_EDIMAX_IC5150 				= "Edimax IC-5150";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	/**
	 * Lists the Medion P86019 as a rebranded camera that is served by the IC-7001 entry.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Medion", "Medion P86019", 		CAMERA_EDIMAX_IC7001),
		};
	}

	public CameraHamaEdimax7001(CameraProviderInterface caller, String strUrlRoot, String strUsername, String strPassword)
	{
		super(caller, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		boolean bWasVisible = false;
		String strUrl = null;
		switch(extraLabel)
		{
			// LIGHT_ON has no value of its own, so it falls through and sends the same IR_ctrl=2
			// request as LIGHT_AUTO.
			case LIGHT_ON:
			case LIGHT_AUTO:
				// IR_ctrl = 2 (= auto)
				// IR_ctrl = 0 (= off) 
				strUrl = new StringBuilder(String.valueOf(m_strUrlRoot))
					.append("/camera-cgi/admin/param.cgi?action=update&IR_ctrl=2")
					.toString();
				break;

			case LIGHT_OFF:
				strUrl = new StringBuilder(String.valueOf(m_strUrlRoot))
					.append("/camera-cgi/admin/param.cgi?action=update&IR_ctrl=0")
					.toString();
				break;

			// Any other button is handled by the parent driver, and the parent's return value
			// becomes this method's result.
			default:
				bWasVisible = super.extraButtonKeyDown(extraLabel);
				break;
		}
		
		// The URL is only set by a light case, so the request is only sent for those buttons. The
		// reply text is ignored, and the method returns true even if the request fails.
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bWasVisible = true;
		}
		
		return(bWasVisible);
	}
}
