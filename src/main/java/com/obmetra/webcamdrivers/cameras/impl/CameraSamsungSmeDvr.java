/*
 * Fetches JPEG snapshots from a DVR and drives its pan, tilt, zoom and presets, all through the
 * DVR's webra_fcgi CGI endpoint. getBitmap first asks for a raw JPEG of the channel; if that fails
 * while the working method is still unknown, it switches to a second path that loads a setup page,
 * pulls a "/jpeg" path out of it and loads that image. The field m_iUseMobileApi carries that
 * choice between calls. The movement methods each send one set_live request with a command number
 * and count any non-null reply as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSamsungSmeDvr extends CameraInterface.Stub {
    /**
     * Registers this driver with the shared CAPABILITIES value and adds a hint about account
     * rights that is shown with the model.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Might need an admin account.";
        }
    }

    /**
     * Other brands that reuse this driver, each tied to one of the model constants below: ABUS and
     * GPS Standard to the Vitek name, Concept Pro and Videcon to the USAG name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("ABUS", "ABUS TVVR25000", CAMERA_VITEK_VT_EH8),
                new CameraProviderInterface.CompatibleMakeModel("Concept Pro", "Concept Pro VXH264", CAMERA_USAG_DVR_E216480),
                new CameraProviderInterface.CompatibleMakeModel("GPS Standard", "GPS VGRD-1630TD", CAMERA_VITEK_VT_EH8),
                new CameraProviderInterface.CompatibleMakeModel("Videcon", "Videcon VXH264D", CAMERA_USAG_DVR_E216480),
        };
    }

    public static final String CAMERA_SAMSUNG_DVR = "Samsung SME DVR";

    // equivalent Samsung DVR
    public static final String CAMERA_VITEK_VT_EH8 = "Vitek VT-EH8";
    public static final String CAMERA_USAG_DVR_E216480 = "USAG US-DVR-E216480";
    public static final String CAMERA_LOREX_L23WD = "Lorex L23WD";
    public static final String CAMERA_AVS_TITANAPOLLOATOM = "Avs TitanApolloAtom DVR";
    public static final String CAMERA_DIGIMERGE_DHU616 = "Digimerge DHU616";
    public static final String CAMERA_HONEYWELL_HREP = "Honeywell HREP";
    public static final String CAMERA_KMW_SPES_NVR_IPXL = "KMW SPES-NVR-IPXL";
    public static final String CAMERA_GANZ_DRNR = "GANZ DR/NR Series";

    static final int CAPABILITIES = 287;

    /**
     * Zero-based channel index, used only by the two image URLs; it stays 0 until setCamInstance
     * runs.
     */
    int m_iCamInstance;
    // -1 = not yet known, 0 = direct jpeg api works, 1 = use the mobile api
    int m_iUseMobileApi = -1;

    public CameraSamsungSmeDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        // Turns the one-based instance string into a zero-based channel, so "3" gives 2, and the
        // fallback value 1 gives 0.
        m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }

    static final String URL_PATH_IMAGE = "/cgi-bin/webra_fcgi.fcgi?api=get_jpeg_raw&chno=%1$d";

    @Override
    public Bitmap getBitmap(int iReqWidth, int iReqHeight, boolean hires) {
        String url, username, password;
        username = getUsername();
        password = getPassword();
        Bitmap bitmap = null;
        // Both -1 (not yet known) and 0 (direct works) try the direct raw-JPEG request first.
        if (m_iUseMobileApi <= 0) {
            url = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
            int scaleDown = getScaleState().getScaleDown(hires);
            bitmap = WebCamUtils.loadWebCamBitmapManual(url, username, password, scaleDown);
            // A success fixes the mode at 0. A failure switches to the fallback only while the
            // mode is still -1, so once the mode is 0, later failures just return null.
            if (bitmap != null) {
                m_iUseMobileApi = 0;
            } else if (m_iUseMobileApi < 0 && !Thread.currentThread().isInterrupted()) {
                m_iUseMobileApi = 1;
                // This recursive call goes straight to the else branch because the mode is now 1,
                // so it recurses once at most.
                bitmap = getBitmap(iReqWidth, iReqHeight, hires);
            }
        } else {
            // Unlike the PTZ URLs, this uses the zero-based index, not the raw instance string.
            url = m_strUrlRoot + "/cgi-bin/webra_fcgi.fcgi?action=get_setup&menu=camera.motion&chno=" + m_iCamInstance;
            String strBody = WebCamUtils.loadWebCamTextManual(url, username, password,15000);
            if (strBody != null) {
                int idx, idx2;
                // Takes the text from "/jpeg" up to the next "&", or to the end of the body, as
                // the image path; for a body holding "src=/jpeg?ch=0&x" it loads root +
                // "/jpeg?ch=0".
                idx = strBody.indexOf("/jpeg");
                if (idx >= 0) {
                    idx2 = strBody.indexOf("&", idx);
                    if (idx2 < 0)
                        idx2 = strBody.length();
                    url = strBody.substring(idx, idx2).trim();
                    url = m_strUrlRoot + url;
                    int scaleDown = getScaleState().getScaleDown(hires);
                    bitmap = WebCamUtils.loadWebCamBitmapManual(url, username, password, scaleDown);
                    // Going back to -1 makes the next call retry the direct request before the
                    // fallback. If the page has no "/jpeg", or no page comes back, the mode stays
                    // 1.
                    if (bitmap == null)
                        m_iUseMobileApi = -1;
                }
            }
        }
        return bitmap;
    }

    @Override
    public boolean gotoHomePosition() {
        String url;
        // Home is sent as preset 0 with the same cmd 17 that gotoPreset uses. The channel here is
        // the raw instance string, not the zero-based index.
        url = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=17&param1=0&param2=null", getCamInstance());
        String text = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
        return (text != null);
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        String url;
        // The preset number goes in param1 unchanged.
        url = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=17&param1=%2$d&param2=null", getCamInstance(), iPreset);
        String text = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
        return (text != null);
    }

    @Override
    public boolean panKeyDown(PanDirection dir) {
        boolean retval = false;
        String strUrlPan = null;
        // Left, right, up and down map to cmd 0 to 3 with param1=1. Any other direction leaves the
        // URL null, so the method returns false without sending a request.
        switch (dir) {
            case Left:
                strUrlPan = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=0&param1=1&param2=null", getCamInstance());
                break;
            case Right:
                strUrlPan = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=1&param1=1&param2=null", getCamInstance());
                break;
            case Up:
                strUrlPan = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=2&param1=1&param2=null", getCamInstance());
                break;
            case Down:
                strUrlPan = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=3&param1=1&param2=null", getCamInstance());
                break;
        }
        if (strUrlPan != null) {
            String text = WebCamUtils.loadWebCamTextManual(strUrlPan, getUsername(), getPassword(), 15000);
            retval = (text != null);
        }
        return retval;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean retval = false;
        String strUrlZoom = null;
        // Zoom in is cmd 5 and zoom out is cmd 4. Any other value sends nothing and returns false.
        switch (dir) {
            case IN:
                strUrlZoom = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=5&param1=1&param2=null", getCamInstance());
                break;
            case OUT:
                strUrlZoom = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=4&param1=1&param2=null", getCamInstance());
                break;
        }

        if (strUrlZoom != null) {
            String text = WebCamUtils.loadWebCamTextManual(strUrlZoom, getUsername(), getPassword(), 15000);
            retval = (text != null);
        }
        return retval;
    }
}
