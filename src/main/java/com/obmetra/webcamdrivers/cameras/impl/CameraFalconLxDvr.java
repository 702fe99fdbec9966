/*
 * Loads frames from a family of DVRs through a single CGI that takes the channel and the
 * credentials as query parameters. The constructor selects the first channel through the
 * overridden setCamInstance, which converts it to the zero-based number the device uses. getBitmap
 * formats that channel and the URL-encoded credentials into the request. getCompatibleMakeModels
 * maps further models onto one of this driver's names, and the nested provider registers the
 * driver with its capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraFalconLxDvr extends CameraInterface.Stub
{
    public static final String CAMERA_FALCON_LX             = "Falcon LX Series DVR";
    public static final String CAMERA_APOSONIC_A_BR18B8     = "Aposonic A-BR18B8-C500";
    public static final String CAMERA_FALCO_CL_4PRO         = "Falco CL-4PRO";
    public static final String CAMERA_TECHVISION_T8XX       = "TechVision T-8xx DVR";
    public static final String CAMERA_SVAT_CLEARVU11        = "SVAT CLEARVU11";
    static final int CAPABILITIES                           = 17;
    /**
     * The credentials appear in the query string, while animation and pic_size are fixed values.
     */
    static final String URL_PATH_IMAGE                      = "/cgi-bin/wappaint?camera_no=%1$s&animation=0&name=%2$s&password=%3$s&pic_size=2";

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        // Each entry pairs a make and model with the driver name it should use; all five map to
        // the same name.
        CameraProviderInterface.CompatibleMakeModel[] output = {
            new CameraProviderInterface.CompatibleMakeModel("Aposonic", "Aposonic A-BR18B5-B1TB", CAMERA_APOSONIC_A_BR18B8),
            new CameraProviderInterface.CompatibleMakeModel("E-Line", "E-Line ELI-DVR-1641NV", CAMERA_APOSONIC_A_BR18B8),
            new CameraProviderInterface.CompatibleMakeModel("Aposonic", "Aposonic A-S1602R25", CAMERA_APOSONIC_A_BR18B8),
            new CameraProviderInterface.CompatibleMakeModel("Wirepath", "Wirepath WPS-100-DVR-8CH", CAMERA_APOSONIC_A_BR18B8),
            new CameraProviderInterface.CompatibleMakeModel("Videotrend", "Videotrend PR-V404L", CAMERA_APOSONIC_A_BR18B8),
        };
        return output;
    }

    public CameraFalconLxDvr(
        CameraProviderInterface provider,
        String strUrlRoot,
        String strUsername,
        String strPassword
        )
    {
        super(provider, strUrlRoot, strUsername, strPassword);
        // Goes through the override, so the stored instance becomes the decrement of "1", the
        // device's first channel.
        setCamInstance("1");
    }

    // camera instances are entered 1-based but the device expects 0-based, so decrement them
    @Override
    public void setCamInstance(String strCamInstance)
    {
        // For example, a user entering "3" is stored as "2".
        super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
    }

    @Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        // The username and password are URL-encoded so that characters such as '&' or spaces
        // cannot break the query string.
        String strUrlLargeImage = m_strUrlRoot + String.format(URL_PATH_IMAGE,
            getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
        String strImageUrl = strUrlLargeImage;
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        // The unencoded credentials are passed separately from those already embedded in the URL.
        Bitmap output = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), iScaleDown);
        return output;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(
            String strCategory,
            String strModel
            )
        {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
}
