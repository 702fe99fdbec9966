/*
 * Fetches frames from a DVR channel through a cgi-bin mjpegstream endpoint in two modes. When the
 * view is not visible, getBitmap drops any open stream and loads one frame from the single=1 URL.
 * When it is visible, getBitmap opens a lasting MJPEG connection once, keeps its socket, stream
 * and frame end marker in fields, and reads one frame per call. lostFocus closes and clears that
 * shared state so the next visible call reconnects, and it runs after any failed read or thread
 * interrupt.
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

import java.io.InputStream;
import java.util.List;

public class CameraBwaDiRexProDvr extends CameraInterface.Stub {
    static final String TAG = CameraBwaDiRexProDvr.class.getSimpleName();

    public static final String CAMERA_MAKE_MODEL = "BWA DiREX-Pro DVR";

    static final int CAPABILITIES = 17;

    /**
     * Same endpoint as the stream URL with single=1 added; the non-visible path uses it to get one
     * image per request.
     */
    static final String URL_PATH_IMAGE = "/cgi-bin/mjpegstream?cam=%1$s&single=1";
    static final String URL_PATH_MJPEG = "/cgi-bin/mjpegstream?cam=%1$s";

    /**
     * The open stream and its socket persist between getBitmap calls, and lostFocus resets both
     * together.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;

    /**
     * Frame delimiter read from the response headers when the stream opens; lostFocus does not
     * clear it, but each reconnect computes it again.
     */
    byte[] endMarker;

    public CameraBwaDiRexProDvr(CameraProviderInterface classInstance, String strUrlRoot, String strUsername, String strPassword) {
        super(classInstance, strUrlRoot, strUsername, strPassword);
    }


    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;

        if(!bIsVisible) {
            // Closing first means a later visible call starts a fresh stream instead of resuming
            // the old one.
            lostFocus();

            String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        }
        else {
            // Connects only when no stream is open; if connecting throws, the failure is logged,
            // _is stays null and this call returns null, so the next visible call tries again.
            if(_is == null) {
	            String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
	            try {
	                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
	                _is = _s.getInputStream();

	                List<Header> headers = _s.getResponseHeadersMap();
	                endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                } catch (Exception e) {
                	Log.d(TAG, "create mjpeg connection failed", e);
                }
            }

            if(_is != null) {
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                try {
	                // Reads the next frame up to endMarker; any exception is swallowed and leaves
	                // output null.
	                output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
                }
                catch(Exception e) {}
	            // A null frame or an interrupted thread tears the connection down, so a dead or
	            // cancelled stream is not read again.
	            if(output == null || Thread.currentThread().isInterrupted()) {
	                lostFocus();
	            }
            }
        }

        return output;
	}


    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// bitmap and mjpeg come from different sources
		return true;
	}


    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
}
