/*
 * Fetches frames from a group of network cameras that share one HTTP interface, and sends
 * image-adjustment and IR-light commands to them. While hidden, getBitmap downloads one JPEG per
 * call. While visible, it keeps one MJPEG connection open across calls in _s, _is and endMarker
 * and reads one frame each time. lostFocus closes that connection on every hidden call and on any
 * failed or interrupted read, so the next visible call reconnects.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

/**
 * Supports:
 * Edimax IC-3010
 * Airlink AIC600W
 * AirLive WL-1200CAM
 * Sitecom 150N WL-405
 * Rosewill RXS-3211
 * Savitmicro IP350W
 * Baudisch CP-CAM
 * Hawking Tech HNC290
 * 
 * Still image in the background, MJPEG stream while visible.
 */
public class CameraEdimaxIC3010 extends CameraInterface.Stub {
	static final public String CAMERA_EDIMAX_3010 = "Edimax IC-3010";
	static final public String CAMERA_AIRLINK_AIC600W = "Airlink AIC600W";
	static final public String CAMERA_AIRLIVE_WL1200 = "AirLive WL-1200CAM";
	static final public String CAMERA_SITECOM_WL405 = "Sitecom 150N WL-405";
	static final public String CAMERA_ROSEWILL_RXS3211 = "Rosewill RXS-3211";
	static final public String CAMERA_SAVIMICRO_IP350W = "Savitmicro IP350W";
	static final public String CAMERA_BAUDISCH_CPCAM = "Baudisch CP-CAM";
	static final public String CAMERA_HAWKING_TECH_HNC290 = "Hawking Tech HNC290";

	/**
	 * Paths appended to m_strUrlRoot: the still image is used while hidden, the MJPEG stream while
	 * visible.
	 */
	static final String URL_PATH_IMAGE = "/jpg/image.jpg";
	static final String URL_PATH_MJPEG = "/mjpg/video.mjpg";
	
	static final int CAPABILITIES = 1;

	/**
	 * Main extra buttons; extraButtonKeyDown has no case for LIGHT_OPTIONS, whose label instead
	 * opens g_extraLabelsLight through getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL [] g_extraLabels =
		{
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
		ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
		ExtraButtons.EXTRA_LABEL.SHARPNESS_DECR,
		ExtraButtons.EXTRA_LABEL.SHARPNESS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
	};
	
	static final ExtraButtons.EXTRA_LABEL [] g_extraLabelsLight =
	{
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
	};

	/**
	 * Stream state kept between getBitmap calls: _s and _is are null until the first visible call
	 * and again after lostFocus, while endMarker keeps its last value and is replaced on each
	 * reconnect.
	 */
	InputStream _is;
	byte [] endMarker;
	WebCamUtils.CreateSocketResponse _s;

	public CameraEdimaxIC3010(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap ret = null;
		// Hidden: close any open stream first so nothing stays connected in the background, then
		// fetch a single still image.
		if (!bIsVisible) {
			lostFocus();
	        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
	        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	        ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else {
			// Connect lazily; the end marker is taken from the response headers through
			// CameraUtils, with CameraInterface.END_MARKER_BINARY passed in. A failure is only
			// logged and leaves ret null.
			if (_s == null) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
		        try {
		        	_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
		        	_is = _s.getInputStream();
		        	List<Header> headers = _s.getResponseHeadersMap();
		        	endMarker = CameraUtils.getEndMarkerFromHeaders(headers, CameraInterface.END_MARKER_BINARY);
		        }
		        catch (Exception e) {
		        	Log.d(TAG, "create mjpeg connection failed", e);
		        }
			}
			if (_s != null) {
		        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		        try {
		        	ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
		        }
		        catch (Exception e) {
		        }
		        // A missing frame or an interrupted thread closes the connection, so the next
		        // visible call opens a fresh one instead of reading the same stream again.
		        if (ret == null || Thread.currentThread().isInterrupted()) {
		        	lostFocus();
		        }
			}
		}
		return ret;
	}

	/**
	 * Closes the stream before the socket response and clears both fields; the null _s is what
	 * makes getBitmap reconnect.
	 */
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
	}
	
	/**
	 * Light options map to g_extraLabelsLight, motion options to the shared
	 * ExtraButtons.g_extraLabelsMotion, and any other label to null.
	 */
	public ExtraButtons.EXTRA_LABEL [] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL [] ret = null;
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			ret = g_extraLabelsLight;
		}
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			ret = ExtraButtons.g_extraLabelsMotion;
		}
		return ret;
	}

	/**
	 * Each adjustment or light button maps to one camera URL; a button without a case, such as
	 * LIGHT_OPTIONS, leaves strUrl null and returns false without a request.
	 */
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean ret = false;
		String strUrl = null;
		switch (extra) {
		case BRIGHTNESS_DECR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusBrightness=1";
			break;
		case BRIGHTNESS_INCR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusBrightness=1";
			break;
		case SATURATION_DECR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSaturation=1";
			break;
		case SATURATION_INCR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSaturation=1";
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=0";
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=1";
			break;
		case LIGHT_AUTO:
			strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=2";
			break;
		case SHARPNESS_DECR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSharpness=1";
			break;
		case SHARPNESS_INCR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSharpness=1";
			break;
		}
		// Success means only that some text response came back, with 15000 passed as the timeout;
		// the body is not checked.
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = (strHtml != null) ? true : false;
		}
		return ret;
	}

	/**
	 * True because hidden calls fetch still images while visible calls read the MJPEG stream.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }
}
