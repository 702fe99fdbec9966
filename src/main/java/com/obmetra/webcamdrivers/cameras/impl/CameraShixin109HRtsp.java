/*
 * Drives a network camera over HTTP: it fetches JPEG snapshots and sends pan, tilt, zoom, focus,
 * preset, patrol and relay commands as GET requests with credentials in the query string. The real
 * URL root is resolved once by following an HTTP 302 redirect from the configured root, cached in
 * _strRealUrlRoot, and then used for every request. setup() builds the zoom and stop URLs only
 * after that root exists, so the bitmap methods must run before any zoom, pan release or focus
 * release. The nested provider registers the model and its capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraShixin109HRtsp extends CameraInterface.Stub {

    static final int CAPABILITIES = 37661;

    /**
     * Takes the encoded user name, the encoded password and a zero-based stream number, in that
     * order.
     */
    static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s&strm=%3$d";

    static final String URL_PATH_RTSP = "/0/video%1$d"; // instances start at 0, not 1
    
    public static final String CAMERA_SHIXIN_IP129H = "Shixin IP-129H";
    public static final String CAMERA_EASYN_H7_SERIES = "EasyN H7 Series";
    public static final String CAMERA_SMARTINDUSTRY_DOZ27_RTSP = "SmartIndustry DOZ27 RTSP";
    
    /**
     * Registers a model under a category; every instance reports the same CAPABILITIES value and
     * isDvr() returns false.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Need firmware v1.0.5.3 for pan/tilt and zoom. Enter stream number in Ch.# field.";
        }
        
        @Override
        public boolean isDvr() {
            return false;
        }
    }

    /**
     * Array order decides which label each extra-button index gets through getExtraButtonLabel.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.PATROL,
            ExtraButtons.EXTRA_LABEL.STOP, ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
            ExtraButtons.EXTRA_LABEL.FOCUS_INCR };

    /**
     * Complete command URLs with the encoded credentials already filled in; they stay null until
     * setup() runs.
     */
    String _strZoomIn, _strZoomOut, _strStop;

    /**
     * Cached root after redirect resolution; while it is null, every bitmap call tries to resolve
     * it again.
     */
    String _strRealUrlRoot;
    
    public CameraShixin109HRtsp(CameraProviderInterface provider, String strUrlRoot,
                                String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /**
     * The null check on _strZoomIn makes this build the URLs once, using the root and credentials
     * current at that time. It reads _strRealUrlRoot, so callers run it only after the root is
     * resolved.
     */
    void setup() {
        if (_strZoomIn==null) {
            _strZoomIn = _strRealUrlRoot + String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=zoomin&para=1",
                    getUsernameUrlEncoded(), getPasswordUrlEncoded());
            _strZoomOut = _strRealUrlRoot + String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=zoomout&para=1",
                    getUsernameUrlEncoded(), getPasswordUrlEncoded());
            _strStop = _strRealUrlRoot + String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=stop",
                    getUsernameUrlEncoded(), getPasswordUrlEncoded());
        }
    }    
    
    /**
     * Returns null when the redirect root can't be resolved; otherwise it loads one snapshot,
     * scaled down by the factor that the scale state gives for the visibility flag.
     */
    public Bitmap getBitmapBackground(int iScreenWidth, int iScreenHeight, boolean bIsVisbile) {
        
        Bitmap bm;
        if (_strRealUrlRoot==null) _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        if (_strRealUrlRoot==null) {
            bm = null;
        }
        else {
            setup();
            // The Ch.# field is one-based but the snapshot URL wants a zero-based stream, so a
            // field value of 2 sends strm=1.
            int iCamInstance = StringUtils.toint(m_strCamInstance,1)-1;
            String strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iCamInstance);
            int iScaleDown = getScaleState().getScaleDown(bIsVisbile);
            bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        }
        return bm;
    }
    
    /**
     * Repeats the root resolution and setup(), then hands the work to getBitmapBackground, which
     * checks the cached root again before loading.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisbile) {
        
        Bitmap bm;
        if (_strRealUrlRoot==null) _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        if (_strRealUrlRoot==null) {
            bm = null;
        }
        else {
            setup();
            bm = getBitmapBackground(iScreenWidth, iScreenHeight, bIsVisbile);
        }
        return bm;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        // The preset number is appended to the template before String.format fills %1$s and %2$s
        // with the encoded credentials. Success only means some text came back within 15 seconds.
        String strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=callpsp&para=" + iPreset;
        strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
        int iTimeoutMS = 15000;
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeoutMS);
        boolean bOK = (strText!=null);
        return bOK;
    }

    @Override
    public boolean setPreset(int iPreset) {
        // Built like gotoPreset, but with act=setpsp, which stores the current position under the
        // number.
        String strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=setpsp&para=" + iPreset;
        strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
        int iTimeoutMS = 15000;
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeoutMS);
        boolean bOK = (strText!=null);
        return bOK;
    }
    
    /**
     * Starts movement in one direction only; the camera keeps moving until panKeyUp sends the stop
     * command. A direction outside the four cases leaves the URL null, and the method returns
     * false without a request.
     */
    @Override
    public boolean panKeyDown(PanDirection pan) {
        String strUrl = null;
        switch (pan) {
        case Left:
            strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=left&para=1";
            break;
        case Right:
            strUrl =  _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=right&para=1";
            break;
        case Up:
            strUrl =  _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=up&para=1";
            break;
        case Down:
            strUrl =  _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=down&para=1";
            break;
        }
        boolean bOK;
        if (strUrl!=null) {
            strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            int iTimeoutMS = 15000;
            String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeoutMS);
            bOK = (strText!=null);
        }
        else {
            bOK = false;
        }
        return bOK;
    }

    /**
     * Sends the same stop URL whatever the direction, and relies on setup() having built it.
     */
    @Override
    public boolean panKeyUp(PanDirection pan) {
        int iTimeoutMS = 15000;
        String strText = WebCamUtils.loadWebCamTextManual(_strStop, getUsername(), getPassword(), iTimeoutMS);
        boolean bOK = (strText!=null);
        return bOK;
    }
    
    /**
     * Decides how a zoom step ends: with the stop command, or else with the opposite zoom command.
     */
    boolean _bZoomStopWorks = true;
    @Override
    public boolean zoomKeyDown(ZOOM dir) {
        String strUrlStart = null;
        String strUrlStop = null;
        switch (dir) {
        case IN:
            strUrlStart = _strZoomIn;
            // For example, zoom IN with this flag true sends zoomin and then stop; with it false,
            // it sends zoomin and then zoomout.
            strUrlStop = _bZoomStopWorks ? _strStop : _strZoomOut;
            break;
        case OUT:
            strUrlStart = _strZoomOut;
            strUrlStop = _bZoomStopWorks ? _strStop : _strZoomIn;
            break;
        }
        boolean bOK;
        if (strUrlStart!=null) {
            int iTimeoutMS = 15000;
            String strText = WebCamUtils.loadWebCamTextManual(strUrlStart, getUsername(), getPassword(), iTimeoutMS);
            // Unlike pan and presets, zoom counts as done only when the reply starts with "OK".
            // The second request is sent only after the first one succeeds.
            bOK = (strText!=null && strText.startsWith("OK"));
            if(bOK) {
                strText = WebCamUtils.loadWebCamTextManual(strUrlStop, getUsername(), getPassword(), iTimeoutMS);
                bOK = (strText!=null && strText.startsWith("OK"));
            }
        }
        else {
            bOK = false;
        }
        return bOK;
    }
    
    /**
     * Only turning the output on sends a request, to channel 0 whatever iRelay is; a request to
     * turn it off returns true without contacting the camera.
     */
    @Override
    public boolean setRelay(int iRelay, boolean on) {
        boolean bOK;
        if (on) {
            String strUrl = _strRealUrlRoot + 
             String.format("/ao?username=%1$s&userpwd=%2$s&chn=0",getUsernameUrlEncoded(), getPasswordUrlEncoded());
            int iTimeoutMS = 15000;
            String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeoutMS);
            bOK = (strText!=null && strText.startsWith("OK"));
        }
        else {
            bOK = true;
        }
        return bOK;
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) {
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
    }
    
    /**
     * Each label is built as a template and then formatted with the encoded credentials; success
     * only means the camera sent text back.
     */
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        
        String strUrl = null;
        switch (extra) {
        case FOCUS_DECR:
            strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=focusout&para=1";
            break;
        case FOCUS_INCR:
            strUrl =  _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=focuson&para=1";
            break;
        case PATROL:
            strUrl =  _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=auto";
            break;
        case STOP:
            strUrl =  _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=stop";
            break;
        }

        boolean bOK;
        if (strUrl!=null) {
            strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            int iTimeoutMS = 15000;
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeoutMS);
            bOK = strHtml!=null;
        }
        else {
            bOK = false;
        }
        return bOK;
    }

    /**
     * Only the two focus buttons send a command on release; PATROL and STOP return false and send
     * nothing, since their press action is complete on its own.
     */
    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
        String strUrl = null;
        switch (extra) {
        case FOCUS_DECR:
        case FOCUS_INCR:
            // stop url already has the credentials filled in
            strUrl =  _strStop; 
            break;
        }

        boolean bOK;
        if (strUrl!=null) {
            int iTimeoutMS = 15000;
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeoutMS);
            bOK = strHtml!=null;
        }
        else {
            bOK = false;
        }
        return bOK;
    }
    
    @Override
    public boolean needsPossibleDeinterlace() {
    	return true;
    }

}
