/*
 * Drives an Orite PT-300 camera by reusing CameraAviosys9000n9100Series and replacing its movement
 * and extra-button commands with this model's MoveCam.cgi requests. Each command builds one URL
 * from m_strUrlRoot and fetches it through WebCamUtils.loadWebCamTextManual with the stored
 * credentials. It counts any returned text as success and does not read the reply.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraOritePt300 extends CameraAviosys9000n9100Series
{

	final public static String CAMERA_ORITE_PT300 = "Orite PT-300";

	final static int CAPABILITIES = 4111;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraOritePt300(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		// Assigned after super(...) returns, so MJPEG mode holds even if the parent constructor
		// sets this flag.
		m_bUseMjpeg = true;
	}

	final static String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";

	final static String URL_PATH_MJPEG = "/GetData.cgi?Status=false";

	final static byte END_MARKER[] = "--WIN".getBytes();

	@Override
	public boolean gotoHomePosition()
	{
		// Home is sent with Step=0, and the reply's content is not checked.
		String strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Home&Step=0";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// iPreset is appended unchecked, so preset 3 yields ...&Num=3 and no range check happens
		// here.
		String strUrl = m_strUrlRoot + "/MoveCam.cgi?PresetPoint&Move&Num=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}
		
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bRet = false;
		String strUrl = null;
		// Each of the four directions asks for a move of Step=10. Any other PanDirection leaves
		// strUrl null, so no request is sent and false is returned.
		switch (pan)
		{
			case Left:
			{
				strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Left&Step=10";
				break;
			}
			case Right:
			{
				strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Right&Step=10";				
				break;
			}
			case Up:
			{
				strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Up&Step=10";
				break;
			}
			case Down:
			{
				strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Down&Step=10";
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


	/**
	 * Array order sets the button indices: 0 is PAN_HORZ, 1 PAN_VERT, 2 PATROL and 3 STOP.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] =
	{ 
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		// Handling of indices outside 0..3 is left to ExtraButtons.getExtraButtonLabel.
		return (ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex));
	}	
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean bRet = false;
        String strUrl = null;
        // Horizontal, vertical and full patrol map to Dir=PatrolX, PatrolY and PatrolP, and STOP
        // sends Dir=Stop. A label with no case returns false without contacting the camera.
        switch (extra)
        {
            case PAN_HORZ:
            {
                strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolX&Step=0";
                break;
            }
            case PAN_VERT:
            {
                strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolY&Step=0";
                break;
            }
            case PATROL:
            {
                strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolP&Step=0";
                break;
            }
    		case STOP:
    		{
                strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Stop&Step=0";
    			break;
    		}
    		default:
    			break;    		
        }
        
        if (strUrl!= null)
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
