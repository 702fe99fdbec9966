/*
 * Chooses which ONVIF media profile to stream from a Uniview NVR by matching the channel and
 * stream the user entered against each profile token, then preferring the resolution closest to
 * the screen. The channel and stream come from the camera instance string. Each token is parsed
 * for its channel number and its "/s" stream suffix. The winning index is cached in the inherited
 * selected-profile field, so the search runs only while that field is negative. The nested
 * provider registers the model with its capability value and a hint for the channel field.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraUniviewNvr304 extends CameraOnvif
{
   static final String TAG = CameraUniviewNvr304.class.getSimpleName();

   public static final String CAMERA_UNIVIEW_NVR304 = "Uniview NVR304";
   static final int CAPABILITIES = 37663;

   public CameraUniviewNvr304(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
   {
      super(cp, strUrlRoot, strUsername, strPassword);
   }

   @Override
   int getProfileIndex(int iScreenWidth, int iScreenHeight, boolean bAllowJpeg)
   {
      Ptr<Integer> pStream = new Ptr<Integer>();
      // Splits the instance string into a channel and a stream, with the stream returned through
      // the pointer.
      int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, -1);
      int iStream = pStream.get();

      // N.B. iStream offset is 1 based!
      if (iStream > 0)
         --iStream;

      int iRet = _iSelectedProfileIndex;
      if (iRet < 0 && _arrProfiles != null && _arrProfiles.size() > 1)
      {
         int iWidth = 0;
         int iHeight = 0;

         // accept profiles down to 50% of the screen size
         int iTargetWidth  = (int)(iScreenWidth  - iScreenWidth * .50);
         int iTargetHeight = (int)(iScreenHeight - iScreenHeight * .50);

         // Index 0 is never examined, and with one or no profiles the cached choice is returned
         // untouched.
         for (int i = 1; i < _arrProfiles.size(); ++i)
         {
            Profile p = _arrProfiles.get(i);
            if (StringUtils.isEmpty(p._strToken))
               continue;

            int iStart = StringUtils.indexOf(p._strToken, "/", 0, true);
            if (iStart < 0)
               continue;
            iStart = StringUtils.indexOf(p._strToken, "/", iStart, true);
            if (iStart < 0)
               continue;
            int iEnd = StringUtils.indexOf(p._strToken, "/", iStart, false);
            if (iEnd < 0)
               continue;
            // Tokens without the expected slashes are skipped, and the text between the second
            // slash found and the next one must parse to the requested channel.
            String strCurrChannel = p._strToken.substring(iStart, iEnd);
            int iCurrChannel = StringUtils.toint(strCurrChannel, -1);
            if (iCurrChannel != iChannel)
               continue;

            if (iStream > -1)
            {
               int iCurrStream = StringUtils.toint(StringUtils.getValueBetween(p._strToken, "/s", null), -1);
               // A token whose stream suffix does not parse stays a candidate.
               if (iCurrStream >= 0 && iCurrStream != iStream)
                  continue;
            }

            // While the held candidate has zero width, each matching profile replaces it
            // unconditionally.
            if (iWidth == 0)
            {
               iRet = i;
               iWidth = p._iWidth;
               iHeight = p._iHeight;
               continue;
            }

            // For a 1280x720 screen the floor is 640x360. Holding 1920x1080, a 1280x720 profile
            // wins because both its gaps (0) are smaller. A 640x480 profile loses because its
            // width gap of 640 only ties.
            if (p._iWidth > 0 && p._iHeight > 0 &&
                  p._iWidth >= iTargetWidth && p._iHeight >= iTargetHeight &&
                  Math.abs(p._iWidth - iScreenWidth) < Math.abs(iWidth - iScreenWidth) &&
                  Math.abs(p._iHeight - iScreenHeight) < Math.abs(iHeight - iScreenHeight) &&
                     (bAllowJpeg || !"JPEG".equalsIgnoreCase(p._strVideoEncoding))
               )
               {
                  iRet = i;
                  iWidth = p._iWidth;
                  iHeight = p._iHeight;
               }
         }

         // If nothing matched, the negative value is stored back, so the search repeats on the
         // next call.
         _iSelectedProfileIndex = iRet;
      }

      return iRet;
   }


   public static class CameraProvider extends CameraOnvif.CameraProvider
   {
      public CameraProvider(String strCategory, String strModel)
      {
         super(strCategory, strModel, CAPABILITIES);
      }

      @Override
      public String getComment() {
         return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
      }
   }
}
