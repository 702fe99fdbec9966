/*
 * Driver for the DLink DCS-5610 and the Toshiba IK-WB16A, built directly on the camera stub rather
 * than a streaming base. Each frame is one snapshot JPEG fetch, shrunk by the scale state's
 * factor. Pan, zoom, home, preset recall and relay output each send one authenticated HTTP GET
 * under m_strUrlRoot. Preset recall depends on _presetNames: the first recall of a preset asks the
 * camera for that preset's name and caches it for later calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDlinkDcs5610 extends CameraInterface.Stub
{
   public static final String DLINK_5610 = "DLink DCS-5610";
   public static final String TOSHIBA_IKWB16A = "Toshiba IK-WB16A";
   static final int CAPABILITIES = 783;
   static final String URL_PATH_IMAGE =
         "/cgi-bin/viewer/video.jpg";

   /**
    * Indexed by preset number minus one, so presets run from 1 to 20; other numbers throw
    * ArrayIndexOutOfBoundsException in gotoPreset.
    */
   String _presetNames[] = new String[20];

   public static class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strCategory, String strModel)
      {
         super(strCategory, strModel, CAPABILITIES);
      }
   }

   public CameraDlinkDcs5610(CameraProviderInterface provider,
         String strUrlRoot, String strUsername, String strPassword)
   {
      super(provider, strUrlRoot,  strUsername, strPassword, 2);
   }

   @Override
   public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
   {
      String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
            
      int iScaleDown = getScaleState().getScaleDown(bIsVisible);
      
      Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);

      return bmp;
   }

   @Override
   public boolean gotoHomePosition()
   {
      boolean bRet = false;
      String strUrl = m_strUrlRoot +
         "/cgi-bin/viewer/camctrl.cgi?camid=1&move=home";
      String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

      if(text != null)
         bRet = true;

      return bRet;
   }

   @Override
   public boolean gotoPreset(int iPreset)
   {
      boolean bRet = false;

      // The cache is checked first, so a name already found costs no extra request.
      String strPresetName = _presetNames[iPreset-1];

      // look up and cache the camera's name for this preset
      if (strPresetName == null)
         strPresetName =
               _presetNames[iPreset-1] = CameraUtils.getPresetName(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET, iPreset);

      // If the lookup failed, the number itself becomes the recall value: preset 3 sends recall=3.
      // This fallback is not cached, so the next call tries the lookup again.
      if (strPresetName == null)
         strPresetName = Integer.toString(iPreset);

      // The name is appended as is, with no URL encoding.
      String strUrl = m_strUrlRoot +
         "/cgi-bin/viewer/recall.cgi?channel=0&camid=1&recall=" + strPresetName;

      String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

      if(text != null)
         bRet = true;

      return bRet;
   }

   @Override
   public boolean panKeyDown(PanDirection pan)
   {
      boolean bRet = false;
      String strUrl = null;

      switch(pan)
      {
         case Left: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=left"; break;
         case Right: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=right"; break;
         case Up: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=up"; break;
         case Down: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=down"; break;
         default: break;
      }

      if(strUrl != null)
      {
         String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
         if(text != null)
            bRet = true;
         else
            bRet = false;
      }

      return bRet;
   }

   @Override
   public boolean zoomKeyDown(ZOOM dir)
   {
      boolean bRet = false;
      String strUrl = null;

      switch(dir)
      {
         case IN: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&zoom=tele"; break;
         case OUT: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&zoom=wide"; break;
         default: break;
      }

      if(strUrl != null)
      {
         String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
         if(text != null)
            bRet = true;
         else
            bRet = false;
      }

      return bRet;
   }

   @Override
   public boolean setRelay(int iRelay, boolean value)
   {
      String strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do0=" + (value ? "1" : "0");
      WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

      return true;
   }
}
