/*
 * Gets frames from a networked video server and sends it pan, tilt, zoom, focus, patrol and relay
 * commands as HTTP GET requests. getBitmap keeps one MJPEG stream open in _s and _is across calls,
 * reading one frame per call, and lostFocus closes it. If a newly opened stream yields no frame,
 * the object switches to single JPEG snapshots for the rest of its life. setCamInstance should run
 * before any command, because the zero-based channel it stores in _iCamInstance goes into every
 * control URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebCamUtils.CreateSocketResponse;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraVivotekVs8401 extends CameraInterface.Stub {

	static final String TAG = CameraVivotekVs8401.class.getSimpleName();

	public static final String CAMERA_VIVOTEK_VS8102 = "Vivotek VS8102 Video Server";
	public static final String CAMERA_VIVOTEK_VS8401 = "Vivotek VS8401 Video Server";

	static final int CAPABILITIES = 799;
		
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg?channel=%1$d&resolution=%2$dx%3$d";
	/**
	 * Instance 1 gives an empty suffix, "/video.mjpg", while instance 3 gives "/video3.mjpg".
	 */
	static final String URL_PATH_MJPEG = "/video%1$s.mjpg";
	
	/**
	 * Read from the response headers each time a stream opens, with END_MARKER as the default, and
	 * reused for every frame read from that stream.
	 */
	byte[] endMarker;

	/* Extra buttons */
	static final EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] { EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.AUTO_FOCUS, EXTRA_LABEL.FOCUS_INCR, EXTRA_LABEL.PATROL_OPTIONS, };
	static final EXTRA_LABEL[] g_extraLabelsPatrol = new EXTRA_LABEL[] { EXTRA_LABEL.PAN_HORZ, EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP };

	/**
	 * Once set it is never cleared, so later snapshots stay at 320x240.
	 */
	boolean m_bLowerResolution = false;
	boolean m_bUseMjpeg = true;
	int _iCamInstance;
	InputStream _is;
	CreateSocketResponse _s;

	public CameraVivotekVs8401(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Converts the instance to a zero-based channel, with 1 as the fallback, so "2" gives
		// channel 1.
		this._iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		Bitmap output = null;

		// The stream is used only while visible, while MJPEG has not been disabled and once an
		// instance has been set; every other case takes the snapshot branch.
		if (bIsVisible && m_bUseMjpeg && !StringUtils.isEmpty(m_strCamInstance)) {
			// Marks whether this call opened the stream. A failure on a stream that was already
			// running only closes it so the next call reopens it, while a failure on a fresh one
			// disables MJPEG.
			boolean bNewConn = _is == null;
			try {
				if (_is == null) {
					int iCamInstance = StringUtils.toint(getCamInstance(), 1);
					String strSuffix;
					if (iCamInstance == 1)
						strSuffix = "";
					else
						strSuffix = "" + iCamInstance;
					String strUrl = this.m_strUrlRoot + String.format(URL_PATH_MJPEG, strSuffix);
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null,
							true);
					_is = _s.getInputStream();

					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				if (_is != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			} finally {
				// Closing on a failed read or an interrupt means the next call opens a new
				// connection rather than reading a broken stream.
				if (output == null || Thread.currentThread().isInterrupted())
					lostFocus();

				if (bNewConn && output == null) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		} else {
			// Releases any stream left open before switching to snapshots.
			lostFocus();
			int iWidth;
			int iHeight;
			if (bIsVisible && !m_bLowerResolution) {
				iWidth = iScreenWidth;
				iHeight = iScreenHeight;
				// Only the width is checked, so a 1080x1920 request becomes 640x480, while a
				// 480x800 request is sent unchanged.
				if (iWidth > 640) {
					iWidth = 640;
					iHeight = 480;
				}
			} else {
				iWidth = 320;
				iHeight = 240;
				// Hidden or lowered-resolution fetches always ask for 320x240 and reset the
				// scale-down state.
				this.getScaleState().setInitialScaleDown(1, 1);
			}

			String strUrl = this.m_strUrlRoot + String.format(URL_PATH_IMAGE, _iCamInstance, iWidth, iHeight);

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			long lStart = System.currentTimeMillis();
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);

			if (iWidth > 320) {
				// fall back to 320x240 if the larger image fails or is too slow
				long lDuration = System.currentTimeMillis() - lStart;
				// Timing covers the whole download. A null result or one slower than 5000 ms sets
				// m_bLowerResolution. A null result is retried at once at 320x240, and that retry
				// cannot recurse again. A slow but successful image is still returned, and only
				// later calls shrink.
				if (!m_bLowerResolution && (output == null || lDuration > 5000)) {
					m_bLowerResolution = true;
					if (output == null && !Thread.currentThread().isInterrupted())
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		return output;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		// Returns true whatever the server answers; the response text is ignored.
		String strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=home", _iCamInstance, getCamInstance());
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// Presets are one-based for callers and zero-based on the server, so preset 1 sends
		// index=0.
		String strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/recall.cgi?channel=%1$d&index=%2$d", _iCamInstance, iPreset - 1);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;

		// Any direction other than the four cases leaves strUrl null, so no request is sent and
		// false is returned.
		switch (pan) {
		case Left:
			strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=left",_iCamInstance, getCamInstance());
			break;
		case Right:
			strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=right",_iCamInstance, getCamInstance());
			break;
		case Up:
			strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=up",_iCamInstance, getCamInstance());
			break;
		case Down:
			strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=down",_iCamInstance, getCamInstance());
			break;
		}

		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		// Only IN and OUT build a URL; any other value returns false without a request.
		switch (dir) {
		case IN:
			strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&zoom=tele", _iCamInstance, getCamInstance());
			break;
		case OUT:
			strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&zoom=wide", _iCamInstance, getCamInstance());
			break;
		}

		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		String strUrl;
		// The VS8102 model addresses its output by the zero-based channel, other models by the raw
		// instance string, so instance "1" sends do0 on a VS8102 and do1 otherwise.
		if (CAMERA_VIVOTEK_VS8102.equals(this.getProvider().getCameraMakeModel()))
			strUrl = this.m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do" + _iCamInstance + "=" + (value ? "1" : "0");
		else
			strUrl = this.m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do" + getCamInstance() + "=" + (value ? "1" : "0");
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success means only that some response text came back, not that the output changed.
		return strResponse != null;
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int btnIndex) {
		// Maps a button position to its label in the main button row.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, btnIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] output = null;
		// Only PATROL_OPTIONS opens a submenu; any other label returns null.
		if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsPatrol;
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR:
			strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&focus=near", _iCamInstance, getCamInstance());
			break;
		case AUTO_FOCUS:
			strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&focus=auto", _iCamInstance, getCamInstance());
			break;
		case FOCUS_INCR:
			strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&focus=far", _iCamInstance, getCamInstance());
			break;

		// The automatic pan, patrol and stop commands send only the channel, not camid.
		case PAN_HORZ:
			strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&auto=pan", _iCamInstance);
			break;
		case PATROL:
			strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&auto=patrol", _iCamInstance);
			break;
		case STOP:
			strUrl = this.m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&auto=stop", _iCamInstance);
			break;
		}

		// PATROL_OPTIONS itself and any unlisted label build no URL, so they send nothing and
		// return false.
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}

		return output;
	}

	/**
	 * Registers a make and model with this driver's fixed CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCompany, String strModel) {
			super(strCompany, strModel, CAPABILITIES);
		}
	};
};
