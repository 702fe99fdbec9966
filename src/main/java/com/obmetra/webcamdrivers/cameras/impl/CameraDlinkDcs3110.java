/*
 * Driver for the DLink DCS-3110 family and the listed related models, built on the MJPEG camera
 * stub. It supplies the still-image and MJPEG stream URLs that the base class fetches. Zoom and
 * the two extra focus buttons each send one authenticated HTTP GET to the camera's camctrl.cgi,
 * all built from m_strUrlRoot.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraDlinkDcs3110 extends CameraStubMjpeg
{
   public static final String CAMERA_3110 = "DLink DCS-3110 Series";
   public static final String CAMERA_3415 = "DLink DCS-3415";
   public static final String CAMERA_ALARM_ADC_V510 = "Alarm.com ADC-V510";
   
   static final int CAPABILITIES = 257;

   static final String URL_PATH_IMAGE =
         "/cgi-bin/viewer/video.jpg?resolution=%1$dx%2$d";
   static final String URL_PATH_MJPEG =
         "/video2.mjpg";

   static final String TAG = CameraDlinkDcs3110.class.getSimpleName();

   static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
      ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
      ExtraButtons.EXTRA_LABEL.FOCUS_INCR
   };

   /**
    * Starts true and is not read or changed in this class.
    */
   boolean m_bUseMjpeg = true;

   /**
    * Registers the models under a shared capability mask and shows users a setup hint; the hint's
    * stream 2 matches the /video2.mjpg path this driver reads.
    */
   public static class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strCategory, String strModel)
      {
         super(strCategory, strModel, CAPABILITIES);
      }

      @Override
      public String getComment()
      {
         return "Set stream 2 to JPEG mode in the camera settings.";
      }
   }

   public CameraDlinkDcs3110(CameraProviderInterface provider,
         String strUrlRoot, String strUsername, String strPassword)
   {
      super(provider, strUrlRoot, strUsername, strPassword);
   }

   @Override
   protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
   {
      int width = iScreenWidth;
      int height = iScreenHeight;

      // larger screens request 640x480
      if ( width > 640 )
      {
         width = 640;
         height = 480;
      }
      
      String strUrl = m_strUrlRoot +
            String.format(URL_PATH_IMAGE, width, height);
      return strUrl;
   }

   @Override
   protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
   {
      String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
      return strUrl;
   }
   
   @Override
   public boolean zoomKeyDown(ZOOM dir)
   {
      boolean bRet = false;
      String strUrl = null;

      switch(dir)
      {
         case IN: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&zoom=tele"; break;
         case OUT: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&zoom=wide"; break;
         default: break;
      }

      if(strUrl != null)
      {
         WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
         bRet = true;
      }

      return bRet;
   }

   @Override 
   public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
   {
      return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
   }

   @Override
   public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
   {
      boolean bRet = false;
      String strUrl = null;

      switch(extra)
      {
         case FOCUS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&focus=near"; break;
         case FOCUS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&focus=far"; break;
         default: break;
      }

      if(strUrl != null)
      {
         String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
         if(strHtml != null)
            bRet = true;
         else
            bRet = false;
         
      }

      return bRet;
   }
}
