/*
 * Fetches frames from a 3xLogic Vigil server, either as a single JPEG request or from an MJPEG
 * stream that is kept open. Background calls (bIsVisible false) close any open stream and fetch
 * one image. Visible calls open the stream once, store it in _s and _is together with its end
 * marker, and read one frame per call. lostFocus closes and clears both fields, and it runs
 * whenever a read yields nothing or the thread is interrupted, so the next visible call
 * reconnects.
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

/**
This is a class for use with 3xLogic VigilServer's.
*/
public class Camera3xLogicVigilServer extends CameraInterface.Stub {
  public static final String CAMERA_MAKE_MODEL = "3xLogic Vigil Server";
  static final String TAG = Camera3xLogicVigilServer.class.getSimpleName();
  static final int CAPABILITIES = 17; 
  static final String URL_PATH_IMAGE = "/live?camera=%1$s&quality=75&resolution=%2$s";
  static final String URL_PATH_MJPEG = "/live?camera=%1$s&quality=75&fps=5&resolution=%2$s";
  static final byte[] END_MARKER = "--Im".getBytes();

  public Camera3xLogicVigilServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
  }

  /**
   * Connection state shared by getBitmap and lostFocus; a non-null _is is what marks the MJPEG
   * stream as ready to read.
   */
  InputStream _is;
  WebCamUtils.CreateSocketResponse _s;
  byte[] endMarker;

  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    Bitmap output = null;
    
    // The resolution rises with width: a visible width of 300 gives CIF, 400 gives VGA, and any
    // background request or a width up to 192 gives QCIF.
    String strRes = "QCIF";
    if (bIsVisible && iScreenWidth > 192) {
      if (iScreenWidth > 368) {
        strRes = "VGA";
      } else {
        strRes = "CIF";
      }
    }
    
    // Base off of premise that non-focused bitmap requests are screen capture requests or non-mjpeg requests
    if (!bIsVisible) {
      lostFocus();
      String strUrl =
        m_strUrlRoot +
        String.format(URL_PATH_IMAGE, getCamInstance(), strRes);
      int iScaleDown = getScaleState().getScaleDown(bIsVisible);
      output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
    } else {
      if (_is == null) {
        // Setup mjpeg connection
        String strUrl = 
          m_strUrlRoot +
          String.format(URL_PATH_MJPEG, getCamInstance(), strRes);
        try {
          // If this fails, _is stays null, so this call returns null and the next visible call
          // tries to connect again.
          _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
          _is = _s.getInputStream();
          List<Header> headers = _s.getResponseHeadersMap();
          endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
        } catch (Exception ex) {
          Log.d(TAG, "create mjpeg connection failed", ex);
        }
      }
      
      if (_is != null) {
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        try {
          output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
        } catch (Exception ex) {
        }
        
        // An exception in the read also leaves output null, so any failed read or interruption
        // drops the stream.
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
   * Returning true marks that background and foreground calls take different paths in getBitmap.
   */
  @Override
  public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    return true;
  };
  
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }
    
    @Override
    public String getComment() {
      return "Must enable HTTP Port on server (default is 22810)";
    }
  }

}
