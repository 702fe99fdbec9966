/*
 * Drives an Alinking video server over HTTP CGI calls for frames, pan/tilt/zoom moves, an aux
 * relay, image tuning and a patrol tour. getBitmap keeps one MJPEG connection open in _is and _s,
 * reading one frame per call, and lostFocus closes it. Once the stream fails to start, the class
 * uses single-image requests instead. Each control method builds one ptz.cgi or param.cgi URL and
 * reports success when any text comes back. Brightness, contrast and saturation are read once by
 * updateCustomState, kept in fields, and stepped by 10 before each update request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraAlinkingSx071VideoServer extends CameraInterface.Stub{
    public static final String CAMERA_S2071_4071 = "Alinking S2071/4071 Video Server";

	final static int CAPABILITIES = 799;
	public static class CameraProvider extends CameraProviderInterface.ClassStub{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	};

	/**
	 * In both paths, %1$s is filled with getCamInstance().
	 */
	final static String URL_PATH_MJPEG = "/image.cgi?type=motion&camera=%1$s";
	final static String URL_PATH_IMAGE = "/image.cgi?camera=%1$s";

	public CameraAlinkingSx071VideoServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 2);
		// Only the constructor sets this true, so once getBitmap clears it, this object never
		// streams again.
		m_bUseMjpeg = true;
	}
	boolean m_bUseMjpeg;

	/**
	 * The open stream and its socket response persist between getBitmap calls so each call reads
	 * the next frame. Both null means no connection is open.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	
	/**
	 * Handed to getEndMarkerFromHeaders together with the response headers. Its result, kept in
	 * endMarker, is what frame reads for the current connection scan for.
	 */
	final static byte[] END_MARKER = "--mj".getBytes();
	byte[] endMarker;
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			// A connection is opened only when none is cached. If opening throws, MJPEG is
			// switched off and this call returns null; later calls take the single-image branch.
			if (_is == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}
			}
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// Exceptions are swallowed, so a failed read simply leaves output null.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) { }
				//either end of mjpeg or interrupted
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				//if we failed on initial creation, fall back to loadbitmap
				if (bNewConn && output == null) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted()) {
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		else {
			// An invisible view lands here even with MJPEG on, so any open stream is closed before
			// a single JPEG is fetched.
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		return output;
	}

	@Override
	public void lostFocus() {
		// Clearing both fields is what makes getBitmap open a new connection next time.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=home";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// One is subtracted before sending, so iPreset 3 sends gotoserverpresetno=2.
		String strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&gotoserverpresetno=" + (iPreset - 1);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Any direction without a case leaves strUrl null, so no request is sent and false is
		// returned.
		switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=left";
			break;
			case Right:
				strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=right";
			break;
			case Up:
				strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=up";
			break;
			case Down:
				strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=down";
			break;
		}

		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null;
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		// Zoom is relative, 10 steps per key press in either direction.
		switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rzoom=10";
			break;
			case OUT:
				strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rzoom=-10";
			break;
		}

		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null;
		}
		return output;

	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// value picks on or off for aux channel 1.
		String strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&aux=" + (value ? "on" : "off") + "&auxchannel=1";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	/**
	 * Button indexes map into this array in order. PATROL_OPTIONS opens the g_extraLabelsPatrol
	 * sub-list through getExtraButtonList.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR, ExtraButtons.EXTRA_LABEL.CONTRAST_DECR, ExtraButtons.EXTRA_LABEL.CONTRAST_INCR, ExtraButtons.EXTRA_LABEL.SATURATION_DECR, ExtraButtons.EXTRA_LABEL.SATURATION_INCR };
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP };
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] output = null;
		// Any other label returns null.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			output = g_extraLabelsPatrol;
		}
		return output;
	}

	/**
	 * Returns the quoted text after key=", so for Brightness="60" it returns "60", or null if the
	 * key is absent. If no closing quote follows, indexOf gives -1 and substring throws.
	 */
	public static String getConfigValue(String strConfig, String strKey) {
		String output = null;
		String strFind = strKey + "=\"";
		int iStart = strConfig.indexOf(strFind);
		if (iStart > 0) {
			iStart += strFind.length();
			int iEnd = strConfig.indexOf('"', iStart);
			output = strConfig.substring(iStart, iEnd);
		}
		return output;
	}
	/**
	 * -1 means not loaded yet. Contrast alone is checked as the marker for all three values.
	 */
	int m_iContrast = -1;
	int m_iBrightness = -1;
	int m_iSaturation = -1;
	/**
	 * Fetches the sensor group only while contrast is still -1. A key missing from the reply
	 * defaults to 50, so a reply with only Contrast="30" gives 50/30/50. If the request fails, the
	 * fields stay -1, the method returns false, and the next call retries.
	 */
	public boolean updateCustomState() {
		if (m_iContrast == -1) {
			String strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=list&group=ImageSource.I0.Sensor.*";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				String strValue = getConfigValue(strHtml, "Brightness");
				m_iBrightness = StringUtils.toint(strValue, 50);
				strValue = getConfigValue(strHtml, "Contrast");
				m_iContrast = StringUtils.toint(strValue, 50);
				strValue = getConfigValue(strHtml, "Saturation");
				m_iSaturation = StringUtils.toint(strValue, 50);
			}
			if (m_iContrast == -1) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		// Tuning values are clamped to 10..90. Brightness 50 steps down 40, 30, 20, 10 and then
		// stays at 10. The cached field changes before the request is sent, so it moves even if
		// the request fails.
		switch (extra) {
			case FOCUS_INCR:
				// Focus is relative, like zoom: plus or minus 10 per press.
				strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rfocus=10";
				break;
			case FOCUS_DECR:
				strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rfocus=-10";
				break;
			case BRIGHTNESS_DECR:
				// Without a loaded value there is nothing to step from, so the button does nothing
				// and returns false.
				if (!updateCustomState()) {
					return false;
				}
				m_iBrightness = Math.max(10, m_iBrightness - 10);
				strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
				break;
			case BRIGHTNESS_INCR:
				if (!updateCustomState()) {
					return false;
				}
				m_iBrightness = Math.min(90, m_iBrightness + 10);
				strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
				break;
			case CONTRAST_DECR:
				if (!updateCustomState()) {
					return false;
				}
				m_iContrast = Math.max(10, m_iContrast - 10);
				strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
				break;
			case CONTRAST_INCR:
				if (!updateCustomState()) {
					return false;
				}
				m_iContrast = Math.min(90, m_iContrast + 10);
				strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
				break;
			case SATURATION_DECR:
				if (!updateCustomState()) {
					return false;
				}
				m_iSaturation = Math.max(10, m_iSaturation - 10);
				strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
				break;
			case SATURATION_INCR:
				if (!updateCustomState()) {
					return false;
				}
				m_iSaturation = Math.min(90, m_iSaturation + 10);
				strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
				break;
			case PATROL:
				// PATROL and STOP write the same tour settings and differ only in Active yes or
				// no.
				strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=yes&PTZ.Tour.T0.Speed=14";
			break;
			case STOP:
				strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=no&PTZ.Tour.T0.Speed=14";
			break;
		}
		// Buttons with no case here send nothing and return false.
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}
		return output;
	}
}
