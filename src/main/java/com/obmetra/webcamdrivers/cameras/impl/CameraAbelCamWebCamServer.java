/*
 * Fetches images from an AbelCam server, either as one JPEG or from an MJPEG stream that is kept
 * open. Background calls close any open stream and load /screen.jpg once. Visible calls open
 * /screen.mjpg when _s is null, store the connection in _s and _is, and read one frame per call.
 * Any null frame, swallowed read exception or thread interrupt runs lostFocus, so the next visible
 * call reconnects.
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

public class CameraAbelCamWebCamServer extends CameraInterface.Stub {
  public static final String CAMERA_MAKE_MODEL = "AbelCam WebCam Server";
  static final String TAG = CameraAbelCamWebCamServer.class.getSimpleName();
  static final int CAPABILITIES = 1;
  static final String URL_PATH_IMAGE = "/screen.jpg";
  static final String URL_PATH_MJPEG = "/screen.mjpg";
  
  public CameraAbelCamWebCamServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
  }
  
  /**
   * Stream state shared by getBitmap and lostFocus; it stays set across visible calls.
   */
  InputStream _is;
  WebCamUtils.CreateSocketResponse _s;
  byte[] endMarker;

  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    Bitmap output = null;
    
    // Base off of premise that non-focused bitmap requests are screen capture requests or non-mjpeg requests
    if (!bIsVisible) {
      lostFocus();
      String strUrl =
        m_strUrlRoot +
        URL_PATH_IMAGE;
      int iScaleDown = getScaleState().getScaleDown(bIsVisible);
      // The still-image request passes the fixed string PASS_BLANK_USERNAME as the username
      // instead of getUsername(), while the stream request below uses getUsername().
      output = WebCamUtils.loadWebCamBitmapManual(strUrl, "PASS_BLANK_USERNAME", getPassword(), iScaleDown);
    } else {
      if (_s == null) {
        // Setup mjpeg connection
        String strUrl = 
          m_strUrlRoot +
          URL_PATH_MJPEG;
        try {
          _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
          _is = _s.getInputStream();
          List<Header> headers = _s.getResponseHeadersMap();
          // END_MARKER_BINARY is not declared in this class; it is inherited and passed with the
          // headers to CameraUtils to get the marker used by each read.
          endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
        } catch (Exception ex) {
          Log.d(TAG, "create mjpeg connection failed", ex);
        }
      }
      
      if (_s != null) {
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        try {
          output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
        } catch (Exception ex) {
        }
        
        if (output == null || Thread.currentThread().isInterrupted()) {
          lostFocus();
        }
      }
    }
    
    return output;
  }
  
  @Override
  public void lostFocus() {
    CloseUtils.close(_is); _is = null;
    WebCamUtils.close(_s); _s = null;
  };

  /**
   * Returning true signals that background and foreground calls take different paths in getBitmap.
   */
  @Override
  public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    return true;
  };

  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }
  }
}
