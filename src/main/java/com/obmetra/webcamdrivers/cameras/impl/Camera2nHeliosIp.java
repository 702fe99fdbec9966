/*
 * Builds the still-image and relay URLs for this camera; all other behaviour comes from
 * CameraStubMjpeg, which asks getJpegUrl for the address to fetch.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class Camera2nHeliosIp extends CameraStubMjpeg {
  public static final String CAMERA_2N_HELIOS_IP = "2N Helios IP";
  static final int CAPABILITIES = 513;
  static final String URL_PATH_IMAGE = "/enu/camera640x480.jpg";
  static final String URL_PATH_IMAGE_SMALL = "/enu/camera320x240.jpg";
  
  public Camera2nHeliosIp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
  }

  /**
   * Picks the larger path when the screen is wider than 320, so a width of 480 gets the 640x480
   * path while exactly 320 gets the 320x240 one; height and visibility are not used.
   */
  @Override
  protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    String strUrl = 
        m_strUrlRoot +
        ((iScreenWidth > 320) ? URL_PATH_IMAGE : URL_PATH_IMAGE_SMALL);
    return strUrl;
  }
  
  /**
   * Sends lock1state=1 or 0 whatever iRelay is, and returns true without checking the response.
   */
  @Override
  public boolean setRelay(int iRelay, boolean value) {
    String strUrl =
        m_strUrlRoot +
        "/enu/lockstate.xml.p" + "?" +
        "lock1state=" + ((value) ? "1" : "0");
    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    return true;
  }
  
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }
  }
}
