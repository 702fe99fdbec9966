/*
 * Fetches frames from Mobotix network cameras, either as a continuous MJPEG stream or as single
 * JPEG snapshots, and also drives lights, signal outputs and display mode through the camera's
 * control endpoints. getBitmap calls getBitmapInternal, which picks stream or snapshot, falls back
 * to the simpler path when a request yields nothing, and may then crop a side-by-side frame to one
 * half. While streaming with credentials, the camera's quickcontrol size is read, saved and
 * overwritten, and lostFocus later restores it and closes the stream socket. The open socket, its
 * end marker and the saved size are instance state shared by these methods.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

import java.io.InputStream;
import java.util.List;

public class CameraMobotixMSeries extends CameraInterface.Stub
{

    public static final String						CAMERA_MOBOTIX_M_SERIES	= "Mobotix M Series";
    public static final String						CAMERA_MOBOTIX_Q_SERIES	= "Mobotix Q Series";
    public static final String						CAMERA_MOBOTIX_S15      = "Mobotix S15";
    public static final String						CAMERA_MOBOTIX_D12      = "Mobotix D12";
    /**
     * Passed unchanged to the provider base class as its capability value.
     */
    static final int								CAPABILITIES			= 20497;

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        /**
         * Shown to the user when setting up this camera; the channel number it mentions is read as
         * m_strCamInstance in getBitmap.
         */
        @Override
        public String getComment()
        {
            return "For split image cameras, enter 1 or 2 in Ch.# field. "
                    + "Experimental audio: will stutter on slow network.";
        }

        @Override
        public boolean isDvr()
        {
            return false;
        }
    }

    static final String	URL_PATH_MJPEG			= "/cgi-bin/faststream.jpg?stream=full&needlength&fps=3.0";
    static final String	URL_PATH_IMAGE			= "/record/current.jpg?sync=-99";
    static final String	URL_PATH_IMAGE_SIZE		= "/cgi-bin/image.jpg?size=%1$dx%2$d";

    /**
     * Display modes cycled by MODE_INCR, in this order; _iDisplayMode indexes this array, and -1
     * means the current mode is not yet known.
     */
    static final String[]					g_displayModes =
    {
            "simple",
            "lenscorr_l11",
            "surround",
            "panorama",
            "pano_focus",
            "pano_dbl"
    };
    int										_iDisplayMode = -1;

    static final EXTRA_LABEL[]				g_extraLabels =
    {
            EXTRA_LABEL.MODE_INCR,
            EXTRA_LABEL.MODE_DEFAULT,
            EXTRA_LABEL.LIGHT_OPTIONS,
            EXTRA_LABEL.TRIGGER_OPTIONS
    };
    /**
     * Open MJPEG stream response, or null when no stream is open; each path that drops the stream
     * goes through lostFocus, which closes it and nulls it.
     */
    WebCamUtils.CreateSocketResponse	_s;
    boolean m_bUseMjpeg	;
    /**
     * Frame delimiter for the MJPEG stream, taken from the stream's response headers each time a
     * new connection opens.
     */
    byte[]	endMarker;
    /**
     * The camera's original quickcontrol size text, held only between overriding it and restoring
     * it in lostFocus; non-null means a restore is still owed.
     */
    String	_strSavedSize;
    boolean	_bIncreaseImageSize;
    boolean	_bUseJpegImageSize;
    boolean	_bSideBySideImage;
    /**
     * Q Series frames are requested larger, D12 frames are split in half, and sized JPEG requests
     * are tried only when a username is given.
     */
    public CameraMobotixMSeries(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);

        _bIncreaseImageSize = CAMERA_MOBOTIX_Q_SERIES.equals(cameraProvider.getCameraMakeModel());
        _bUseJpegImageSize = !StringUtils.isEmpty(strUsername);
        _bSideBySideImage = CAMERA_MOBOTIX_D12.equals(cameraProvider.getCameraMakeModel());
    }

    @Override
    public void setBitOptions(long lBitOptions)
    {
        super.setBitOptions(lBitOptions);
        // Recomputed on every option change, so this also re-enables streaming after
        // getBitmapInternal turned it off: it needs a username and option bit 32 clear.
        m_bUseMjpeg = !StringUtils.isEmpty(getUsername()) && !isOptionSet(32L);

    }

    public Bitmap getBitmapInternal(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {

        // For example, a width of 700 becomes 800x600 and 400 becomes 600x480; widths under 320 or
        // of 800 and above keep the caller's size.
        if ( _bIncreaseImageSize )
        {
            // increase size
            if ( ( iScreenWidth >= 640 ) && ( iScreenWidth < 800 ) )
            {
                iScreenWidth = 800;
                iScreenHeight = 600;
            }
            else if ( (iScreenWidth >= 320) && (iScreenWidth < 640) )
            {
                iScreenWidth = 600;
                iScreenHeight = 480;
            }
        }

        Bitmap output = null;
        if ( bIsVisible && m_bUseMjpeg )
        {

            // The size is read and overridden once per stream session, because lostFocus clears
            // _strSavedSize after restoring it.
            if ( _strSavedSize == null )
            {
                if ( _bUseJpegImageSize )
                {
                    // Holding the class lock makes the read-then-set here and the restore in
                    // lostFocus run one at a time across all instances of this class.
                    synchronized(CameraMobotixMSeries.class)
                    {
                        String strUrl;
                        // set single image resolution
                        strUrl = m_strUrlRoot + "/control/control?read&section=quickcontrol&size";
                        _strSavedSize = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                        // Without a readable original size nothing is overridden, so lostFocus has
                        // nothing to restore.
                        if ( _strSavedSize != null )
                        {
                            _strSavedSize =_strSavedSize.trim();
                            strUrl = m_strUrlRoot + String.format("/control/control?set&section=quickcontrol&size=%1$dx%2$d", iScreenWidth, iScreenHeight);
                            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                        }
                    }
                }
            }

            // mjpeg stream
            boolean bNewConn = _s == null;
            if ( _s == null )
            {
               try
                {
                    String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                    List<Header>	headers = _s.getResponseHeadersMap();

                    // A failed connect leaves _s null, and the lostFocus call below restores any
                    // size override made just above.
                    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                }
                catch (Exception e)
                {
                    Log.d(TAG, "create mjpeg connection failed", e);
                    lostFocus();
                }
            }

            if ( _s != null )
            {
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                try
                {
                    InputStream is = _s.getInputStream();
                    boolean bGotRgb565 = false;
                    output = WebCamUtils.readBitmapFromInputStreamMjpeg(is, bGotRgb565, iScaleDown, endMarker, null, 0);
                }
                catch (Exception e)
                {
                }
                // A failed or empty read, or an interrupted thread, drops the stream so that the
                // next call opens a fresh connection.
                if ( !bIsVisible || (output == null) || Thread.currentThread().isInterrupted() )
                {
                    // close socket
                    lostFocus();
                }
            }

            // Only a failure on a connection opened during this call turns streaming off; a
            // failure on an older connection just reconnects next time. The recursive call then
            // takes the snapshot branch because m_bUseMjpeg is now false, so it cannot recurse
            // here again.
            if ( (bNewConn) && (output == null) )
            {
                // not supported by module
                m_bUseMjpeg = false;
                if ( !Thread.currentThread().isInterrupted() )
                {
                    lostFocus();
                    output = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
                }
            }
        }
        else
        {
            // Snapshots never use the stream, so any open stream is closed and any size override
            // restored first.
            lostFocus();

            String	strUrl;
            // The sized URL is used only when streaming is enabled but the bitmap is not visible;
            // otherwise the fixed current-image path is used.
            if ( _bUseJpegImageSize && m_bUseMjpeg )
            {
                strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE_SIZE, iScreenWidth, iScreenHeight);
            }
            else
            {
                strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            }
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);

            output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);

            // Retries once with the plain image path: clearing the flag means the nested call
            // cannot reach this branch again.
            if ( (output == null) && _bUseJpegImageSize && !Thread.currentThread().isInterrupted() )
            {
                // not supported by module
                _bUseJpegImageSize = false;
                output = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
            }
        }

        return output;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap output = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);

        // Runs only for D12 cameras with a channel entered; a channel that doesn't parse defaults
        // to 1.
        if ( (output != null) && _bSideBySideImage && !StringUtils.isEmpty(m_strCamInstance) )
        {
            int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
            Bitmap old = output;
            try
            {
                int iLeft = 0;
                // For a 1280-pixel-wide frame, channel 2 crops from x=640 with width 640, and any
                // other channel crops from x=0.
                if ( iCamInstance == 2 )
                {
                    iLeft = old.getWidth() / 2;
                }
                output = Bitmap.createBitmap(old, iLeft, 0, old.getWidth() / 2, old.getHeight());
                old.recycle();
            }
            catch (OutOfMemoryError e)
            {
                LastBitmapCache.clearCache();
                System.gc();
                Log.e(getClass().getSimpleName(), "OutOfMemoryError", e);
            }
        }
        return output;
    }

    @Override
    public void lostFocus()
    {
        WebCamUtils.close(_s);
        _s = null;

        // Restores the size text exactly as it was read, appended as the query of a set request.
        if ( _strSavedSize != null )
        {
            synchronized(CameraMobotixMSeries.class)
            {
                try
                {
                    // The flag is set only for this restore request and is cleared in finally even
                    // if the request throws, and the saved size is discarded either way.
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    String strUrl;
                    strUrl = m_strUrlRoot + String.format("/control/control?set&section=quickcontrol&%1$s", _strSavedSize);
                    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                }
                finally
                {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                    _strSavedSize = null;
                }
            }
        }
    }

    @Override
    public AudioStub createAudio()
    {
        AudioMobotix output = new AudioMobotix(m_strUrlRoot, getUsername(), getPassword());
        return output;
    }

    @Override
    public EXTRA_LABEL getExtraButtonLabel(int i)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
    }

    /**
     * Returns the sub-list for the light or trigger menu, and null for any other label.
     */
    @Override
    public EXTRA_LABEL[] getExtraButtonList(String strSelectedLabel)
    {

        EXTRA_LABEL[] output = null;
        if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strSelectedLabel))
        {
            output = ExtraButtons.g_extraLabelsLight;
        }
        else if (EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strSelectedLabel))
        {
            output = ExtraButtons.g_extraLabelsTriggers;
        }

        return output;
    }

    @Override
    public boolean extraButtonKeyDown(EXTRA_LABEL eExtraLabel)
    {
        boolean output = false;

        String strUrl = null;

        switch(eExtraLabel)
        {
            case LIGHT_ON:
            case LIGHT_OFF:
                // The suffix "on" or "off" is appended directly to the action value.
                strUrl = m_strUrlRoot + "/control/rcontrol?action=customfunction&action=irleds" + (eExtraLabel == EXTRA_LABEL.LIGHT_ON ? "on" : "off");
                break;

            case TRIGGER_ON:
            case TRIGGER_OFF:
                // Trigger buttons drive output mask 0x1 and Trigger2 buttons drive mask 0x2, each
                // set high or low with time=5.
                strUrl = m_strUrlRoot + String.format("/control/rcontrol?action=sigout%1$s&time=5&outmask=0x1", eExtraLabel == EXTRA_LABEL.TRIGGER_ON ? "high" : "low");
                break;
            case TRIGGER2_ON:
            case TRIGGER2_OFF:
                strUrl = m_strUrlRoot + String.format("/control/rcontrol?action=sigout%1$s&time=5&outmask=0x2", eExtraLabel == EXTRA_LABEL.TRIGGER2_ON ? "high" : "low");
                break;
            case MODE_INCR:
                // The first press only reads the camera's current mode and records its index, and
                // it sends no change. It returns true only if the reply matches a known mode name.
                if ( _iDisplayMode < 0 )
                {
                    String strUrlSet = m_strUrlRoot + "/control/control?read&section=quickcontrol&display_mode";
                    String strHtml = WebCamUtils.loadWebCamTextManual(strUrlSet, getUsername(), getPassword(), 15000);
                    if ( strHtml != null )
                    {
                        int iStart = StringUtils.indexOf(strHtml, "=", 0, true);
                        if ( iStart > 0 )
                        {
                            String strCurr = strHtml.substring(iStart).trim();
                            for (int i = 0; i < g_displayModes.length; i++)
                            {
                                if ( g_displayModes[i].equals(strCurr) )
                                {
                                    _iDisplayMode = i;
                                    output = true;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }

                // Later presses step through the modes and wrap around, for example from index 5,
                // "pano_dbl", to (5+1)%6 = 0, "simple".
                _iDisplayMode = (_iDisplayMode + 1) %(g_displayModes.length);
                strUrl = m_strUrlRoot + "/control/control?set&section=quickcontrol&display_mode=" + g_displayModes[_iDisplayMode];
                break;
            case MODE_DEFAULT:
                // Sends nothing to the camera; it only forgets the known mode, so the next
                // MODE_INCR reads it again.
                _iDisplayMode = -1;
                output = true;
                break;
        }

        // Any button that built a URL reports success when the request returns any text at all.
        if ( strUrl != null )
        {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if ( strHtml != null )
            {
                output = true;
            }
        }

        return output;

    }

    @Override
    public boolean needsPossibleDeinterlace()
    {
        // Uses the same option bit that turns off MJPEG streaming in setBitOptions.
        return isOptionSet(32L);
    }
}
