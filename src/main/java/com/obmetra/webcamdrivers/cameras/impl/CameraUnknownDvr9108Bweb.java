/*
 * Fetches snapshots from a DVR-9108B through its web server, building the image URL from the root
 * URL and the camera instance while the inherited MJPEG stub does the fetching.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUnknownDvr9108Bweb extends CameraStubMjpeg
{
   public static final String CAMERA_DVR9108B_WEB = "DVR-9108B";
   static final int CAPABILITIES = 17;
   static final String URL_PATH_IMAGE = "/gsm/%1$s";

   public CameraUnknownDvr9108Bweb(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
   {
      super(cp, strUrlRoot, strUsername, strPassword);
   }

   @Override
   protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
   {
      // For instance "2" the URL is the root followed by "/gsm/2". The instance is inserted as
      // text, with no numeric conversion or offset.
      String strUrl = m_strUrlRoot + String.format(CameraUnknownDvr9108Bweb.URL_PATH_IMAGE, getCamInstance());
      return strUrl;
   }


   public static class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strCategory, String strModel)
      {
         super(strCategory, strModel, CAPABILITIES);
      }

      @Override
      public String getComment()
      {
         return "Must enable Web Server access in dvr settings.";
      }
   }
}
