/*
 * Drives a family of Panasonic network cameras over HTTP. Frames come either from a long-lived
 * MJPEG connection or from single JPEG snapshot requests. Pan, zoom, focus, preset, relay, patrol
 * and motion-alarm commands are each one CGI request, and a non-null response body counts as
 * success. getBitmap picks the frame source from shared state: m_iCamUrlScale, set by
 * setBitOptions or by timing a first snapshot, and m_iUseMjpeg, which records which stream path
 * worked. The open connection, its input stream and its frame end marker persist across calls, and
 * lostFocus releases them together.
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
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraPanasonicWvSeries extends CameraInterface.Stub {
	public static final String CAMERA_DG_SC385 = "Panasonic DG-SC385";
	public static final String CAMERA_PANASONIC_BL_VT164WU = "Panasonic BL-VT164";
	public static final String CAMERA_PANASONIC_BB_SC384 = "Panasonic BB-SC384";
	public static final String CAMERA_WV_SC385 = "Panasonic WV-SC385";
	public static final String CAMERA_WV_NS202 = "Panasonic WV-NS202";
	public static final String CAMERA_WV_NW964 = "Panasonic WV-NW964";
	public static final String CAMERA_WV_SERIES = "Panasonic WV Series";
	public static final String CAMERA_PANASONIC_BL_VP101 = "Panasonic BL-VP101";
	public static final String CAMERA_PANASONIC_BL_VP104 = "Panasonic BL-VP104";
	public static final String CAMERA_PANASONIC_WV_ST165 = "Panasonic WV-ST165";
	public static final String CAMERA_PANASONIC_WV_SW155_175 = "Panasonic WV SW155/175";
	public static final String CAMERA_PANASONIC_WV_SW174 = "Panasonic WV SW174";
	public static final String CAMERA_PANASONIC_WV_SW559 = "Panasonic WV-SW559";
	public static final String CAMERA_PANASONIC_WV_SF138 = "Panasonic WV-SF138";
	public static final String CAMERA_PANASONIC_WV_SP305 = "Panasonic WV-SP305";
	public static final String CAMERA_PANASONIC_WV_SFV481= "Panasonic WV-SFV481";
	/**
	 * Format templates take width then height as positional arguments, so 640 and 480 give
	 * "/nphMotionJpeg?Resolution=640x480".
	 */
	static final String URL_PATH_MJPEG = "/nphMotionJpeg?Resolution=%1$dx%2$d";
	static final String URL_PATH_MJPEG_2 = "/cgi-bin/mjpeg?resolution=%1$dx%2$d&&framerate=5";
	static final String URL_PATH_IMAGE = "/SnapshotJPEG?Resolution=%1$dx%2$d";
	
	/**
	 * Lets two further models reuse this driver by mapping WV-SW158 onto the SW155/175 entry and
	 * WV-SFN130 onto the SF138 entry.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {new CameraProviderInterface.CompatibleMakeModel("Panasonic", "Panasonic WV-SW158", CAMERA_PANASONIC_WV_SW155_175), 
				new CameraProviderInterface.CompatibleMakeModel("Panasonic", "Panasonic WV-SFN130", CAMERA_PANASONIC_WV_SF138)};
	}
	
	static final int CAPABILITIES = 33551;
	/**
	 * -1 means no size is chosen yet, so the next snapshot is timed; 1 keeps the caller's screen
	 * size; 2 fixes 640x480; 3 fixes 1280x960. MJPEG is attempted only when this is 0 or more.
	 */
	int m_iCamUrlScale = -1;
	/**
	 * -1 means untried, 2 means the 5 fps path connected, 1 means the older path connected, and 0
	 * means neither worked, so only snapshots are fetched from then on.
	 */
	int m_iUseMjpeg = -1;
	/**
	 * Stays -1 until adjustResolution first runs; after that the requested frame size is fixed for
	 * the life of the object.
	 */
	int _iScreenWidth = -1;
	int _iScreenHeight = -1;
	InputStream _is;
	/**
	 * Byte sequence the MJPEG reader uses to find where each frame ends; it is derived from the
	 * stream's response headers.
	 */
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;
	public CameraPanasonicWvSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
	};
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol =
	{
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.AUTO_TRACK,
		ExtraButtons.EXTRA_LABEL.STOP,
	};

	@Override
	public void setBitOptions(long bitOptions) {
		super.setBitOptions(bitOptions);
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CameraPanasonicWvSeries.CAMERA_PANASONIC_WV_SFV481.equals(strMakeModel)) {
			m_iCamUrlScale = 3;
		}
		else {
			// option bit 32 selects the 1280 wide resolution
			m_iCamUrlScale = isOptionSet(32L) ? 3 : -1;
		}
	}
	/**
	 * Takes effect only on its first call. With scale 1 and an 800x600 screen, for example,
	 * 800x600 is kept even if later calls pass other sizes.
	 */
	public void adjustResolution(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if (_iScreenWidth >= 0)
			return;
		switch (m_iCamUrlScale) {
		default:
			_iScreenWidth = iScreenWidth;
			_iScreenHeight = iScreenHeight;
			break;
		case 2:
			_iScreenWidth = 640;
			_iScreenHeight = 480;
			break;
		case 3:
			_iScreenWidth = 1280;
			_iScreenHeight = 960;
			break;
		}
		getScaleState().setInitialScaleDown(1, 1);
	}
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		// Streaming is used only for a visible view, once a scale is chosen, and while MJPEG has
		// not been ruled out.
		if (bIsVisible && m_iCamUrlScale >= 0 && m_iUseMjpeg != 0) {
			boolean bNewConn = false;
			// An existing connection is reused; bNewConn marks a connection opened during this
			// call.
			if (_s == null) {
				bNewConn = true;
				// try the 5 fps MJPEG stream first, then the older MJPEG path
				if (m_iUseMjpeg == -1 || m_iUseMjpeg == 2) {
					adjustResolution(iScreenWidth, iScreenHeight, bIsVisible);
					String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG_2, _iScreenWidth, _iScreenHeight);
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap(); 
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
						m_iUseMjpeg = 2;
					}
					catch (Exception e) {
						// Closing here clears a half-opened _s so the check below falls through to
						// the older MJPEG path.
						lostFocus();
					}
				}
				// Reached when the 5 fps path failed or when the older path (1) was the one that
				// worked before.
				if (_s == null) {
					adjustResolution(iScreenWidth, iScreenHeight, bIsVisible);
					String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, _iScreenWidth, _iScreenHeight);
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap(); 
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
						m_iUseMjpeg = 1;
					}
					catch (Exception e) {
						lostFocus();
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}
				// Both paths failed, so 0 keeps later calls from retrying MJPEG.
				if (_s == null) {
					m_iUseMjpeg = 0;
				}
			}
			
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					if (bNewConn && output != null) {
						// a gray first frame on a new connection counts as a failure
						if (CameraPanasonicBlKxSeries.isGray(output))
							output = null;
					}
				}
				catch (Exception e) {
					
				}
				// A failed read or an interrupt drops the connection, so the next call reconnects
				// and treats that connection as new.
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
			// When a just-opened stream yields no usable frame, MJPEG is disabled and the method
			// runs again. The streaming condition is now false, so the retry takes the snapshot
			// branch and recurses only once.
			if (output == null && bNewConn) {
				m_iUseMjpeg = 0;
				if (!Thread.currentThread().isInterrupted()) {
					return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		else {
			// The snapshot path holds no stream, so any connection still open is closed.
			lostFocus();
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			// The first snapshot uses the caller's size and is timed. If it takes over 4000 ms,
			// the scale becomes 2 (640x480), or 3 when option bit 32 is set; otherwise it becomes
			// 1. For example, 5000 ms without bit 32 gives 2, and the next visible call tries
			// MJPEG at 640x480.
			if (m_iCamUrlScale < 0) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
				long lTime = System.currentTimeMillis();
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				if (System.currentTimeMillis() - lTime > 4000) {
					if (!isOptionSet(32L))
						m_iCamUrlScale = 2;
					else
						m_iCamUrlScale = 3;
				}
				else
					m_iCamUrlScale = 1;
			}
			else { // scale >= 0
				// Fixes the snapshot size on first use according to the chosen scale.
				adjustResolution(iScreenWidth, iScreenHeight, bIsVisible);
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iScreenWidth, _iScreenHeight);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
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
		// Preset 0 serves as the home position.
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl?preset=0&Language=0";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl?preset=" + iPreset + "&Language=0";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}
	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/set_preposi?Language=0";
		// Sends the preset number along with a display id one lower, so iPreset 3 posts
		// preno=3&preposiid_display=2.
		String strPost = String.format("preno=%1$d&preposiid_display=%2$d&preposiid=++++++++++++++++&maskarea=&Language=0", iPreset, iPreset - 1);
		String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		return (text != null);
	}
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Any direction other than these four leaves strUrl null, so no request is sent and false
		// is returned.
		switch (pan) {
		case Up: strUrl = m_strUrlRoot + "/cgi-bin/camctrl?pan=0&tilt=-1&Language=0"; break;
		case Down: strUrl = m_strUrlRoot + "/cgi-bin/camctrl?pan=0&tilt=1&Language=0"; break;
		case Left: strUrl = m_strUrlRoot + "/cgi-bin/camctrl?pan=-1&tilt=0&Language=0"; break;
		case Right: strUrl = m_strUrlRoot + "/cgi-bin/camctrl?pan=1&tilt=0&Language=0"; break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
				output = true;
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		switch (dir) {
		// Each key press steps the zoom by 2 in the chosen direction.
		case IN: strUrl = m_strUrlRoot + "/cgi-bin/directctrl?zoom=2"; break;
		case OUT: strUrl = m_strUrlRoot + "/cgi-bin/directctrl?zoom=-2"; break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
				output = true;
		}
		return output;
	}
	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// The same alarm terminal is addressed for every iRelay; true sends nc and false sends no.
		String strUrl = m_strUrlRoot + "/cgi-bin/pioctrl?almtrm=" + (value ? "nc" : "no");
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		// The button index selects from g_extraLabels by way of ExtraButtons.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		// Only the patrol and motion option labels open a submenu; any other label returns null.
		ExtraButtons.EXTRA_LABEL[] output = null;
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
		{
			output = g_extraLabelsPatrol;
		}
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
		{
			output = ExtraButtons.g_extraLabelsMotion;
		}
		
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;
		// Labels not handled here leave strUrl null, and the method returns false.
		switch (extra)
		{
		case FOCUS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/directctrl?focus=3"; break;
		case FOCUS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/directctrl?focus=-3"; break;
		case AUTO_FOCUS: strUrl = m_strUrlRoot + "/cgi-bin/camctrl?af=on"; break;
		case PATROL: strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=seq"; break;
		case PAN_HORZ: strUrl= m_strUrlRoot + "/cgi-bin/camctrl?atmode=atpan"; break;
		case AUTO_TRACK: strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=attrack"; break;
		case STOP: strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=off"; break;
		case MOTION_ON:
		case MOTION_OFF:
			{
			// The models listed below toggle motion alerts through alarm_mail; every other model
			// uses jpeg_alarm. Both take 1 for on and 0 for off.
			boolean bValue = ExtraButtons.EXTRA_LABEL.MOTION_ON.equals(extra);
			String strMakeModel = getProvider().getCameraMakeModel();
			if (CameraPanasonicWvSeries.CAMERA_PANASONIC_BL_VT164WU.equals(strMakeModel)
				|| CameraPanasonicWvSeries.CAMERA_PANASONIC_BB_SC384.equals(strMakeModel)
				|| CameraPanasonicWvSeries.CAMERA_PANASONIC_WV_SW174.equals(strMakeModel)
				|| CameraPanasonicWvSeries.CAMERA_PANASONIC_BL_VP101.equals(strMakeModel)
				|| CameraPanasonicWvSeries.CAMERA_PANASONIC_WV_SW559.equals(strMakeModel)
				) {
				strUrl = m_strUrlRoot + String.format("/cgi-bin/alarm_mail?mail=%1$s", bValue ? "1" : "0");
			}
			else {
				strUrl = m_strUrlRoot + String.format("/cgi-bin/jpeg_alarm?cmd_alarm=%1$s", bValue ? "1" : "0");
			}
		}
		break;
		}
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				
			if (strHtml != null)
			{
				output = true;
			}
		}	
		
		return output;
	}
	
	/**
	 * Registers this driver's category and model with the shared CAPABILITIES mask.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}	
	
}
