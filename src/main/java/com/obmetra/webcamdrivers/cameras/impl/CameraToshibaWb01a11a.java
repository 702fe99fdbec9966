/*
 * Drives two camera models over HTTP against a root URL. Snapshot and audio URLs carry the
 * base64-encoded username and password in the query string, while control actions request
 * control.cgi with a numeric code. getBitmap fetches one frame per call, using a scale-down factor
 * from the shared scale state. createAudio configures a PCM wave reader. The button, pan, home and
 * preset methods each send one request with a 15-second timeout and report success when any text
 * comes back. CameraProvider registers the models with the fixed capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraToshibaWb01a11a extends CameraInterface.Stub
{
    public static final String CAMERA_WB01A = "Toshiba IK-WB01A";
    public static final String CAMERA_WB11A = "Toshiba IK-WB11A";
    static final int CAPABILITIES = 4111;
    /**
     * The two slots take the encoded username and then the encoded password, in that order, as
     * filled by getBitmap and createAudio.
     */
    static final String URL_PATH_IMAGE = "/__live.jpg?&&%1$s&%2$s";
    static final String URL_PATH_LISTEN = "/__live.wav?null&&%1$s&%2$s";
    /**
     * getExtraButtonLabel hands this array and the button index to ExtraButtons, so reordering it
     * changes which label a button index yields; extraButtonKeyDown handles each of these four
     * labels.
     */
    static final EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] { EXTRA_LABEL.PATROL, EXTRA_LABEL.PAN_HORZ,
            EXTRA_LABEL.LIGHT_ON, EXTRA_LABEL.LIGHT_OFF };

    public CameraToshibaWb01a11a(CameraProviderInterface cp, String strUrlRoot,
            String strUsername, String strPassword)
    {
        super (cp, strUrlRoot, strUsername, strPassword);
        // Sets the starting values that getScaleState().getScaleDown reads back in getBitmap.
        getScaleState().setInitialScaleDown(2, 4);
    }
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible )
    {
        // The encoded forms go only into the URL query, while the raw username and password are
        // also passed to the loader below.
        String strUsername = EncodingUtils.base64Encode(getUsername().getBytes());
        String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());
        String strUrlSmallImage = m_strUrlRoot +
                String.format(URL_PATH_IMAGE, strUsername, strPassword);
        // The factor depends on whether the view is visible, so a hidden view can be fetched at a
        // different scale.
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        long lStart = System.currentTimeMillis();
        Bitmap bm = WebCamUtils.loadWebCamBitmapManual (strUrlSmallImage, 
                getUsername(), getPassword(), iScaleDown);

        if (bm != null)
        {
            // without credentials, throttle the polling
            if (StringUtils.isEmpty(strUsername) && StringUtils.isEmpty(strPassword))
            {
                // lWait is 4000 ms minus the fetch time; for example, a 1500 ms fetch gives 2500.
                // It only decides whether to pause, so a fetch of 4000 ms or more, or an
                // interrupted thread, skips the sleep.
                long lWait = (long) ((1000 * 4) - (System.currentTimeMillis() - lStart));
                if ((lWait > 0L) && (!Thread.currentThread().isInterrupted()))
                    ThreadUtils.sleep(4000L);
            }
        }

        return bm;
    }

    public AudioStub createAudio()
    {
        String strUsername = EncodingUtils.base64Encode(getUsername().getBytes());
        String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());
        // Audio reuses the same query-string credential scheme as the snapshot URL.
        String strUrl = m_strUrlRoot + String.format(URL_PATH_LISTEN, strUsername, strPassword);
        AudioWavePcm audio = new AudioWavePcm(strUrl, getUsername(), getPassword());
        audio.setExtraSkip(14);
        audio.setIgnoreWaveLength(false);
        return (audio);
    }
    public EXTRA_LABEL getExtraButtonLabel(int iButton)
    {
        return (ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton));
    }
    public boolean extraButtonKeyDown(EXTRA_LABEL label)
    {
        boolean bOK;
        String strUrl = null;
        // Labels other than the four listed return false without sending any request.
        switch (label)
        {
        default:
            return (false);
        case LIGHT_ON:
            strUrl = m_strUrlRoot + "/control.cgi?cont_1=2&ok=dummy.htm";
            break;
        case LIGHT_OFF:
            strUrl = m_strUrlRoot + "/control.cgi?cont_1=1&ok=dummy.htm";
            break;
        case PATROL:
            strUrl = m_strUrlRoot + "/control.cgi?cont_2=64&ok=dummy.htm";
            break;
        case PAN_HORZ:
            strUrl = m_strUrlRoot + "/control.cgi?cont_2=32&ok=dummy.htm";
            break;
        }
        if (strUrl != null)
        {
            // Only a null response counts as failure; the returned text is not inspected.
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bOK = (strHtml != null);
        }
        else
            bOK = false;
        return (bOK);
    }
    public boolean gotoHomePosition()
    {
        // Home uses code 16 on the same cont_2 parameter as pan (1, 2, 4, 8), horizontal pan (32)
        // and patrol (64).
        String strUrl = m_strUrlRoot + "/control.cgi?cont_2=16&ok=dummy.htm";
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
                null, 15000);
        boolean bOK = (strText != null);
        return (bOK);
    }
    public boolean gotoPreset(int iPreset)
    {
        // Preset numbers are offset by 256, so preset 0 sends cont_4=256 and preset 3 sends
        // cont_4=259.
        String strUrl = m_strUrlRoot + "/control.cgi?cont_4=" + (iPreset + 256) + "&ok=dummy.htm";
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
                null, 15000);
        boolean bOK = (strText != null);
        return (bOK);
    }
    public boolean panKeyDown(PanDirection direction)
    {
        String strUrl = null;
        boolean bOK;

        // Any direction other than the four cases returns false before a request is built.
        switch (direction)
        {
        default:
            return (false);
        case Left:
            strUrl = m_strUrlRoot + "/control.cgi?cont_2=1&ok=dummy.htm";
            break;
        case Right:
            strUrl = m_strUrlRoot + "/control.cgi?cont_2=2&ok=dummy.htm";
            break;
        case Up:
            strUrl = m_strUrlRoot + "/control.cgi?cont_2=4&ok=dummy.htm";
            break;
        case Down:
            strUrl = m_strUrlRoot + "/control.cgi?cont_2=8&ok=dummy.htm";
            break;

        }

        if (strUrl != null)
        {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null,
                    15000);
            bOK = (strHtml != null);
        }
        else
            bOK = false; 
        return (bOK);
    }
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strServer, String strModel)
        {
            // Passes the fixed CAPABILITIES value, so every server and model built here reports
            // the same capabilities.
            super (strServer, strModel, CAPABILITIES);
        }
    }
}
