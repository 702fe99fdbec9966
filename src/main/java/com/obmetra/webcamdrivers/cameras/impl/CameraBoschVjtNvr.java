/*
 * Finds the HTTP port of one camera behind the NVR, then leaves image fetching to the Bosch IP
 * camera base class. On a getBitmap call with no resolved root, it reads config.js and takes the
 * httpport entries in its TransDevs list. It picks the entry at the camera instance's position and
 * stores the root rewritten to that port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraBoschVjtNvr extends CameraBoschIpCamera
{
	public static final String CAMERA_BOSCH_VJT_XTCXF_NVR = "Bosch VJT-XTCXF NVR";
	
	public static class CameraProvider extends CameraBoschIpCamera.CameraProvider
	{
		public CameraProvider(String strVendor, String strModel)
		{
			super(strVendor, strModel, 797);
		}		
		
		@Override
		public int getPortOverrideCount()
		{
			return 2;
		}		
		
		@Override
		public String getPortOverrideName(int idx)
		{
			// Indexes other than 0 and 1 return null.
			String str = null;
			switch (idx)
			{
				case 0:
					str = "RTSP";
					break;
					
				case 1:
					str = "IMAGE";
					break;
			}
	    	
	    	return str;
		}
	}
	
	public CameraBoschVjtNvr(CameraProviderInterface provider, String strRoot, String strUsername, String strPassword)
	{
		super(provider, strRoot, strUsername, strPassword);
		
		// Cleared so the first getBitmap call resolves the per-camera root from config.js.
		_strRealUrlRoot = null;
	}

	@Override
	public Bitmap getBitmap(int nScreenWidth, int nScreenHeight, boolean isVisible)
	{
		// If no entry matches the instance, the root stays null and the lookup repeats on the next
		// call.
		if (_strRealUrlRoot == null)
		{
			String strJsUrl = m_strUrlRoot + "/config.js";
			String str = WebCamUtils.loadWebCamTextManual(strJsUrl, getUsername(), getPassword(), 15000);
			String strCams = StringUtils.getValueBetween(str, "TransDevs=[", "]");
			
			if (strCams != null)
			{
				// The instance is 1-based and defaults to 1; instance "2" gives cam 1, so the
				// second httpport entry is chosen.
				int cam = StringUtils.toint(m_strCamInstance, 1) - 1;
				int camCur = 0;
				
				Ptr<Integer> ptrEnd = new Ptr<Integer>(0);
				while (true)
				{
					String strPort = StringUtils.getValueBetween(strCams, "httpport\":\"", "\"", ptrEnd);
					int port = StringUtils.toint(strPort, -1);
					
					// stop once no more devices are listed
					if (port < 0)
					{
						break;
					}
					
					// A positive IMAGE override replaces every listed port, so only the entry
					// position still matters.
					int portOverride = StringUtils.toint(getPortOverrides().get("IMAGE"), -1);
					if (portOverride > 0)
					{
						port = portOverride;
					}
					
					if (cam == (camCur++))
					{
						_strRealUrlRoot = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, port);
					}
				}
			}
		}
		
		return super.getBitmap(nScreenWidth, nScreenHeight, isVisible);
	}	
}
