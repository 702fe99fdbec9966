/*
 * Drives a 4UCAM or Plustek camera: getBitmap reads frames from an MJPEG stream held in _s and
 * _is, and the pan and home methods send motor commands as plain HTTP text requests. The stream is
 * opened whenever _s is null, with the URL-encoded username and password placed in the query and
 * also passed as credentials. Background requests, empty reads and interruptions all close the
 * stream through lostFocus, so only visible calls reuse it. Each motor call reports success when
 * the text request returns non-null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class Camera4uCam extends CameraInterface.Stub {
  public static final String CAMERA_4UCAM = "4UCAM IP Camera";
  public static final String CAMERA_PLUSTEK_P1000 = "Plustek P1000";
  public static final String CAMERA_PLUSTEK_P2000 = "Plustek P2000";
  static final String TAG = Camera4uCam.class.getSimpleName();
  static final byte[] END_MARKER = { 0, -1, -39 };
  static final String URL_PATH_MJPEG = "/cgi-bin/Stream?Video?Acc=%1$s?Pwd=%2$s?webcamPWD=UserCookie00000";
  static final int CAPABILITIES_NO_PTZ = 1;
  static final int CAPABILITIES = 11;
  

  public Camera4uCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
  }

  /**
   * Connection state shared by getBitmap and lostFocus; a non-null _s is what marks the stream as
   * open.
   */
  InputStream _is;
  WebCamUtils.CreateSocketResponse _s;
  byte[] endMarker;

  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    Bitmap output = null;
    
    if (_s == null) {
      // Setup mjpeg connection
      String strUrl = 
        m_strUrlRoot +
        String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
      try {
        _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
        _is = _s.getInputStream();
        List<Header> headers = _s.getResponseHeadersMap();
        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
      } catch (Exception ex) {
        Log.d(TAG, "create mjpeg connection failed", ex);
      }
    }
    
    if (_s != null) {
      int iScaleDown = getScaleState().getScaleDown(bIsVisible);
      try {
        // An exception here is swallowed and leaves output null, which then closes the stream
        // below.
        output = WebCamUtils.readBitmapFromInputStream(_is, false, iScaleDown, endMarker, null, -1);
      } catch (Exception ex) {
      }
      
      // A background call therefore opens a fresh connection every time, because the stream is
      // closed right after its single frame.
      if (!bIsVisible || (output == null || Thread.currentThread().isInterrupted())) {
        lostFocus();
      }
    }
    
    return output;
  }
  
  @Override
  public void lostFocus() {
    CloseUtils.close(_is); _is = null;
    WebCamUtils.close(_s); _s = null;
  };
  
  @Override
  public boolean gotoHomePosition() {
    String strUrl =
      m_strUrlRoot +
      "/motor_control_center" + "?" +
      "webcamPWD=RootCookie00000";
    String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    return (result != null);
  }

  @Override
  public boolean panKeyDown(PanDirection pan) {
    boolean output = false;
    
    String strUrl = null;
    // Only Left, Right, Up and Down map to a URL; any other direction sends nothing and returns
    // false.
    switch (pan) {
    case Left:
      strUrl =
        m_strUrlRoot +
        "/motor_control_left" + "?" +
        "webcamPWD=RootCookie00000";
      break;
    case Right:
      strUrl =
        m_strUrlRoot +
        "/motor_control_right" + "?" +
        "webcamPWD=RootCookie00000";
      break;
    case Up:
      strUrl =
        m_strUrlRoot +
        "/motor_control_up" + "?" +
        "webcamPWD=RootCookie00000";
      break;
    case Down:
      strUrl =
        m_strUrlRoot +
        "/motor_control_down" + "?" +
        "webcamPWD=RootCookie00000";
      break;
    }
    
    if (strUrl != null) {
      // downCmdStart and downCmdEnd surround the request, and downCmdEnd is given whether it
      // succeeded.
      downCmdStart();
      String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      output = (result != null);
      downCmdEnd(output);
    }
    return output;
  }

  @Override
  public boolean panKeyUp(PanDirection pan) {
    // upCmdStart(200) runs before the stop command is sent, whatever the direction.
    upCmdStart(200);
    String strUrl =
      m_strUrlRoot +
      "/motor_control_stop" + "?" +
      "webcamPWD=RootCookie00000";
    String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    return (result != null);
  }

  @Override
  public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
    // Hands the reachability probe to canConnectPort with fixed arguments.
    return canConnectPort(tcpProbeInfo, -1, true, false, true);
  }
  
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModel) {
      // The Plustek P1000 model gets CAPABILITIES_NO_PTZ, and every other model name gets
      // CAPABILITIES.
      super(strCategory, strModel, CAMERA_PLUSTEK_P1000.equals(strModel) ? CAPABILITIES_NO_PTZ : CAPABILITIES);
    }
    
    @Override
    public String getComment() {
      return "Requires admin username/password.";
    }
  }
}
