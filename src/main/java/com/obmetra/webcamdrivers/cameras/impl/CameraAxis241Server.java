/*
 * Drives the pan/tilt, presets and I/O trigger ports of Axis video servers by building ptz.cgi and
 * port.cgi URLs and fetching them with WebCamUtils.loadWebCamTextManual. gotoPreset queries the
 * server's preset list, caches it in _presets, and maps a 1-based index onto it. A pan key down
 * starts a continuous pan-tilt move that runs until panKeyUp sends a zero move, so the two calls
 * must be paired. The extra buttons offer a trigger-options menu whose entries switch the I/O
 * ports.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

public class CameraAxis241Server extends CameraAxis2400Server
{
	public static final String CAMERA_MAKE_MODEL = "Axis 241S Server";
	public static final String CAMERA_AXIS_P7214 = "Axis P7214 Video Encoder";
	public static final String CAMERA_AXIS_Q7XXX = "Axis Q7xxx Video Encoder";
	public static final String CAMERA_AXIS_M7014 = "Axis M7014 Video Encoder";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, 21279);
		}
	}

	public CameraAxis241Server(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Preset numbers read from the server. The field stays null until a query returns text, so a
	 * failed query is retried on the next gotoPreset.
	 */
	ArrayList<Integer> _presets;
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		List<Header> headers = getHeadersPtz();
		if(_presets==null)
		{
			String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&query=presetposcam", getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
			if(strHtml!=null)
			{
				_presets = new ArrayList<Integer>();
				final String PRESET = "presetposno";
				int iStart = 0;
				// At most ten presets are read from the response.
				for(int i=0; i<10; i++ )
				{
					iStart = StringUtils.indexOf(strHtml, PRESET, iStart, true);
					if(iStart<0)
					{
						break;
					}
					int iEnd = strHtml.indexOf("=", iStart);
					String strValue = strHtml.substring(iStart, iEnd);
					// If the text does not parse, the entry's 1-based position is used instead, so
					// the third entry falls back to 3.
					int iValue = StringUtils.toint(strValue, i+1);
					_presets.add(iValue);
				}
			}
		}
		
		int i = iPreset;
		// An index beyond the cached list is sent unchanged. With presets [4,7], iPreset 2 sends 7
		// and iPreset 3 sends 3.
		if(_presets!=null && ((iPreset - 1) < _presets.size()) )
		{
			i = _presets.get(iPreset - 1);
		}
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&gotoserverpresetno=" + i, getCamInstance());
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
		// Returns true whatever the server answers.
		return true;
	}


	@Override
 	public boolean panKeyDown(PanDirection pan)
 	{
		boolean output = false;
		int iPanAmount = 75;
		int iTiltAmount = 50;
 		
 		String strCam = getProvider().getCameraMakeModel();
 		
 		// Q7xxx encoders use speeds of 10 and 7 instead of 75 and 50.
 		if(CAMERA_AXIS_Q7XXX.equals(strCam))
 		{
 			iPanAmount = 10;
 			iTiltAmount = 7;
 		}

 		
		String strUrl = null;
		switch(pan)
		{
		case Left :
 			// The parameter is "pan,tilt". Left and Down negate the amount, so Left on a Q7xxx
 			// sends "-10,0".
 			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=-"
 					+ iPanAmount + ",0&camera="
 					+ getCamInstance();
			
			break;
		case Right :
 			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove="
 					+ iPanAmount + ",0&camera="
 					+ getCamInstance();
			break;
		case Up :
 			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,"
 					+ iTiltAmount + "&camera="
 					+ getCamInstance();
			break;
		case Down :
 			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,-"
 					+ iTiltAmount + "&camera="
 					+ getCamInstance();
			break;		
 		}
 		
 		// Any direction other than the four handled leaves strUrl null, so false is returned and
 		// no request is made.
 		if(strUrl!=null)
 		{
 			final List<Header> headers = getHeadersPtz();
 			
 			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);		
 			output = true;
 		}
		
		return output;
 	}
 	
 	@Override
	public boolean panKeyUp(PanDirection pan)
	{
 		final List<Header> headers = getHeadersPtz();
		// A zero move stops motion in every direction, so the pan argument is not used.
		String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,0&camera="
				+ getCamInstance(); 		
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);		
		return true;
	}

	
	/**
	 * The only top-level extra button, which opens the trigger list.
	 */
	static final EXTRA_LABEL g_extraLabels[] =
	{
		EXTRA_LABEL.TRIGGER_OPTIONS
	};
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		// Any label other than the trigger-options label yields null.
		EXTRA_LABEL[] output = null;
		if(EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel))
		{
			output = ExtraButtons.g_extraLabelsTriggers;
		}
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra)
	{
		boolean output = false;
	
		String strUrl = null;
		switch(extra)
		{
		case TRIGGER_ON :
		case TRIGGER_OFF :
		{
			boolean value = extra == EXTRA_LABEL.TRIGGER_ON;
			// Port 1 is set with "/" for on and "\" for off. Port 2 below follows the same
			// pattern.
			strUrl = m_strUrlRoot + "/axis-cgi/io/port.cgi?action=1:" + (value ? "/" : "\\");
			break;
		}
		case TRIGGER2_ON :
		case TRIGGER2_OFF :
		{
			boolean value = extra == EXTRA_LABEL.TRIGGER2_ON;
			strUrl = m_strUrlRoot + "/axis-cgi/io/port.cgi?action=2:" + (value ? "/" : "\\");
			break;
		}
		}
	
		if(strUrl!=null)
		{
			// This request carries no PTZ headers. Success depends only on getting a non-null
			// response.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strHtml!=null)
			{
				output = true;
			}
			else
			{
				output = false;
			}
		}
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
}
