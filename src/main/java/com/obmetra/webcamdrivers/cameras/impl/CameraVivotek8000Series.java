/*
 * Fetches camera frames and sends control requests over HTTP, extending a pan/tilt camera driver.
 * getBitmap first reuses a frame from a running audio ffmpeg stream. Otherwise it picks either
 * single JPEG snapshots or a persistent MJPEG socket held in _is and _s, which lostFocus closes.
 * If a fresh MJPEG connection yields no frame, MJPEG is turned off and the call retries with
 * snapshots. Image settings are read from the camera once, then stepped within -5..5 on each
 * button press and written back, while relay and light buttons send model-specific CGI requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

import java.io.InputStream;
import java.util.List;

public class CameraVivotek8000Series extends CameraVivotekPz71x1 {
	public static final String CAMERA_VIVOTEK_81x1 = "Vivotek SD81x1";
	public static final String CAMERA_VIVOTEK_81xx = "Vivotek FD81xx";
	public static final String CAMERA_VIVOTEK_83xx = "Vivotek 83xx";
	public static final String CAMERA_VIVOTEK_8161 = "Vivotek 8161";
	public static final String CAMERA_VIVOTEK_7160 = "Vivotek IP7160";
	public static final String CAMERA_DLINK_DCS7110 = "DLink DCS-7110";
	public static final String CAMERA_DLINK_6111 = "DLink DCS-6111";
	public static final String CAMERA_ABUS_TVIP41550 = "ABUS TVIP41550";
	public static final String CAMERA_TOSHIBA_IKWB70A = "Toshiba IK-WB70A";

	/**
	 * Returns one extra make/model pairing, which is served under the CAMERA_DLINK_6111 model
	 * string.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-6112/3", CAMERA_DLINK_6111),
		};
	}
	
	/**
	 * Creates drivers with CAPABILITIES and reports the camera as not being a DVR.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enable MJPEG video in camera settings for faster refresh. Enter stream number in the Ch.# field";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	static final int CAPABILITIES = 4895;

	/**
	 * These two buttons come after the parent's labels, and MORE_OPTIONS opens g_extraLabelsMore.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] {
		    ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		    ExtraButtons.EXTRA_LABEL.MORE_OPTIONS,
	};
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
		ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
		ExtraButtons.EXTRA_LABEL.SHARPNESS_DECR,
		ExtraButtons.EXTRA_LABEL.SHARPNESS_INCR,
	};
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg?resolution=%1$dx%2$d";
	static final String URL_PATH_MJPEG = "/video%1$s.mjpg";

	/**
	 * Set when snapshots wider than 320 fail or are slow; nothing here clears it, so later
	 * snapshots stay at 320x240.
	 */
	boolean m_bLowerResolution = false;
	/**
	 * Cleared when a newly opened MJPEG connection gives no frame, which sends getBitmap to
	 * snapshots from then on.
	 */
	boolean m_bUseMjpeg = true;
	/**
	 * Recomputed in setBitOptions; while true, getBitmap uses only MJPEG and returns null once
	 * MJPEG is off.
	 */
	boolean m_bDisableSnapshot;
	/**
	 * Frame boundary bytes for the MJPEG parser, derived from the stream's response headers and
	 * END_MARKER each time a connection opens.
	 */
	byte[] endMarker;

	public CameraVivotek8000Series(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Snapshots start scaled down by 2; the 320x240 path resets this to 1.
		getScaleState().setInitialScaleDown(2, 2);
	}

	@Override
	public void setBitOptions(long bitOptions) {
		super.setBitOptions(bitOptions);

		String strMakeModel = getProvider().getCameraMakeModel();
		// Snapshots are turned off by option bit 32 or for two specific model strings.
		m_bDisableSnapshot = isOptionSet(32L)
				|| CAMERA_VIVOTEK_81xx.equals(strMakeModel)
				|| CAMERA_VIVOTEK_83xx.equals(strMakeModel);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {

		Bitmap bitmap;
		
		// maybe audio is already running mjpeg
		bitmap = getLastFrameFromAudioFfmpeg();
		if (bitmap != null)
			return bitmap;

		// Snapshots stay in use unless snapshots are allowed, the view is visible, MJPEG is on and
		// a camera instance is set.
		boolean bUseSnapshots = true;
		if (!m_bDisableSnapshot) {
			if (bIsVisible && m_bUseMjpeg)
				if (!StringUtils.isEmpty(m_strCamInstance))
					bUseSnapshots = false;
		} else {
			if (!m_bUseMjpeg)
				return null;
			bUseSnapshots = false;
		}

		if (bUseSnapshots) {
			// Closes any open MJPEG stream so that a socket is not left idle while snapshots are
			// used.
			lostFocus();

			if (!bIsVisible || m_bLowerResolution) {
				// smaller size faster
				iScreenWidth = 320;
				iScreenHeight = 240;
				getScaleState().setInitialScaleDown(1, 1);
			} else {
				// Caps large requests, so an 800x600 request becomes 640x480.
				if (iScreenWidth > 640) {
					iScreenWidth = 640;
					iScreenHeight = 480;
				}
			}

			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			long lStart = System.currentTimeMillis();
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);
			long lDuration = System.currentTimeMillis() - lStart;
			// Worked case: a 640x480 request fails, the flag is set, and the retry loads 320x240;
			// the retry cannot repeat because the flag now blocks this branch.
			if (iScreenWidth > 320 && !m_bLowerResolution && (bitmap == null || lDuration > 5000)) {
				// failed or slow at this size, fall back to 320x240
				m_bLowerResolution = true;
				if (bitmap == null && !Thread.currentThread().isInterrupted())
					return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		} else {
			// Remembers whether this call opened the connection, so only a failure on a fresh
			// connection abandons MJPEG.
			boolean bNewConn = _is == null;

			try {
				if (_is == null) {
					int iCamInstance = StringUtils.toint(getCamInstance(), 1);
					// Instance 1, or text that does not parse, maps to "/video.mjpg", while
					// instance 2 maps to "/video2.mjpg".
					String sCamInstance = (iCamInstance == 1) ? "" : "" + iCamInstance;
					String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, sCamInstance);
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
						       null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}

				if (_is != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} else {
					bitmap = null;
				}
			} catch (Exception ex) {
				Log.d(TAG, "failed to get frame", ex);
				bitmap = null;
			} finally {
				// Closing on failure or interruption makes the next call reconnect instead of
				// reading a broken stream.
				if (bitmap == null || Thread.currentThread().isInterrupted())
					lostFocus();

				// The retry sees m_bUseMjpeg and m_bDisableSnapshot both false and takes the
				// snapshot branch, so this recursion runs at most once.
				if (bNewConn && bitmap == null) {
					m_bUseMjpeg = false;
					m_bDisableSnapshot = false;

					if (!Thread.currentThread().isInterrupted())
						bitmap = getBitmap(iScreenWidth, iScreenHeight,
								bIsVisible);
				}
			}
		}

		return bitmap;
	}

	/**
	 * Open MJPEG stream and its socket response, shared across getBitmap calls until lostFocus.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	
	/**
	 * Nulls both fields so the next MJPEG read opens a new connection.
	 */
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {

		boolean bRet = false;
		String strMakeModel = getProvider().getCameraMakeModel();

		// /cgi-bin/admin/setvi.cgi?vi0=0
		if (CAMERA_VIVOTEK_83xx.equals(strMakeModel)) {
			// For this model the request ignores iRelay and always writes vi0, and it reports
			// success whatever the camera answers.
			String strUrl = m_strUrlRoot
					+ "/cgi-bin/admin/setvi.cgi?"
					+ String.format("vi0=%1$s", value ? "1" : "0");
			WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			bRet = true;
		} else
			bRet = super.setRelay(iRelay, value);

		return bRet;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		// Indices below the parent's label count go to the parent, and the rest are offset into
		// this class's two labels; with N parent labels, index N is LIGHT_OPTIONS.
		if (buttonIndex < CameraVivotekPz71x1.g_extraLabels.length)
		    return super.getExtraButtonLabel(buttonIndex);
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex - CameraVivotekPz71x1.g_extraLabels.length);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String label) {		
		EXTRA_LABEL[] list = null;
		
		// This class's submenus are checked first, and any other label falls through to the
		// parent.
		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label))
			list = ExtraButtons.g_extraLabelsLight;
		else if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(label))
			list = g_extraLabelsMore;
		if (list == null)
			list = super.getExtraButtonList(label);
		return list;
	}

	// -9999 means the image settings have not been read yet
	int _iBrightness = -9999;
	int _iContrast;
	int _iSaturation;
	int _iSharpness;

	/**
	 * One request reads all four settings and later calls skip it; if brightness is missing the
	 * method returns false, the sentinel stays, and the next press retries. The other three fields
	 * take -9999 if their keys are absent.
	 */
	boolean gotCurrentValues() {
		if (_iBrightness == -9999) {
			String strUrl = m_strUrlRoot
					+ "/cgi-bin/admin/getparam.cgi?image_c0";
			String strText = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);

			String strBrigtness = StringUtils.getValueBetween(strText,
					"brightness='", "'");
			_iBrightness = StringUtils.toint(strBrigtness, -9999);
			_iContrast = StringUtils.toint(StringUtils.getValueBetween(strText,
					"contrast='", "'"), -9999);
			_iSaturation = StringUtils.toint(StringUtils.getValueBetween(
					strText, "saturation='", "'"), -9999);
			_iSharpness = StringUtils.toint(StringUtils.getValueBetween(strText,
					"sharpness='", "'"), -9999);
		}

		return _iBrightness != -9999;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bRet = false;
		String strUrl = null;

		switch (extra) {
		case BRIGHTNESS_DECR:
		case BRIGHTNESS_INCR:
			if (gotCurrentValues()) {
				// Example: brightness 5 with INCR becomes 6 and is clamped back to 5, and 5 is
				// still sent.
				_iBrightness += (extra == EXTRA_LABEL.BRIGHTNESS_INCR) ? 1 : -1;

				_iBrightness = Math.min(_iBrightness, 5);
				_iBrightness = Math.max(_iBrightness, -5);
				strUrl = m_strUrlRoot
						+ String.format(
								"/cgi-bin/admin/setparam.cgi?image_c0_brightness=%1$d",
								_iBrightness);
			}
			break;

		case CONTRAST_DECR:
		case CONTRAST_INCR:
			if (gotCurrentValues()) {
				_iContrast += (extra == EXTRA_LABEL.CONTRAST_INCR) ? 1 : -1;

				_iContrast = Math.min(_iContrast, 5);
				_iContrast = Math.max(_iContrast, -5);
				strUrl = m_strUrlRoot
						+ String.format(
								"/cgi-bin/admin/setparam.cgi?image_c0_contrast=%1$d",
								_iContrast);
			}
			break;

		case SATURATION_DECR:
		case SATURATION_INCR:
			if (gotCurrentValues()) {
				_iSaturation += (extra == EXTRA_LABEL.SATURATION_INCR) ? 1 : -1;

				_iSaturation = Math.min(_iSaturation, 5);
				_iSaturation = Math.max(_iSaturation, -5);
				strUrl = m_strUrlRoot
						+ String.format(
								"/cgi-bin/admin/setparam.cgi?image_c0_saturation=%1$d",
								_iSaturation);
			}
			break;

		case SHARPNESS_DECR:
		case SHARPNESS_INCR:
			if (gotCurrentValues()) {
				_iSharpness += (extra == EXTRA_LABEL.SHARPNESS_INCR) ? 1 : -1;

				_iSharpness = Math.min(_iSharpness, 5);
				_iSharpness = Math.max(_iSharpness, -5);
				strUrl = m_strUrlRoot
						+ String.format(
								"/cgi-bin/admin/setparam.cgi?image_c0_sharpness=%1$d",
								_iSharpness);
			}
			break;

		case LIGHT_OFF:
		case LIGHT_ON:
			// Two models switch the IR LED through a disable flag with inverted sense (ON sends
			// 0), while the others drive digital output 1.
			if (CAMERA_VIVOTEK_81xx.equals(getProvider().getCameraMakeModel()) || CAMERA_VIVOTEK_83xx.equals(getProvider().getCameraMakeModel()))
				strUrl = m_strUrlRoot
				+ "/cgi-bin/admin/setparam.cgi?"
				+ String.format("ircutcontrol_disableirled=%1$d", (extra == EXTRA_LABEL.LIGHT_ON) ? 0 : 1);
			else
				strUrl = m_strUrlRoot
				+ "/cgi-bin/dido/setdo.cgi?"
				+ String.format("do1=%1$d", extra == EXTRA_LABEL.LIGHT_ON ? 1 : 0);
			break;

		default:
			bRet = super.extraButtonKeyDown(extra);
			break;
		}
		
		// The response is ignored, so the result is true whenever a URL was built; a setting
		// button whose values could not be read returns false.
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = true;
		}
		return bRet;
	}
}
