/*
 * Drives a network video server through its web pages. getAuthKey logs in once per URL root,
 * scrapes the watch page for the stream path prefix and an auth token, and caches these with a
 * session cookie in the HostInfo shared by that host. getBitmap uses that cached state to fetch a
 * single JPEG when not visible, or frames from a held-open MJPEG connection when visible, and
 * clears the HostInfo on failure so the next call logs in again. The pan, zoom, preset and
 * extra-button methods send control requests under the cached base path, and lostFocus closes the
 * stream.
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

/**
 * Per-instance state (_is, _s, endMarker, _strBitmapPrefix) belongs to one camera, while login
 * results live in the HostInfo that every instance with the same m_strUrlRoot shares.
 */
public class CameraZoneminder extends CameraInterface.Stub {
    public static final String CAMERA_MAKE_MODEL = "Zoneminder Camera Server";
    public static final String CAMERA_ZONEMINDER_ARCH_LINUX_DISTRO = "Zoneminder Distro Arch Linux";

    /**
     * Returns a single entry that maps one other category and model onto CAMERA_MAKE_MODEL, so
     * this driver also serves that listing.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("AViaLLe", "AViaLLe Video Server", CAMERA_MAKE_MODEL), };
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        /**
         * The camera instance entered by the user is used as the monitor id in every stream and
         * control URL below.
         */
        @Override public String getComment() {
            return "Enter camera 'mid' into Ch.# field. Use 'plain' authentication.";
        }
    }

    /**
     * Appended after _strBitmapPrefix and formatted with %1$s the camera instance, %2$s the
     * URL-encoded user and %3$s the URL-encoded password; "single" returns one frame, "jpeg" a
     * continuous stream.
     */
    final static String URL_PATH_IMAGE = "/nph-zms?mode=single&monitor=%1$s&user=%2$s&pass=%3$s";
    final static String URL_PATH_MJPEG = "/nph-zms?mode=jpeg&monitor=%1$s&user=%2$s&pass=%3$s";

    /**
     * Used instead of the credential forms once getAuthKey has scraped a session key; %2$s
     * receives that key.
     */
    static final String URL_PATH_IMAGE_AUTH = "/nph-zms?mode=single&monitor=%1$s&auth=%2$s"; 
    static final String URL_PATH_MJPEG_AUTH = "/nph-zms?mode=jpeg&monitor=%1$s&auth=%2$s";
    static final int CAPABILITIES = 287;

    /**
     * Default frame end marker, passed to CameraUtils.getEndMarkerFromHeaders, which may derive a
     * different one from the stream's response headers.
     */
    static final byte[] END_MARKER = "Zone".getBytes();

    /**
     * Path placed before "/nph-zms", filled from the scraped page by getAuthKey or from a fallback
     * in getBitmap; once non-null, getBitmap does not recompute it.
     */
    String _strBitmapPrefix;
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;

    public CameraZoneminder(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Order matters: getExtraButtonLabel looks labels up by index in this array.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {        
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
        ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_IRIS, ExtraButtons.EXTRA_LABEL.IRIS_INCR,
    };

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
    }


    /**
     * Logs in only when the shared HostInfo has neither a session key nor headers; holding its
     * lock means instances on one host log in once rather than in parallel. The HostInfo is
     * returned even when every attempt fails, and callers then fall back to credentials in the
     * query string.
     */
    HostInfo getAuthKey() {
        HostInfo output = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (output) {
            if (output._strSessionKey == null && output._headers == null) {
                try {
                    // Redirects are turned off so the 302 answer to the form login stays visible
                    // along with its cookie; the finally block turns them back on even if a
                    // request throws.
                    WebCamUtils.setAllowRedirect(false);
                    String strHtml = null;
                    List<Header> responseHeaders = new ArrayList<Header>();
                    String strUrl;
                    // first try the /zm path with a form login
                    output._miscString = "/zm";
                    strUrl = m_strUrlRoot + "/zm/index.php";
                    String strPost = "action=login&view=postlogin&postLoginQuery=view%3Dconsole&" + String.format("username=%1$s&password=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
                    WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, strPost, responseHeaders);
                    String strCookie = WebCamUtils.getCookie(responseHeaders);
                    if (strCookie != null) {
                        // keep only the last ZMSESSID cookie
                        int iLastIndex = strCookie.lastIndexOf("ZMSESSID=");
                        if (iLastIndex > 0)
                            strCookie = strCookie.substring(iLastIndex);
                    }
                    // A 302 together with a cookie means the form login was accepted, so the watch
                    // page is fetched with that cookie to read its stream details.
                    if (WebCamUtils.getLastUrlResponse().getStatusCode() == 302 && strCookie != null) {
                        ArrayList<Header> headers = new ArrayList<Header>();
                        headers.add(new Header("Cookie", strCookie));
                        headers.add(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
                        strUrl = m_strUrlRoot + String.format("/zm/index.php?view=watch&mid=%1$s", getCamInstance());
                        strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000, responseHeaders);

                        // A login error marker in the page forces the last response to 401 and
                        // returns with nothing cached, so the next call tries again.
                        if (StringUtils.contains(strHtml, "loginError")) {
                            WebCamUtils.getLastUrlResponse().set(null, 401, null);
                            return output;
                        }
                    }

                    // Reached with empty HTML when the form login gave no 302, no cookie, or no
                    // page; credentials then go into the query string of the watch page.
                    if (StringUtils.isEmpty(strHtml)) {
                        strUrl = m_strUrlRoot + String.format("/zm/index.php?view=watch&mid=%1$s&username=%2$s&password=%3$s&action=login", getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
                        strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, responseHeaders);

                        // if 302, then try without the /zm path
                        if (strHtml == null || strHtml.contains("<title>302")) {
                            // Headers from the failed "/zm" attempt are dropped so their cookie is
                            // not picked up below.
                            responseHeaders.clear();
                            output._miscString = "";
                            strUrl = m_strUrlRoot + String.format("/index.php?view=watch&mid=%1$s&username=%2$s&password=%3$s&action=login", getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
                            strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, responseHeaders);
                        }
                    }
                    if (strHtml != null) {
                        // derive prefix (and cache it for later use)
                        String strImagePrefix = StringUtils.getValueBetween(strHtml, "var streamSrc = \"", "\"");
                        if (strImagePrefix == null) {
                            String strBefore = String.format("id=\"liveStream%1$s\" src=\"", getCamInstance());
                            strImagePrefix = StringUtils.getValueBetween(strHtml, strBefore, "\"");
                            if (strImagePrefix == null) {
                                strBefore = "id=\"liveStream\" src=\"";
                                strImagePrefix = StringUtils.getValueBetween(strHtml, strBefore, "\"");
                            }
                        }

                        // An absolute stream URL is cut to its path so it can later be appended to
                        // m_strUrlRoot.
                        if (StringUtils.startsWith(strImagePrefix, "http")) {
                            strImagePrefix = WebCamUtils.getUrlPathAndBeyond(strImagePrefix);
                        }

                        // E.g. "/cgi-bin/nph-zms?mode=jpeg&monitor=1" gives iStart 8 and prefix
                        // "/cgi-bin"; the prefix is cached in HostInfo too so other instances on
                        // this host reuse it.
                        int iStart = StringUtils.indexOf(strImagePrefix, "/nph-zms?", 0, false);
                        if (iStart > 0) {
                            _strBitmapPrefix = strImagePrefix.substring(0, iStart);
                            output._miscData = _strBitmapPrefix;
                        }

                        // The token is read from the first "auth=" anywhere in the page up to the
                        // next "&", e.g. "auth=abc123&x" yields "abc123".
                        iStart = strHtml.indexOf("auth=");
                        if (iStart > 0) {
                            iStart += "auth=".length();
                            int iEnd = strHtml.indexOf("&", iStart);
                            output._strSessionKey = strHtml.substring(iStart, iEnd);
                        }
                        // Without a cookie from the form login, the cookie from the query-string
                        // login is used instead.
                        if (strCookie == null)
                            strCookie = WebCamUtils.getCookie(responseHeaders);
                        // Once headers or a session key are stored, later calls skip the login
                        // entirely until HostInfo is cleared.
                        if (strCookie != null) {
                            output._headers = new ArrayList<Header>();
                            output._headers.add(new Header("Cookie", strCookie));
                        }
                    }
                } finally {
                    WebCamUtils.setAllowRedirect(true);
                }
            }
        }
        return output;
    }

    /**
     * Chooses a stream path prefix, then either loads one image or reads the next frame from the
     * open MJPEG connection depending on bIsVisible; null means no frame.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

        Bitmap output = null;
        HostInfo hostInfo = getAuthKey();

        // without a session key, fall back to user & password

        if (_strBitmapPrefix == null) {
            // The fallback prefix depends on the configured make and model, and a prefix cached in
            // HostInfo by any instance's login wins over it.
            String strMakeModel = getProvider().getCameraMakeModel();
            _strBitmapPrefix = CAMERA_ZONEMINDER_ARCH_LINUX_DISTRO.equals(strMakeModel) ? "/cgi-zm" : "/cgi-bin";
            if (hostInfo._miscData != null) _strBitmapPrefix = (String) hostInfo._miscData;
        }

        // Background fetches close any open stream first so no connection stays open while the
        // camera is not shown.
        if (!bIsVisible) {
            lostFocus();
            String strUrl;
            // With no session key the user name and password go in the query string; otherwise the
            // token replaces them.
            if (hostInfo._strSessionKey == null) 
                strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_IMAGE, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
            else                  
                strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_IMAGE_AUTH, getCamInstance(), hostInfo._strSessionKey);

            int iScaleDown = getScaleState().getScaleDown(bIsVisible);

            output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, hostInfo._headers, null);

            // A failed load that was not caused by thread interruption clears the shared login
            // state so the next call logs in again.
            if (output == null && !Thread.currentThread().isInterrupted()) {
                synchronized (hostInfo) {
                    HostInfo.clear(m_strUrlRoot);
                }
            }
        }
        else {
            // The MJPEG connection is opened once and reused; each call reads a single frame from
            // it.
            if (_is == null) {
                String strUrl;
                if (hostInfo._strSessionKey == null) 
                    strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_MJPEG, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
                else                  
                    strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_MJPEG_AUTH, getCamInstance(), hostInfo._strSessionKey);

                try {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), hostInfo._headers, WebCamUtils.READ_TIMEOUT, null, true);
                    _is = _s.getInputStream();                    

                    List<Header> headers = _s.getResponseHeadersMap();
                    // The end marker comes from the stream's response headers, defaulting to
                    // END_MARKER.
                    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);                    
                }
                catch (Exception e) {
                    // On failure _is stays null, so the frame read is skipped and the login state
                    // is cleared below.
                    Log.d(TAG, "create mjpeg connection failed", e);
                }
            }
            if (_is != null) {
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                try {
                    // Read errors are swallowed and leave output null, which closes the stream so
                    // the next visible call reconnects.
                    output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
                }
                catch (Exception e) {

                }
                if (output == null || Thread.currentThread().isInterrupted())
                    lostFocus();

            }
            // Same rule as the background path: a null frame not caused by interruption forces a
            // fresh login next time.
            if (output == null && !Thread.currentThread().isInterrupted()) {
                synchronized (hostInfo) {
                    HostInfo.clear(m_strUrlRoot);
                }
            }
        }

        return output;
    }

    /**
     * Closes the stream and its socket and nulls both fields, which is what makes the next visible
     * getBitmap open a new connection.
     */
    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }

    /**
     * Sends the home-preset command under the cached base path, with the session cookie if one was
     * stored; success needs a response without "Error".
     */
    @Override
    public boolean gotoHomePosition() {
        HostInfo hostInfo = getAuthKey();
        String strUrl = m_strUrlRoot + hostInfo._miscString + 
            String.format("/?view=request&request=control&id=%1$s&control=presetHome", getCamInstance());
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null);
        return text != null && !text.contains("Error");
    }

    /**
     * The preset number is appended to the format string before formatting, so it lands in the URL
     * as given.
     */
    @Override
    public boolean gotoPreset(int iPreset) {
        HostInfo hostInfo = getAuthKey();
        String strUrl = m_strUrlRoot + hostInfo._miscString + 
            String.format("/?view=request&request=control&id=%1$s&control=presetGoto&preset=" + iPreset, getCamInstance());
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null);
        return text != null && !text.contains("Error");
    }

    /**
     * Starts continuous movement at a fixed speed of 75 on both axes, sending credentials in the
     * query as well as any cookie; a direction without a case leaves strUrl null and returns
     * false.
     */
    @Override
    public boolean panKeyDown(PanDirection dir) {
        boolean output = false;
        HostInfo hostInfo = getAuthKey();

        String strUrl = null;
        switch (dir) {
        case Left:  strUrl = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=moveConLeft&xge=75&yge=75&user=%2$s&pass=%3$s"; break;
        case Right: strUrl = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=moveConRight&xge=75&yge=75&user=%2$s&pass=%3$s"; break;
        case Up:    strUrl = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=moveConUp&xge=75&yge=75&user=%2$s&pass=%3$s"; break;
        case Down:  strUrl = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=moveConDown&xge=75&yge=75&user=%2$s&pass=%3$s"; break;                	
        }
        if (strUrl != null) {
            strUrl = String.format(strUrl, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
            String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null);
            if (text != null && !text.contains("Error"))
                output = true;
            else
                output = false;
        }
        return output;
    }

    /**
     * Stops any movement; unlike the other commands, success only needs a non-null response, and
     * the reply text is not checked.
     */
    @Override
    public boolean panKeyUp(PanDirection dir) {        
        HostInfo hostInfo = getAuthKey();
        String strUrl = m_strUrlRoot + hostInfo._miscString + String.format("/?view=request&request=control&id=%1$s&control=moveStop&xge=75&yge=75&user=%2$s&pass=%3$s", getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null);
        return text != null;
    }

    /**
     * Sends a relative zoom step (yge=30) and then a continuous zoom (yge=75); the returned value
     * reflects only the second request, because output is overwritten.
     */
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean output = false;
        HostInfo hostInfo = getAuthKey();
        String strUrlRel = null;
        String strUrlCon = null;
        switch (dir) {
        case IN:  strUrlRel = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=zoomRelTele&yge=30&user=%2$s&pass=%3$s"; 
            		  strUrlCon = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=zoomConTele&yge=75&user=%2$s&pass=%3$s"; break;
        case OUT: strUrlRel = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=zoomRelWide&yge=30&user=%2$s&pass=%3$s"; 
            		  strUrlCon = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=zoomConWide&yge=75&user=%2$s&pass=%3$s"; break;                   
        }

        if (strUrlRel != null) {
            strUrlRel = String.format(strUrlRel, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
            String text = WebCamUtils.loadWebCamTextManual(strUrlRel, getUsername(), getPassword(), hostInfo._headers, 15000, null);
            if (text != null)
                output = true;
            else
                output = false;
        }
        if (strUrlCon != null) {
            strUrlCon = String.format(strUrlCon, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
            String text = WebCamUtils.loadWebCamTextManual(strUrlCon, getUsername(), getPassword(), hostInfo._headers, 15000, null);
            if (text != null)
                output = true;
            else
                output = false;
        }
        return output;
    }

    /**
     * Returns true, matching getBitmap's split between the single-image background path and the
     * streamed foreground path.
     */
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }
    
    /**
     * Maps each of the six labels in g_extraLabels to a focus or iris command at step 20; any
     * other label sends nothing and returns false.
     */
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        boolean output = false;
        HostInfo hostInfo = getAuthKey();

        String strUrl = null;
        switch (extra) {
        case FOCUS_DECR: strUrl = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=focusRelNear&yge=20&user=%2$s&pass=%3$s"; break;
        case AUTO_FOCUS: strUrl = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=focusAuto&yge=20&user=%2$s&pass=%3$s"; break;
        case FOCUS_INCR: strUrl = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=focusRelFar&yge=20&user=%2$s&pass=%3$s"; break;                   

        case IRIS_DECR:  strUrl = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=irisRelClose&yge=20&user=%2$s&pass=%3$s"; break;
        case AUTO_IRIS:  strUrl = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=irisAuto&yge=20&user=%2$s&pass=%3$s"; break;
        case IRIS_INCR:  strUrl = m_strUrlRoot + hostInfo._miscString + "/?view=request&request=control&id=%1$s&control=irisRelOpen&yge=20&user=%2$s&pass=%3$s"; break;                   
        }
        if (strUrl != null) {
            strUrl = String.format(strUrl, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
            String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null);
            if (text != null && !text.contains("Error"))
                output = true;
            else
                output = false;
        }
        return output;
    }
}
