/*
 * Streams MJPEG from a fixed path under the camera root and sends door and light commands as
 * authenticated CGI requests. Each command counts as successful only if its reply text contains a
 * specific return-code marker. Extra buttons work in two steps: the single top-level label opens a
 * submenu holding the light-on label, and pressing that label sends the light request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraDoorBird extends CameraStubMjpeg
{
	static final int CAPABILITIES = 513;

	public static final String CAMERA_DOORBIRD_B10X_D10X_D20X = "DoorBird B10X/D10X/D20X";


   static final String URL_PATH_MJPEG = "/bha-api/video.cgi";
                          
   
   
	public CameraDoorBird(CameraProviderInterface cameraProvider,
						  String strUrlRoot,
						  String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

   
   		

////////////////////////////////////////
//  
//   MJPEG 
//  
////////////////////////////////////////
  

	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Width, height and visibility do not affect the stream; every call returns the same URL.
		String strMjpeg = m_strUrlRoot + URL_PATH_MJPEG; 

		return strMjpeg;
	}   		     




////////////////////////////////////////
//  
//   Relays
//  
////////////////////////////////////////
  


   
	public boolean setRelay(int iRelay, boolean bOn)
	{
		boolean bOk = false;

		// Only switching on sends anything. When bOn is false, strAction stays null and false is
		// returned. iRelay is never read, so every relay index triggers the same open-door
		// request.
		String strAction = null;
		
		if (bOn)
			strAction = m_strUrlRoot + "/bha-api/open-door.cgi";

		if (strAction != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strAction, getUsername(), getPassword(), 15*1000);
			// Success needs the exact substring "RETURNCODE": "1" with one space after the colon;
			// a reply with different spacing counts as failure.
			bOk = StringUtils.contains(strHtml, "\"RETURNCODE\": \"1\"");		               
		}
						            
		return bOk;		
	}



	
	
   /**
    * The one top-level extra button; getExtraButtonList matches its label text to return the light
    * submenu.
    */
   static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS};

   public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex)
   {
      return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
   }   



   static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = {ExtraButtons.EXTRA_LABEL.LIGHT_ON};

   public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strButtonLabel)
   {
      ExtraButtons.EXTRA_LABEL[] list = null;

      // The match is on the label string. Any other label, or a label that differs even slightly,
      // returns null, meaning no submenu.
      if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strButtonLabel))
		list = g_extraLabelsLight;

      return list;
   }





   public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL clickedId)
   {
		boolean bOk = false;
		String strAction = null;

		// clickedId must not be null, since switching on a null enum throws NullPointerException.
		// Any label other than LIGHT_ON sends nothing and returns false.
		switch (clickedId)
        {
            case LIGHT_ON:
                strAction = m_strUrlRoot + "/bha-api/light-on.cgi";
		   		break;		   

			default:
				break;   
		}


		if (strAction != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strAction, getUsername(), getPassword(), 15*1000);
			// Uses the same return-code check as setRelay, so both commands judge success the same
			// way.
			bOk = StringUtils.contains(strHtml, "\"RETURNCODE\": \"1\"");		               
		}
						            
		return bOk;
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



    public String getComment() 
	{
		return "Frames can be truncated due to camera dropping slow connection.";
	}

	

	
	
	}


}
