/*
 * Drives the extra buttons of an Edimax IC-1510 network camera: steps for brightness, saturation
 * and contrast, plus a "more options" submenu of lighting modes. A button press builds a request
 * on the camera's form endpoint and sends it with the stored credentials. The three image values
 * are read once from the camera's settings page into fields, then changed by 5 and clamped to
 * 0–100 before each send, so later presses work from the cached values rather than rereading the
 * camera.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

public class CameraEdimax1510 extends CameraHamaEdimaxLogilink 
{
	public static final String CAMERA_EDIMAX_IC1510 = "Edimax IC-1510";
	
	static final int CAPABILITIES = 20481;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}	
	}
	
	/**
	 * Order gives the button index used by getExtraButtonLabel; MORE_OPTIONS is what opens the
	 * submenu below.
	 */
	static final EXTRA_LABEL[] g_extraLabels = 
	{
		EXTRA_LABEL.BRIGHTNESS_DECR, EXTRA_LABEL.BRIGHTNESS_INCR,
		EXTRA_LABEL.SATURATION_DECR, EXTRA_LABEL.SATURATION_INCR,
		EXTRA_LABEL.CONTRAST_DECR, EXTRA_LABEL.CONTRAST_INCR,
		EXTRA_LABEL.MORE_OPTIONS,
	};
	
	/**
	 * Returned by getExtraButtonList only when the label matches MORE_OPTIONS; any other label,
	 * null included, gives null.
	 */
	static final EXTRA_LABEL[] g_extraLabelsMore = 
	{
		EXTRA_LABEL.INDOOR_60HZ_MODE, EXTRA_LABEL.INDOOR_50HZ_MODE,
		EXTRA_LABEL.OUTDOOR_MODE,
	} ;

	public CameraEdimax1510(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL getExtraButtonLabel(
			int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) 
	{
		EXTRA_LABEL[] output = null;
		if(EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsMore;
		return output;
	}
	

	/**
	 * -1 means not yet read; getCurrentValues fetches the page only while brightness is still
	 * negative.
	 */
	int _iBrightness = -1;
	int _iSaturation = -1;
	int _iContrast = -1;

	// reads the current image settings from the camera page once; later calls reuse the cached values
	boolean getCurrentValues()
	{
		boolean bSuccess = true;
		
		if(_iBrightness < 0)
		{
			String strUrl = m_strUrlRoot + "/camera_left.asp";
		    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		    if(strHtml != null)
		    {
		    	String strValue = StringUtils.getValueBetween(strHtml, "\"b_value\" value=\"", "\"");
		    	_iBrightness = StringUtils.toint(strValue, -1);
		    	
		    	_iContrast = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"c_value\" value=\"", "\""), -1);
		    	_iSaturation = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"s_value\" value=\"", "\""), -1);
		    }
		    // A missing page or unparsed brightness reports failure and leaves brightness at -1,
		    // so the next press tries the fetch again.
		    if(_iBrightness < 0)
			    bSuccess = false;
		}
		
		return bSuccess;
	}
	
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) 
	{
		boolean output = false;
		
		String strUrl = null;
		int iStep = 5;
		switch(extra)
		{
		case OUTDOOR_MODE: 				
			strUrl = m_strUrlRoot + "/form/camera?frequency=0&autoexposure=ON"; 
			break;
		case INDOOR_50HZ_MODE:		
			strUrl = m_strUrlRoot + "/form/camera?frequency=50&autoexposure=ON"; 
			break;
		case INDOOR_60HZ_MODE:		
			strUrl = m_strUrlRoot + "/form/camera?frequency=60&autoexposure=ON"; 
			break;
	
		case BRIGHTNESS_DECR:
		case BRIGHTNESS_INCR:
			if(getCurrentValues())
			{
				// The cache is updated before sending, e.g. cached 98 plus 5 gives 103, clamped to
				// 100, sent as b_value=100; a failed send still keeps 100.
				_iBrightness += (extra == EXTRA_LABEL.BRIGHTNESS_INCR) ? iStep : -iStep;
				_iBrightness = Math.max(_iBrightness, 0);
				_iBrightness = Math.min(_iBrightness, 100);
				strUrl = m_strUrlRoot + "/form/camera?b_value=" + _iBrightness;
			}
			break;
			
		case SATURATION_DECR:
		case SATURATION_INCR:
			if(getCurrentValues())
			{
				_iSaturation += (extra == EXTRA_LABEL.SATURATION_INCR) ? iStep : -iStep;
				_iSaturation = Math.max(_iSaturation, 0);
				_iSaturation = Math.min(_iSaturation, 100);
				strUrl = m_strUrlRoot + "/form/camera?s_value=" + _iSaturation;
			}
			break;
	
		case CONTRAST_DECR:
		case CONTRAST_INCR:
			if(getCurrentValues())
			{
				_iContrast += (extra == EXTRA_LABEL.CONTRAST_INCR) ? iStep : -iStep;
				_iContrast = Math.max(_iContrast, 0);
				_iContrast = Math.min(_iContrast, 100);
				strUrl = m_strUrlRoot + "/form/camera?c_value=" + _iContrast;
			}
			break;
		default:
			break;
		}
		
		// Labels not handled, or a failed value read, leave the URL null, so nothing is sent and
		// false is returned.
		if(strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		    // Success means only that the camera sent back some text, not that the setting took
		    // effect.
		    output = (strHtml != null);
		}
		
		return output;
	}

	

}
