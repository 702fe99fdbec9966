/*
 * Drives a Panasonic network camera over its CGI HTTP interface. Still-image and MJPEG URLs are
 * built from m_strUrlRoot, the channel from getCamInstance and an optional resolution width. PTZ,
 * zoom, preset, relay and scan commands go out as blocking text requests with a 15-second timeout
 * through WebCamUtils.loadWebCamTextManual. The constructor picks one of two pan/tilt command
 * styles from the provider's make/model. setBitOptions can later switch off the resolution
 * parameter, and getBitmap reads the base class stream field _is.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

@SuppressWarnings("unused")
public class CameraPanasonicWvNp240 extends CameraStubMjpeg {

  static final String URL_PATH_IMAGE = "/cgi-bin/camera?ch=%1$s";
  static final String URL_PATH_MJPEG = "/cgi-bin/jpeg?connect=start&vmdinfo=none&UID=9&ch=%1$s";

  public static final String CAMERA_WV_NP240 = "Panasonic WV-NP240";

  public final static String CAMERA_WV_NP1000 = "Panasonic WV-NP1000";
  public final static String CAMERA_WV_NP1004 = "Panasonic WV-NP1004";
  public final static String CAMERA_WV_NP244 = "Panasonic WV-NP244";
  public final static String CAMERA_WV_NM100 = "Panasonic WV-NM100";
  public final static String CAMERA_WV_NS324 = "Panasonic WV-NS324";
  public final static String CAMERA_WV_NW484 = "Panasonic WV_NW484";

  /**
   * Capability set used by the two-argument CameraProvider constructor.
   */
  static final int CAPABILITIES = 783;

  /**
   * Extra-button labels in group order, resolved by getExtraButtonLabel and acted on in
   * extraButtonKeyDown.
   */
  final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.PAN_HORZ,
      ExtraButtons.EXTRA_LABEL.PATROL };

  /**
   * Set once in the constructor and read by panKeyDown and panKeyUp.
   */
  int _iPtzType; // 1 = directctrl pan/tilt, 0 = camctrl pan/tilt
  /**
   * Width appended as resolution= to both stream URLs; a value of zero or less drops the
   * parameter.
   */
  int _iScreenWidth = 640;

  public CameraPanasonicWvNp240(CameraProviderInterface camProvider, String strUrlRoot, String strUsername,
      String strPassword) {
    super(camProvider, strUrlRoot, strUsername, strPassword);

    String strMakeModel = camProvider.getCameraMakeModel();
    // Only the exact CAMERA_WV_NS324 string selects type 1, and a null make/model gives 0 because
    // equals is called on the constant.
    _iPtzType = CAMERA_WV_NS324.equals(strMakeModel) ? 1 : 0;
    // set to HTTP 1.1
    setHttpVersion("1.1");
  }

  public void setBitOptions(long bitOptions) {
    super.setBitOptions(bitOptions);
    // option bit 32: don't request a resolution
    if (isOptionSet(32L)) {
      _iScreenWidth = -1;
    }
  }

  public static class CameraProvider extends CameraProviderInterface.ClassStub {

    public CameraProvider(String strCategory, String strModel, int capabilities) {
      super(strCategory, strModel, capabilities);
    }

    public CameraProvider(String strCategory, String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }

    public String getComment() {
      return "For audio, select 32kbps g726 audio in the camera settings.";
    }

  }

  /**
   * Channel value substituted for %1$s in every camctrl, camera, jpeg and auxoutput URL.
   */
  public String getCamInstance() {
    return "1";
  }

  @Override
  public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

    // The width and height arguments are ignored; only the field controls resolution.
    String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());

    if (_iScreenWidth > 0) {
      strUrl = String.format("%1$s&resolution=%2$d", strUrl, _iScreenWidth);
    }

    return strUrl;
  }

  @Override
  public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

    String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());

    if (_iScreenWidth > 0) {
      strUrl = String.format("%1$s&resolution=%2$d", strUrl, _iScreenWidth);
    }

    return strUrl;
  }

  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

    // Captured before the base call so the gray check reflects whether a stream existed on entry.
    boolean bNoStream = _is == null;

    Bitmap bmpOutput = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

    // A frame that CameraPanasonicBlKxSeries.isGray reports as gray is returned as null, but only
    // when there was no stream on entry.
    if (bNoStream && bmpOutput != null && CameraPanasonicBlKxSeries.isGray(bmpOutput)) {
      bmpOutput = null;
    }

    return bmpOutput;
  }

  public boolean gotoHomePosition() {
    // Preset 0 is used as home, and the true result does not depend on the reply.
    String strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&preset=0", getCamInstance());
    int iTimeout = 15000;
    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeout);
    return true;
  }

  public boolean gotoPreset(int preset) {
    // The preset number is appended as given, so a negative value is sent with its sign.
    String strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&preset=", getCamInstance()) + preset;
    int iTimeout = 15000;
    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeout);
    return true;
  }

  public boolean panKeyDown(PanDirection dir) {
    boolean bHandled = false;

    String strUrl = null;
    // camctrl moves one step per key press; a direction outside the four cases leaves strUrl null
    // and the method returns false.
    if (_iPtzType == 0) {
      switch (dir) {
      case Left:
        strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&pan=-1", getCamInstance());
        break;
      case Right:
        strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&pan=1", getCamInstance());
        break;
      case Up:
        strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&tilt=-1", getCamInstance());
        break;
      case Down:
        strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&tilt=1", getCamInstance());
        break;
      }
    } else if (_iPtzType == 1) {
      switch (dir) {
      case Left:
        // directctrl starts a continuous move at speed 8 in the signed direction until panKeyUp
        // sends zero speeds.
        strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=-8&TILT=0";
        break;
      case Right:
        strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=8&TILT=0";
        break;
      case Up:
        strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=0&TILT=-8";
        break;
      case Down:
        strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=0&TILT=8";
        break;
      }
    }

    if (strUrl != null) {
      int iTimeout = 15000;
      WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeout);
      bHandled = true;
    }

    return bHandled;
  }

  public boolean panKeyUp(PanDirection dir) {
    boolean bHandled = false;

    String strUrl = null;
    // Type 0 sends nothing on release and returns false.
    if (_iPtzType == 0) {
      // ptz type handles up at down.
    } else if (_iPtzType == 1) {
      // Stop command for any direction, with both speeds zero.
      strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=0&TILT=0";
    }

    if (strUrl != null) {
      int iTimeout = 15000;
      WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeout);
      bHandled = true;
    }

    return bHandled;
  }

  public boolean zoomKeyDown(final CameraInterface.ZOOM dir) {

    boolean bResult = false;
    String strHtml = null;

    String strUrl = null;

    switch (dir) {
    case IN:
      // Both PTZ types use directctrl for zoom, and success means the request returned non-null
      // text.
      strUrl = m_strUrlRoot + String.format("/cgi-bin/directctrl?ch=%1$s&zoom=2", getCamInstance());
      break;
    case OUT:
      strUrl = m_strUrlRoot + String.format("/cgi-bin/directctrl?ch=%1$s&zoom=-2", getCamInstance());
      break;
    }

    if (strUrl != null) {
      int iTimeout = 15000;
      strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeout);
      bResult = strHtml != null ? true : false;
    }

    return bResult;
  }



  public boolean setRelay(int iRelay, boolean bOn) {
    boolean bResult = false;
    // bOn sends aux=0, otherwise aux=1, and the result is true only when response text came back.
    String strUrl = m_strUrlRoot + String.format("/cgi-bin/auxoutput?ch=%1$s&aux=", getCamInstance()) + (bOn ? "0" : "1");
    String strHtml = null;
    int iTimeout = 15000;
    strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeout);
    bResult = strHtml != null ? true : false;
    return bResult;
  }

  // Extra buttons

  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iGroup) {
    // Maps a group index onto g_extraLabels.
    return ExtraButtons.getExtraButtonLabel(g_extraLabels, iGroup);
  }

  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
    boolean bResult = false;
    String strUrl = null;

    switch (extra) {
    case PAN_HORZ:
      // PAN_HORZ sends pan=scan and PATROL sends preset=scan; any other label sends nothing and
      // returns false.
      strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&pan=scan", getCamInstance());
      break;
    case PATROL:
      strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&preset=scan", getCamInstance());
      break;
    }

    if (strUrl != null) {
      int iTimeout = 15000;
      String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iTimeout);
      bResult = strHtml != null ? true : false;
    }

    return bResult;
  }

}
