/*
 * Supplies camera frames and control commands over HTTP. getBitmap first takes a frame from the
 * audio ffmpeg pipeline. Failing that, it reads from a persistent MJPEG stream, or it loads single
 * images when the stream is turned off or the view is hidden. The stream fields are opened only by
 * getBitmap and released by lostFocus, and m_bUseMjpeg is the one switch between the two paths.
 * Extra buttons form a two-level menu: top-level labels name submenus, and the entries in those
 * submenus are turned into vb.htm requests by extraButtonKeyDown.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

public class CameraDlinkDcs2230 extends CameraInterface.Stub
{
    public static final String CAMERA_DLINK_DCS2103         =   "DLink DCS-2103";
    public static final String CAMERA_DLINK_2330            =   "DLink DCS-2330";
    public static final String CAMERA_DLINK_DCS_2230        =   "DLink DCS-2230";
    public static final String CAMERA_DLINK_DCS_2132_2332   =   "DLink DCS-2132/2332";
    public static final String CAMERA_DLINK_DCS2130         =   "DLink DCS-2130/2210";
    public static final String CAMERA_ENEO_GXD_1710M        =   "eneo GXD-1710M/IR";
    
    /**
     * Maps one further make/model pair onto this driver's DCS-2230 entry.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-7413", CAMERA_DLINK_DCS_2230),
            };
    }

    /**
     * Passed unchanged to the provider base class by CameraProvider.
     */
    static final int CAPABILITIES           =   4625;
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        public boolean isDvr()
        {
            return false;
        }
        
        public String getComment()
        {
            return "Lower resolution/fps if audio stutters. Enter stream number in Ch.# field.";
        }
    }
    
    /**
     * The %1$d is filled with the stream number parsed from m_strCamInstance, with 2 passed as the
     * fallback; for example Ch.# "3" gives "/ipcam/stream.cgi?nowprofileid=3" for the stream.
     */
    static final String URL_PATH_IMAGE          =   "/dms?nowprofileid=%1$d";
    static final String URL_PATH_MJPEG          =   "/ipcam/stream.cgi?nowprofileid=%1$d";

    /**
     * Starts true and is only ever set to false in this class, so once a stream fails every later
     * frame comes from single-image requests.
     */
    boolean m_bUseMjpeg;
    
    public CameraDlinkDcs2230(CameraProviderInterface standardCameraProvider,
            String strUrlRoot, String strUsername, String strPassword)
    {
        super(standardCameraProvider, strUrlRoot, strUsername, strPassword);

        getScaleState().setInitialScaleDown(2, 4);
        
        m_bUseMjpeg = true;
    }
    
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        // A frame from the audio pipeline takes precedence; the camera itself is queried only when
        // that returns null.
        Bitmap bmp = getLastFrameFromAudioFfmpeg();

        if (bmp == null)
        {
            if (bIsVisible && m_bUseMjpeg)
            {
                boolean bNewConn = false;
                // A stream is opened only when none is held, so consecutive calls reuse one
                // connection and each reads the next frame.
                if (_is == null)
                {
                    bNewConn = true;

                    int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
                    
                    String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, iCamInstance);

                    try {
                        _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                        _is = _s.getInputStream();

                        List<Header> headers = _s.getResponseHeadersMap();
                        // The frame delimiter is taken from the response headers, with END_MARKER
                        // passed as the default, and is kept for every later read on this stream.
                        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                    }
                    catch (Exception ignore) {
                        Log.d(TAG, "create mjpeg connection failed", ignore);
                        // This call then returns null, because _is stays null; the next call goes
                        // straight to single-image loading.
                        m_bUseMjpeg = false;
                    }
                }
    
                if (_is != null)
                {
                    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                    
                    try {
                        bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
                    }
                    catch (Exception e) {
                        // a failed read leaves bmp null and closes the stream below
                    }

                    // Any failed read or an interrupt drops the connection, so the next visible
                    // call reopens it.
                    if (bmp == null || Thread.currentThread().isInterrupted())
                        lostFocus();

                    // A failure on a freshly opened connection switches MJPEG off and retries
                    // once. With the flag now false, the recursive call takes the single-image
                    // branch, so the recursion is one level deep.
                    if (bNewConn && bmp == null)
                    {
                        m_bUseMjpeg = false;
                        
                        if (!Thread.currentThread().isInterrupted())
                            bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                    }
                }
            }
            else
            {
                // Hidden views also land here, so any open stream is closed before the
                // single-image request.
                lostFocus();
                
                int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
                
                String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iCamInstance);
                
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
            }
        }

        return bmp;
    }       

    /**
     * Shared stream state that only getBitmap and lostFocus change; it is non-null only while a
     * stream is open.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;
    
    /**
     * Clearing both references makes the next visible getBitmap open a new connection; it does
     * nothing to m_bUseMjpeg.
     */
    public void lostFocus()
    {
        CloseUtils.close(_is);
        _is = null;

        WebCamUtils.close(_s);
        _s = null;
    }

    public boolean setRelay(int iRelayId, boolean value)
    {
        // Builds one fixed query, for example value true gives
        // "/vb.htm?language=ie&giooutalwayson=1:1"; iRelayId does not enter the URL.
        String strUrl = m_strUrlRoot +
            "/vb.htm?language=ie&giooutalwayson=1:" +
            (value ? "1" : "0");
        
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

        // Success means only that some text came back; the body is not inspected.
        return text != null ? true : false;
    }
    
    public AudioStub createAudio()
    {
        // Audio is fetched from the same root at /ipcam/audio.cgi with this camera's credentials.
        AudioStub audio = new AudioDlinkDcs6815(m_strUrlRoot, "/ipcam/audio.cgi", null, getUsername(), getPassword());
        
        return audio;
    }

    /**
     * Top-level labels looked up by index in getExtraButtonLabel; each one names a submenu that
     * getExtraButtonList resolves.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]
    {
        ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
        ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS,
        ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
    };
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsAcMode = new ExtraButtons.EXTRA_LABEL[]
    {
        ExtraButtons.EXTRA_LABEL.MODE_DEFAULT,
        ExtraButtons.EXTRA_LABEL.DAY_MODE,
        ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
    };

    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
    }
    
    /**
     * Returns null for any label other than the three top-level ones.
     */
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
    {
        ExtraButtons.EXTRA_LABEL[] list = null;
        
        if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
        {
            list = ExtraButtons.g_extraLabelsLight;
        }
        else if (ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel))
        {
            list = g_extraLabelsAcMode;
        }
        else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
        {
            list = ExtraButtons.g_extraLabelsMotion;
        }
        
        return list;
    }
    
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
    {
        boolean bSucc = false;
        
        String strUrl = null;
        // Each supported label maps to one query, for example LIGHT_ON gives
        // "/vb.htm?irledmode=1"; any other label leaves strUrl null, so no request is sent and
        // false is returned.
        switch (extra)
        {
        case LIGHT_ON:
        case LIGHT_OFF:
            strUrl = m_strUrlRoot + "/vb.htm?irledmode=" + (extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? 1 : 0);
            break;
            
        case MODE_DEFAULT:
            strUrl = m_strUrlRoot + "/vb.htm?dncontrolmode=0&irledmode=2";
            break;
        case DAY_MODE:
            strUrl = m_strUrlRoot + "/vb.htm?dncontrolmode=1";
            break;
        case NIGHT_MODE:
            strUrl = m_strUrlRoot + "/vb.htm?dncontrolmode=2";
            break;
        case MOTION_ON:
        case MOTION_OFF:
            boolean bOn = extra == ExtraButtons.EXTRA_LABEL.MOTION_ON;
            // Motion and PIR detection are always switched together to the same value, for example
            // MOTION_OFF sends motionenable=0&pirenable=0.
            strUrl = m_strUrlRoot +
            String.format("/vb.htm?language=ie&motionenable=%1$d&pirenable=%2$d", bOn ? 1 : 0, bOn ? 1 : 0);
            break;
        default:
            break;
        }
        
        if (strUrl != null)
        {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            // As in setRelay, any non-null response counts as success.
            bSucc = strHtml != null ? true: false;
        }
            
        return bSucc;
    }    
}
