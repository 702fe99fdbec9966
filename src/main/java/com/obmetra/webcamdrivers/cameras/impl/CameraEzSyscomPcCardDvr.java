/*
 * Fetches frames from a PC-based DVR that uses a form login and a session cookie. getBitmap reuses
 * a Cookie header cached on the HostInfo for this URL root and class, or first obtains it by
 * posting the credentials to the login page under a lock on that HostInfo. It then reads the
 * channel's frame page for the current image name and loads that JPEG with the cookie. Whenever no
 * image results, it clears the cached header so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraEzSyscomPcCardDvr extends CameraInterface.Stub
{
    public static final String CAMERA_EZSYSCOM_PCCARD_DVR = "PCBased DVR (EZ Syscom)";
    static final int CAPABILITIES = 17;
    /**
     * The first placeholder is the channel, the second the image name scraped from the frame page.
     */
    static final String URL_PATH_JPEG = "/Live/%1$sCH/%2$s.JPG";

    public CameraEzSyscomPcCardDvr(
        CameraProviderInterface provider,
        String strUrlRoot,
        String strUsername,
        String strPassword
        )
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap output = null;
        // The header list is kept on the HostInfo for this URL root and driver class rather than
        // in this instance.
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        List<Header> headers = hostInfo._headers;
        // Null means no session cookie is cached yet, so a login runs before the frame is
        // requested.
        if (headers == null) {
            synchronized (hostInfo) {
                // login
                String strUrl = m_strUrlRoot + "/m_pre.html";
                String strPost = String.format("FRM_ID=%1$s&FRM_PW=%2$s&FRM_OK=OK", getUsernameUrlEncoded(), getPasswordUrlEncoded());
                List<Header> responseHeaders = new ArrayList<Header>();
                // responseHeaders is filled by the call, so the Set-Cookie value can be read from
                // it below.
                String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, strPost, responseHeaders);
                // Returning here leaves the cached header null, so the next call attempts the
                // login again.
                if (strHtml == null)
                    return null;
                if (strHtml.contains("\"m_pre_1")) {
                    // login rejected, report it as unauthorized
                    WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    return null;
                }
                // A reply that neither rejects the login nor links into the Live pages is not
                // treated as a success, and gives no image.
                if (!strHtml.contains("\"Live/"))
                    return null;
                // cache headers
                String strCookie = WebCamUtils.getHeaderValue(responseHeaders, "Set-Cookie");
                // Without a Set-Cookie value nothing is cached and no image is returned.
                if (strCookie == null)
                    return null;
                headers = new ArrayList<Header>();
                headers.add(new Header("Cookie", strCookie));
                // Stored on the HostInfo so later calls skip the login until a failure clears it.
                hostInfo._headers = headers;
            }
        }
        // the frame page gives the name of the current image
        String strUrlFrame = m_strUrlRoot + String.format("/Live/%1$sCH/frame2.html", getCamInstance());
        // The frame page and the JPEG are requested with only the cookie, not with HTTP
        // credentials.
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrlFrame, null, null, headers, 15000);
        String strImage = StringUtils.getValueBetween(strHtml, "imagetimecount\" value=\"", "\"");
        // When no image name comes back, the JPEG request is skipped and the cookie is dropped
        // below.
        if (strImage != null) {
            String strUrlImage = m_strUrlRoot + String.format(URL_PATH_JPEG, getCamInstance(), strImage);
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            output = WebCamUtils.loadWebCamBitmapManual(strUrlImage, null, null, iScaleDown, null, headers);
        }
        // if failed, clear out cached cookie
        if (output == null) {
            synchronized (hostInfo) {
                hostInfo._headers = null;
            }
        }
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
