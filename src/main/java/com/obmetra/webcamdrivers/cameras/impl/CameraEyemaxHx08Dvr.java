/*
 * Pulls still frames from a multi-channel DVR whose stream CGI checks credentials sent as a
 * cookie. The constructor encodes the username and password with encodeString and builds a Cookie
 * header once into m_headers. getBitmap sends that header with every image request for the channel
 * stored through the overridden setCamInstance. The nested provider registers the driver with the
 * class's capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.util.ArrayList;

public class CameraEyemaxHx08Dvr extends CameraInterface.Stub
{
    public static final String CAMERA_EYEMAX_HX08   = "EYEMAX HX-08 DVR";
    static final int CAPABILITIES                   = 17;
    /**
     * The first placeholder takes the zero-based channel from getCamInstance, the second the size
     * token chosen in getBitmap.
     */
    static final String URL_PATH_IMAGE              = "/jstream.cgi?chid=%1$s&size=%2$s&cnt=0";
    /**
     * Only assigned in the constructor; getBitmap passes this same list on every request.
     */
    ArrayList<Header> m_headers;

    public CameraEyemaxHx08Dvr(
        CameraProviderInterface provider,
        String strUrlRoot,
        String strUsername,
        String strPassword
        )
    {
        super(provider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
        // A null username or password throws here, because encodeString calls length() on its
        // argument.
        String strEncodedUsername = encodeString(strUsername);
        String strEncodedPassword = encodeString(strPassword);
        // credentials are sent as a cookie
        String strValue = String.format("USER=%1$s; PASSWORD=%2$s", strEncodedUsername, strEncodedPassword);
        m_headers = new ArrayList<Header>();
        m_headers.add(new Header("Cookie", strValue));
    }

    // camera instances are entered 1-based but the device expects 0-based, so decrement them
    @Override
    public void setCamInstance(String strCamInstance)
    {
        super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
    }

    // shifts each character down by 15, then url-encodes the result
    public static String encodeString(String strValue)
    {
        StringBuilder bufEncoded = new StringBuilder();
        for (int i=0;i<strValue.length();i++)
            bufEncoded.append((char)(strValue.charAt(i) - 15));
        String strEncoded = EncodingUtils.urlEncode(bufEncoded.toString());
        return strEncoded;
    }

    @Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        // Visible views request the 640 size and background ones the smaller CIF size, so
        // off-screen channels fetch less data.
        String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), (bIsVisible ? "640" : "CIF"));
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        // The plain credentials are passed alongside the cookie headers and the current scale-down
        // factor.
        Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown, null, m_headers);
        return output;
    }

    /**
     * Always returns true, so callers are told these frames may need deinterlacing.
     */
    @Override public boolean needsPossibleDeinterlace() { return true; }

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
