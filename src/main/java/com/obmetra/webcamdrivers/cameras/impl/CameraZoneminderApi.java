/*
 * Drives a ZoneMinder server through its HTTP API. getAuthKey logs in once per url root and class,
 * and stores the returned credentials string, the append_password flag and the session cookie in a
 * shared, synchronized HostInfo. appendAuth then adds those credentials to every request URL.
 * getBitmap fetches single frames while hidden, and while visible keeps one MJPEG stream open in
 * _s, _is and endMarker across calls; lostFocus releases that stream. Pan, zoom, preset, focus and
 * iris actions send control requests to index.php, and most treat any reply without "Error" as
 * success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraZoneminderApi extends CameraInterface.Stub
{
   public static final String CAMERA_ZONEMINDER_API = "Zoneminder Server API";
   static final String URL_PATH_IMAGE = "/cgi-bin-zm/nph-zms?mode=single&monitor=%1$s";
   static final String URL_PATH_MJPEG = "/cgi-bin-zm/nph-zms?mode=jpeg&monitor=%1$s";
   /**
    * Fallback boundary handed to CameraUtils.getEndMarkerFromHeaders when the stream's response
    * headers yield no marker of their own.
    */
   static final byte[] END_MARKER = "Zone".getBytes();
   /**
    * Capability value passed unchanged to the provider base class.
    */
   static final int CAPABILITIES = 287;

   /**
    * Socket and stream of the open MJPEG connection, shared between successive visible getBitmap
    * calls and closed together by lostFocus.
    */
   WebCamUtils.CreateSocketResponse _s;
   InputStream _is;
   byte[] endMarker;

   public static class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strCategory, String strModel)
      {
         super(strCategory, strModel, CAPABILITIES);
      }

      @Override
      public String getComment()
      {
         return "Enter camera monitor id into Ch.# field.";
      }
   }

   public CameraZoneminderApi(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
   {
      super(cameraProvider, strUrlRoot, strUsername, strPassword);
   }

   /**
    * Logs in only while the shared HostInfo has no headers, holding its lock so concurrent callers
    * on the same url root log in once; after a failed or rejected login, _headers stays null and
    * the next call tries again.
    */
   HostInfo getAuthKey()
   {
      HostInfo output = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
      synchronized(output)
      {
         if (output._headers == null)
         {
            try
            {
               // Redirects are turned off so the login reply itself is parsed, and the finally
               // block turns them back on even if the post throws.
               WebCamUtils.setAllowRedirect(false);
               List<Header> responseHeaders = new ArrayList<Header>();
               // Login form body built from the URL-encoded username and password.
               String strPost = String.format("user=%1$s&pass=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
               String strUrl = m_strUrlRoot + "/zm/api/host/login.json";
               String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, strPost, responseHeaders);

               // Keeps only the text after the "data" object's opening, so the status code below
               // is read from that part of the reply.
               String tempHtml = StringUtils.getValueBetween(strHtml, "\"data\": {", null);
               int iStatusCode = StringUtils.toint(StringUtils.getValueBetween(tempHtml, "\"code\": ", ","), -1);
               // A reply such as "code": 401 records a 401 as the last URL response and leaves
               // _headers null, which makes every caller treat the camera as not logged in.
               if (iStatusCode == 401)
                  WebCamUtils.getLastUrlResponse().set(null, 401, null);
               else
               {
                  String strCredentials = StringUtils.getValueBetween(strHtml, "\"credentials\": \"", "\",");
                  String strAppendPassword = StringUtils.getValueBetween(strHtml, "\"append_password\": ", ",");
                  String strCookie = WebCamUtils.getCookie(responseHeaders);
                  // All three values are needed; if any is missing nothing is stored and the login
                  // is retried on the next call.
                  if (strCredentials != null && strAppendPassword != null && strCookie != null)
                  {
                     output._strSessionKey = strCredentials;
                     output._miscString = strAppendPassword;

                     output._headers = new ArrayList<Header>();
                     output._headers.add(new Header("Cookie", strCookie));
                  }
               }
            }
            finally
            {
               WebCamUtils.setAllowRedirect(true);
            }
         }
      }
      return output;
   }

   // appends the session credentials (plus the password when the server asks for it) to the url's query string
   String appendAuth(String strUrl)
   {
      // Returns null whenever there is no stored login, and every caller checks for that null
      // before sending a request. Example: with credentials C, "...monitor=3" becomes
      // "...monitor=3&C", and a URL without "?" gets "?C" instead.
      String result = null;
      HostInfo hostInfo = getAuthKey();
      if (hostInfo._headers != null)
      {
         String strAuth = hostInfo._strSessionKey;
         if (strAuth != null)
         {
            // When the server sent append_password as 1, the URL-encoded password is joined
            // directly onto the credentials string.
            if (StringUtils.equals("1", hostInfo._miscString))
               strAuth += getPasswordUrlEncoded();
            if (StringUtils.contains(strUrl, "?"))
               result = String.format("%1$s&%2$s", strUrl, strAuth);
            else
               result = String.format("%1$s?%2$s", strUrl, strAuth);
         }
      }
      return result;
   }

   @Override
   public boolean isBackgroundForegroundBitmapMethodsDifferent()
   {
      // Reports that hidden and visible frame fetching take different paths, matching the two
      // branches of getBitmap.
      return true;
   }

   @Override
   public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
   {
      Bitmap output = null;
      HostInfo hostInfo;

      hostInfo = getAuthKey();

      // Even though we are doing mjpeg, we can individually pull frames from the server.  Do this if the activity is being put into the background.
      if (hostInfo._headers == null)
         output = null;
      else if (!bIsVisible)
      {
         // Any open MJPEG stream is closed before the single-frame request, so a hidden camera
         // holds no stream open.
         lostFocus();
         String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
         strUrl = appendAuth(strUrl);
         if (strUrl == null)
            output = null;
         else
         {
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, hostInfo._headers);
            // A null frame that was not caused by thread interruption clears this url root's
            // HostInfo under its lock, so the next getAuthKey logs in again.
            if (output == null && !Thread.currentThread().isInterrupted())
            {
               synchronized (hostInfo)
               {
                  HostInfo.clear(m_strUrlRoot);
               }
            }
         }
      }
      else
      {
         // The stream is opened only when none is held, so later visible calls keep reading frames
         // from the same connection.
         if (_is == null)
         {
            String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
            strUrl = appendAuth(strUrl);

            // Without a login there is no stream to open, so the method returns before touching
            // the socket fields.
            if (strUrl == null)
               return null;

            try
            {
               _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), hostInfo._headers, WebCamUtils.READ_TIMEOUT, null, true);
               _is = _s.getInputStream();
               List<Header> headers = _s.getResponseHeadersMap();
               // The frame boundary comes from the response headers, falling back to END_MARKER.
               endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
            }
            catch (Exception x)
            {
               // A failed connect is only logged, and the null-frame handling below then clears
               // the login state.
               Log.d(TAG, "create mjpeg connection failed", x);
            }
         }
         if (_is != null)
         {
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            try
            {
               // Reads exactly one frame from the ongoing stream, scaled down by the current scale
               // state.
               output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
            }
            catch (Exception x)
            {
               // a failed frame leaves output null and is handled below
            }
            // A missing frame or an interrupt closes the stream, so the next visible call
            // reconnects from scratch.
            if ((output == null) || Thread.currentThread().isInterrupted())
               lostFocus();
         }
         if (output == null && !Thread.currentThread().isInterrupted())
         {
            synchronized (hostInfo)
            {
               HostInfo.clear(m_strUrlRoot);
            }
         }
      }
      return output;
   }

   @Override
   public void lostFocus()
   {
      CloseUtils.close(_is);
      _is = null;
      WebCamUtils.close(_s);
      _s = null;
   }

   @Override
   public void logout()
   {
      // The HostInfo is fetched directly instead of through getAuthKey, so logging out never
      // triggers a fresh login.
      HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
      synchronized(hostInfo)
      {
         if (hostInfo._headers != null)
         {
            String strUrl = m_strUrlRoot + "/zm/api/host/logout.json";
            // appendAuth calls getAuthKey, which locks the same HostInfo again; Java monitors are
            // reentrant, so this does not block.
            strUrl = appendAuth(strUrl);
            if (strUrl == null)
               return ;
            // Sends the logout request using the stored session headers.
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000);
         }
      }
      super.logout();
   }

   @Override
   public boolean gotoHomePosition()
   {
      boolean bResult = false;
      HostInfo hostInfo = getAuthKey();
      // The camera instance fills the id parameter; appendAuth returning null means no login, and
      // then no request is sent.
      String strUrl = m_strUrlRoot + String.format("/zm/index.php?view=request&request=control&id=%1$s&control=presetHome", getCamInstance());
      strUrl = appendAuth(strUrl);
      if (strUrl != null)
      {
         String text = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000, null);
         // Success means a reply arrived and contains no "Error" text.
         bResult = ((text != null) && !text.contains("Error"));
      }
      return bResult;
   }

   @Override
   public boolean gotoPreset(int iPreset)
   {
      boolean bResult = false;
      HostInfo hostInfo = getAuthKey();
      // The preset number is concatenated into the pattern before formatting, so only %1$s is
      // filled by the format call; preset 2 gives "...presetGoto&preset=2".
      String strUrl = m_strUrlRoot + String.format("/zm/index.php?view=request&request=control&id=%1$s&control=presetGoto&preset=" + iPreset, getCamInstance());
      strUrl = appendAuth(strUrl);
      if (strUrl != null)
      {
         String text = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000, null);
         bResult = ((text != null) && !text.contains("Error"));
      }
      return bResult;
   }

   @Override
   public boolean panKeyDown(PanDirection pan)
   {
      boolean output = false;

      HostInfo hostInfo = getAuthKey();

      String strUrl = null;
      // Only the four listed directions set a URL; any other value leaves it null and the method
      // returns false without a request.
      switch (pan)
      {
         case Left:
            strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=moveConLeft&xge=75&yge=75";
            break;
         case Right:
            strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=moveConRight&xge=75&yge=75";
            break;
         case Up:
            strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=moveConUp&xge=75&yge=75";
            break;
         case Down:
            strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=moveConDown&xge=75&yge=75";
            break;
      }
      if (strUrl != null)
      {
         // The camera instance is substituted after the switch, so all four patterns share this
         // single format step.
         strUrl = String.format(strUrl, getCamInstance());
         strUrl = appendAuth(strUrl);
         if (strUrl == null)
            return output;
         String text = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000, null);
         output = ((text != null) && !text.contains("Error"));
      }
      return output;
   }

   @Override
   public boolean panKeyUp(PanDirection pan)
   {
      boolean bResult = false;
      HostInfo hostInfo = getAuthKey();
      // Stopping sends the same moveStop command whatever direction was released, so the pan
      // argument is not used.
      String strUrl = m_strUrlRoot + String.format("/zm/index.php?view=request&request=control&id=%1$s&control=moveStop&xge=75&yge=75", getCamInstance());
      strUrl = appendAuth(strUrl);
      if (strUrl != null)
      {
         String text = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000, null);
         bResult = ((text != null) && !text.contains("Error"));
      }
      return bResult;
   }

   @Override
   public boolean zoomKeyDown(CameraInterface.ZOOM dir)
   {
      boolean output = false;

      HostInfo hostInfo = getAuthKey();
      // Each zoom direction sends two commands in turn: a relative step and then a continuous
      // move.
      String strUrl1 = null, strUrl2 = null;
      switch (dir)
      {
         case IN:
            strUrl1 = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=zoomRelTele&yge=30";
            strUrl2 = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=zoomConTele&yge=75";
            break;
         case OUT:
            strUrl1 = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=zoomRelWide&yge=30";
            strUrl2 = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=zoomConWide&yge=75";
            break;
      }
      if (strUrl1 != null)
      {
         strUrl1 = String.format(strUrl1, getCamInstance());
         strUrl1 = appendAuth(strUrl1);
         // If the first URL cannot be authenticated, neither command is sent.
         if (strUrl1 == null)
            return false;
         String text = WebCamUtils.loadWebCamTextManual(strUrl1, null, null, hostInfo._headers, 15000, null);
         output = (text != null);
      }
      if (strUrl2 != null)
      {
         String strUrl = String.format(strUrl2, getCamInstance());
         strUrl = appendAuth(strUrl);
         if (strUrl == null)
            return false;
         String text = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000, null);
         // The result reflects only the second request, and unlike the other controls it counts
         // any reply as success without checking for "Error".
         output = (text != null);
      }
      return output;
   }

   /**
    * The array order sets the button index, so index 0 is focus near and index 5 is iris open.
    */
   static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_IRIS, ExtraButtons.EXTRA_LABEL.IRIS_INCR };

   @Override
   public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
   {
      return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
   }

   @Override
   public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
   {
      boolean output = false;

      HostInfo hostInfo = getAuthKey();
      String strUrl = null;

      // Each extra label maps to one control command; a label outside these six leaves the URL
      // null and returns false.
      switch (extra)
      {
         case FOCUS_DECR:
            strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=focusRelNear&yge=20&user=%2$s&pass=%3$s";
            break;
         case AUTO_FOCUS:
            strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=focusAuto&yge=20&user=%2$s&pass=%3$s";
            break;
         case FOCUS_INCR:
            strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=focusRelFar&yge=20&user=%2$s&pass=%3$s";
            break;
         case IRIS_DECR:
            strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=irisRelClose&yge=20&user=%2$s&pass=%3$s";
            break;
         case AUTO_IRIS:
            strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=irisAuto&yge=20&user=%2$s&pass=%3$s";
            break;
         case IRIS_INCR:
            strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=irisRelOpen&yge=20&user=%2$s&pass=%3$s";
            break;
      }

      if (strUrl != null)
      {
         // These patterns also carry user and pass parameters, filled here with URL-encoded
         // values, and appendAuth then adds the session credentials as well.
         strUrl = String.format(strUrl, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
         strUrl = appendAuth(strUrl);
         if (strUrl == null)
            return output;
         // Unlike the other control requests, this one also passes the plain username and password
         // to the loader.
         String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null);
         output = ((text != null) && !text.contains("Error"));
      }
      return output;
   }

}
