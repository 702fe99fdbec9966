/*
 * Drives a Panasonic BB camera that accepts direct position requests, reusing
 * CameraPanasonicBlKxSeries and overriding only panning and zoom. Pan keys send an
 * nphControlCamera Direct request that names a point in a 320x240 frame, and zoom keys send
 * ZoomTele or ZoomWide. Both go out through WebCamUtils.loadWebCamTextManual with the stored
 * credentials and succeed when any reply text arrives. The nested provider registers the model
 * with CAPABILITIES and shows users a setup note about MJPEG.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPanasonicBbDirectPtz extends CameraPanasonicBlKxSeries
{

	final public static String CAMERA_BB_DIRECT_PTZ = "Panasonic BB w/Direct PTZ";
	
	final static int CAPABILITIES = 783;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return ("You must setup your camera to use MJPEG for Single Camera Refresh Rate.");
		}
	}

	public CameraPanasonicBbDirectPtz(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bRet = false;
		String strUrl = null;
		// Each direction picks a point 80 pixels left or right, or 60 pixels up or down, from the
		// frame centre (160,120). For example, Left sends x=80, y=120. Any other value sends
		// nothing and returns false.
		switch (pan)
		{
			case Left:
			{
				strUrl = m_strUrlRoot + "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=80&NewPosition.y=120&Language=0";				
				break;
			}
			case Right:
			{
				strUrl = m_strUrlRoot + "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=240&NewPosition.y=120&Language=0";				
				break;
			}
			case Up:
			{
				strUrl = m_strUrlRoot + "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=160&NewPosition.y=60&Language=0";				
				break;
			}
			case Down:
			{
				strUrl = m_strUrlRoot + "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=160&NewPosition.y=180&Language=0";
				break;
			}
			default:
				break;
		};
		
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = (strHtml != null);
		}

		return (bRet);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean bRet = false;
		String strUrl = null;
		// IN maps to ZoomTele and OUT to ZoomWide. Unlike panning, no frame size or language
		// parameter is sent.
		switch (dir)
		{
			case IN:
			{
				strUrl = m_strUrlRoot + "/nphControlCamera?Direction=ZoomTele";				
				break;
			}
			case OUT:
			{
				strUrl = m_strUrlRoot + "/nphControlCamera?Direction=ZoomWide";				
				break;
			}
			default:
				break;
		};
	
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = (strHtml != null);
		}

		return (bRet);		
	}
        
    
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent()
    {
    	return (true);
    }
}
