/*
 * Loads one still image per call from a multi-channel server, building the URL from the current
 * camera instance as the CH parameter with CARD fixed at 0. The instance string supplied from
 * outside is passed through CameraUtils.decrementInteger before it is stored. getBitmap therefore
 * uses that converted value, and no connection or other state is kept between calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

/**
 * LevelOne Camera Server puppet
 */
public class CameraLevelOneCameraServer extends CameraInterface.Stub
{
    public static final String CAMERA_MAKE_MODEL = "LevelOne FCS-500x Camera Server";
    static final int CAPABILITIES = 17;

    static final String URL_PATH_IMAGE = "/IEIDVR?CH=%1$s&CARD=0";

    static final String TAG = CameraLevelOneCameraServer.class.getSimpleName();


    // CameraInterface
    // ================================================================================
    public CameraLevelOneCameraServer(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }


    @Override
    public void setCamInstance(String strCurrentCamInstance)
    {
        // DECREMENT when passed to us externally
        strCurrentCamInstance = CameraUtils.decrementInteger(strCurrentCamInstance);
        super.setCamInstance(strCurrentCamInstance);
    }


    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // Example: an instance of "2" yields m_strUrlRoot + "/IEIDVR?CH=2&CARD=0".
        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        // Each call makes a fresh single-image request scaled by the visibility-dependent
        // scale-down factor, delimited by END_MARKER_BINARY.
        Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown,
                END_MARKER_BINARY, null, null);
        return output;
    }


    // ================================================================================
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model)
        {
            super(make, model, CAPABILITIES);
        }


        @Override
        public String getComment()
        {
            return "You need a recent version of EvoCam that supports iPhone.";
        }
    }
}
