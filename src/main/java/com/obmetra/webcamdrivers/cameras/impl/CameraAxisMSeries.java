/*
 * Extends the CameraAxis driver for Axis M-series cameras. A static table maps three Axis models
 * to one shared display name. The light extra buttons become requests to the camera's lightcontrol
 * CGI, and any other button falls through to the parent driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraAxisMSeries extends CameraAxis
{
	public static final String CAMERA_AXIS_M_SERIES = "Axis M Series IP Cam";

	public static CameraProviderInterface.CompatibleMakeModel[]
	getCompatibleMakeModels()
	{
	return(new CameraProviderInterface.CompatibleMakeModel[]
			{
			new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M1031", CAMERA_AXIS_M_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M1054", CAMERA_AXIS_M_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M1065", CAMERA_AXIS_M_SERIES),
			});
	}

	public CameraAxisMSeries(
			CameraProviderInterface cameraProvider,
			String strUrlRoot,
			String strUsername,
			String strPassword)
	{
	super(
		cameraProvider,
		strUrlRoot,
		strUsername,
		strPassword);
	}

	/**
	 * LIGHT_ON sends action L1:-100 and LIGHT_OFF sends L1:-0. Either returns true once the
	 * request call returns, without checking its result. Other labels return whatever CameraAxis
	 * returns.
	 */
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra_label)
	{
	boolean bReturn = false;
	String strCGI = null;
		switch(extra_label)
			{
			case LIGHT_ON:
				strCGI = "action=L1:-100";
				break;
			case LIGHT_OFF:
				strCGI = "action=L1:-0";
				break;
			default:
				break;
			}
	if(strCGI!=null)
		{
		String strUrl = m_strUrlRoot + "/axis-cgi/io/lightcontrol.cgi?" + strCGI;
		WebCamUtils.loadWebCamTextManual(
				strUrl,
				getUsername(),
				getPassword(),
				15000);
		bReturn = true;
		}
	else
		{
		bReturn = super.extraButtonKeyDown(extra_label);
		}
	return(bReturn);
	}

	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
	return(true);
	}


    /**
     * Adds nothing of its own; it passes category and model straight to the CameraAxis provider.
     */
    public static class CameraProvider extends CameraAxis.CameraProvider
	{
	public CameraProvider(String strCategory, String strModel)
		{
		super(strCategory, strModel);
		}
	}

}
