/*
 * Fetches camera frames by first preferring a frame cached from the audio ffmpeg path, then
 * resolving the real URL root through any HTTP 302 redirect, then reading from a persistent MJPEG
 * stream at /channel2. If the very first stream attempt yields no frame, the driver switches
 * permanently to still-snapshot mode, probing three snapshot URLs in order and remembering the
 * first that succeeds. The stream socket, its input stream and its boundary marker persist across
 * getBitmap calls until lostFocus closes them. A light extra button posts an LED level to the
 * camera's wledctl.cgi endpoint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

/**
 * LevelOne 0030 puppet
 */
public class CameraLevelOne0030 extends CameraInterface.Stub {
    public static final String CAMERA_LEVELONE_0030 = "LevelOne 0030";
    public static final String CAMERA_LEVELONE_TYPE4 = "LevelOne 0031/1121/3061/5041";
    public static final String CAMERA_BRICKCOM_CB100 = "BrickCom CB-100";
    public static final String CAMERA_LINKSYS_LCAD03FLN = "Linksys LCAD03FLN";
    public static final String CAMERA_LEVELONE_0050 = "LevelOne FCS-0050";

    static final String URL_PATH_MJPEG = "/channel2";
    static final String URL_PATH_JPEG = "/snapshot.jpg";
    static final String URL_PATH_JPEG2 = "/snapshot2.jpg";
    static final String URL_PATH_IMAGE_ADMIN = "/cgi-bin/media.cgi?action=getSnapshot";
    /**
     * Passed with the response headers to CameraUtils.getEndMarkerFromHeaders to derive the
     * boundary that separates MJPEG frames.
     */
    static final byte END_MARKER[] = "--bo".getBytes();

    static final int CAPABILITIES = 1;

    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
            ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
    };

    /**
     * Open MJPEG connection state reused between getBitmap calls; null whenever no stream is held,
     * and reset together by lostFocus.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte endMarker[];

    /**
     * Tri-state mode flag: -1 means not yet probed, 1 means the stream delivered a frame on the
     * first try, and 0 means use JPEG snapshots.
     */
    int _iUseMjpeg = -1;
    /**
     * Snapshot URL index (0 to 2) that last returned a bitmap, or -1 before any snapshot has
     * succeeded.
     */
    int _iSnapType = -1;
    /**
     * Resolved lazily and only while null, so a failed resolution is retried on the next getBitmap
     * call.
     */
    String _strRealUrlRoot;

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Brickcom", "Brickcom xx-100", CAMERA_BRICKCOM_CB100),
                new CameraProviderInterface.CompatibleMakeModel("Brickcom", "Brickcom xx-101", CAMERA_BRICKCOM_CB100),
        };
    }


    // ================================================================================
    public CameraLevelOne0030(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Maps type 0 to the admin CGI, 1 to snapshot.jpg and 2 to snapshot2.jpg; any other type
     * returns null without a request. A successful load records the type so later calls reuse it.
     */
    Bitmap getSnapshot(int iType, boolean bIsVisible)
    {
        Bitmap output = null;
        String strUrl = null;
        switch (iType)
        {
            case 0: strUrl = _strRealUrlRoot + URL_PATH_IMAGE_ADMIN; break;
            case 1: strUrl = _strRealUrlRoot + URL_PATH_JPEG; break;
            case 2: strUrl = _strRealUrlRoot + URL_PATH_JPEG2; break;
        }

        if (strUrl != null)
        {
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
            if (output != null) {
                _iSnapType = iType;
            }
        }
        return output;
    }


    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // A frame already captured by the audio ffmpeg path takes priority over any HTTP fetch.
        Bitmap output = getLastFrameFromAudioFfmpeg();
        if (output == null)
        {
            if (_strRealUrlRoot == null)
            {
                _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
            }

            if (_strRealUrlRoot == null) {
                output = null;
            } else if (_iUseMjpeg == 0) {
                // try each snapshot type until one works, then remember it
                if (_iSnapType == -1) {
                    // Example: if type 0 returns null and type 1 succeeds, the loop stops with i
                    // at 2, and getSnapshot has set _iSnapType to 1, so later calls go straight to
                    // snapshot.jpg.
                    int i = 0;
                    while (i <= 2 && output == null) {
                        output = getSnapshot(i, bIsVisible);
                        i++;
                    }
                } else {
                    output = getSnapshot(_iSnapType, bIsVisible);
                }
            } else {
                // A new connection is opened only when none is held, so consecutive visible frames
                // come from the same stream.
                if (_s == null) {
                    String strUrl = _strRealUrlRoot + URL_PATH_MJPEG;
                    try {
                        _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
                                WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
                        _is = _s.getInputStream();
                        List<Header> headers = _s.getResponseHeadersMap();
                        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                    } catch (final Exception e) {
                        Log.d(TAG, "create mjpeg connection failed", e);
                    }
                }
                if (_s != null) {
                    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                    try {
                        // Read errors are swallowed and leave output null, which drops the
                        // connection below.
                        output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);

                    } catch (Exception e) {
                    }
                    // The stream is closed when the view is hidden, a read fails or the thread is
                    // interrupted, so the next call reconnects from scratch.
                    if (bIsVisible == false || output == null || Thread.currentThread().isInterrupted()) {
                        lostFocus();
                    }
                }

                // The mode is decided only on the first stream attempt. Success locks in MJPEG.
                // Failure switches to snapshot mode and recurses once, and because _iUseMjpeg is
                // then 0 the recursion cannot loop. An interrupted attempt leaves -1 so probing
                // repeats later.
                if (_iUseMjpeg == -1) {
                    if (output != null) {
                        _iUseMjpeg = 1;
                    } else if (Thread.currentThread().isInterrupted() == false) {
                        _iUseMjpeg = 0;
                        output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                    }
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
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }


    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strExtraButtonPressed) {
        // Only the LIGHT_OPTIONS label opens the light submenu; any other pressed label returns
        // null.
        ExtraButtons.EXTRA_LABEL [] output = null;
        ExtraButtons.EXTRA_LABEL extra = ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS;

        if (extra.getLabel().equals(strExtraButtonPressed))
        {
            output = ExtraButtons.g_extraLabelsLight;
        }
        return output;
    }


    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
    {
        // Only LIGHT_ON and LIGHT_OFF build a request, posting level 10 or 0. Other labels return
        // false without contacting the camera. Any non-null response body counts as success.
        boolean output = false;
        String strHtml;
        String strUrl = null;
        String strPost = null;

        switch (extra)
        {
            // level is a range 0 (off) - 10 (full on)
            case LIGHT_ON:
            case LIGHT_OFF:
                strUrl = _strRealUrlRoot + "/cgi-bin/wledctl.cgi";
                strPost = "action=set&method=1&apply=1" +
                        "&level=" + (ExtraButtons.EXTRA_LABEL.LIGHT_ON == extra ? 10 : 0);
                break;
        }

        if (strUrl != null)
        {
            if (strPost == null) {
                strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            } else {
                strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
            }

            if (strHtml != null)
            {
                output = true;
            }
            else
            {
                output = false;
            }
        }
        return output;
    }


    // ================================================================================
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model)
        {
            // Registers this driver with capability value 1.
            super(make, model, CAPABILITIES);
        }


        @Override
        public String getComment()
        {
            return "Must enable MJPEG and HTTP Transport for Stream 2 in camera settings.";
        }
    }
}
