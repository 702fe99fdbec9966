/*
 * Drives a Sony network pan-tilt-zoom camera over HTTP. Still frames come from one JPEG fetched
 * per request, and camera moves are VISCA command bytes written as hex in a ptzf.cgi query. Each
 * command uses the inherited URL root and credentials, waits up to 15 seconds, and counts as
 * successful only if some text comes back. Zoom presses are wrapped in downCmdStart/downCmdEnd,
 * and a release calls upCmdStart before sending a zoom stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.HexUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSonyRz30 extends CameraSony {
    public static final String CAMERA_SONY_SNC_RZ30 = "Sony SNC-RZ30";
    public static final String CAMERA_SONY_SNC_RZ50 = "Sony SNC-RZ50";

    static final int CAPABILITIES = 53535;

    static final String URL_PATH_JPEG = "/oneshotimage.jpg";

    /**
     * Both model-name constants can share this provider, since the description strings are passed
     * in rather than fixed.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strDescType, String strDescMake) {
            super(strDescType, strDescMake, CAPABILITIES);
        }
        public boolean isDvr() {
            return false;
        }
        public String getComment() {
            return "Set Video Mode to JPEG in the camera settings. Supported audio codecs are G711, G726 at 24/32kps.";
        };
    }

    public CameraSonyRz30(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }


    public Bitmap getBitmap(int screen_width, int screen_height, boolean want_decent_quality) {
    	String url = m_strUrlRoot + URL_PATH_JPEG;
        // The scale-down factor comes from the shared scale state, so frames are shrunk on load
        // rather than by the camera.
        int desamp = getScaleState().getScaleDown(want_decent_quality);
        return WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), desamp);
    }

    public boolean gotoHomePosition() {
    	String strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=81010604FF";

        final int CMD_TIMEOUT_MS = 15000;
        String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), CMD_TIMEOUT_MS);
        // The response body is not inspected: any non-null text, even an error page, returns true.
        return (strResult != null);
    }

    public boolean gotoPreset(int presetNum) {
        StringBuilder bufPreset = new StringBuilder();
        // Callers number presets from 1, but the VISCA memory byte starts at 0, so preset 1 is
        // sent as byte 0 and preset 5 as byte 4.
        HexUtils.appendHex(bufPreset, (byte)(presetNum-1));
        // Sub-command 02 recalls a stored position; setPreset below uses 01 to store the current
        // one.
        String strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=8101043F02" + bufPreset + "FF";

        final int CMD_TIMEOUT_MS = 15000;
        String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), CMD_TIMEOUT_MS);
        return (strResult != null);
    }

    public boolean setPreset(int presetNum) {
        StringBuilder bufPreset = new StringBuilder();
        HexUtils.appendHex(bufPreset, (byte)(presetNum-1));
        String strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=8101043F01" + bufPreset + "FF";

        final int CMD_TIMEOUT_MS = 15000;
        String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), CMD_TIMEOUT_MS);
        return (strResult != null);
    }

	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
    	String strUrl = null;
		// For any other ZOOM value strUrl stays null, so nothing is sent, downCmdStart is skipped
		// and false is returned.
		switch (eZoom) {
		case IN:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=8101040724FF";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=8101040734FF";
			break;
		}
        boolean succRet = false;
		if (strUrl != null) {
	    	downCmdStart();
	        final int CMD_TIMEOUT_MS = 15000;
	        String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), CMD_TIMEOUT_MS);
	        succRet = (strResult != null);
	    	downCmdEnd(succRet);
		}
		return succRet;
	}

	public boolean zoomKeyUp(CameraInterface.ZOOM eZoom) {
    	upCmdStart(200);
    	// The same stop command is sent whichever direction was pressed, so eZoom is not read
    	// here.
    	String strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=8101040700FF";
        final int CMD_TIMEOUT_MS = 15000;
        String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), CMD_TIMEOUT_MS);
        boolean succRet = (strResult != null);
		return succRet;
	}

}
