/*
 * Gets frames from one of three sources, tried in order: the last frame of the ffmpeg audio path,
 * a JPEG snapshot, or a long-lived MJPEG connection. m_iMjpeg records whether MJPEG is untried,
 * unavailable, or which of two stream paths works, and _bHasJpeg turns off snapshots after one
 * fails. The open stream lives in _s and _is until lostFocus closes it. Pan, zoom, home and preset
 * recall go through camctrl.cgi and recall.cgi, and preset names are looked up once and cached.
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
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraVivotek7000Series extends CameraInterface.Stub {
	public static final String CAMERA_VIVOTEK_7xxx = "Vivotek 7xxx Series";
	public static final String CAMERA_ABUS_7206 = "ABUS Digi-Lan TV7206";
	public static final String CAMERA_ABUS_7230_v2 = "ABUS Digi-Lan TV7230 v2";
	public static final String LINKSYS_PVC300 = "Linksys PVC300";
	public static final String CISCO_PVC300 = "Cisco PVC300";
	public static final String TOSHIBA_IK_WD01A = "Toshiba IK-WD01A";
	public static final String LEVEL1_5011 = "LevelOne 5011";
	public static final String LEVEL1_5030 = "LevelOne 5030";
	public static final String DLINK_DCS_5220 = "DLink DCS-5220";
	public static final String LEVEL1_3021 = "LevelOne 3021";

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Audio through RTSP may take some time to start.";
		}
	}

	final static int CAPABILITIES = 783;


	final static String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg";
	final static String URL_PATH_MJPEG = "/video.mjpg";

	/**
	 * The open MJPEG connection, its stream and its frame end marker persist between getBitmap
	 * calls and are reused until lostFocus nulls them.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	/**
	 * Indexed by presetNbr - 1, so gotoPreset only accepts presets 1 to 20.
	 */
	String[] _presetNames = new String[20];
	/**
	 * Set to false once a snapshot fails without the thread being cancelled; after that only MJPEG
	 * is used.
	 */
	boolean _bHasJpeg = true;

	// -1: not yet probed, 0: no mjpeg stream, otherwise the mjpeg stream type in use
	int m_iMjpeg = -1;


	public CameraVivotek7000Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword, 2);
		String cameraMakeModel = provider.getCameraMakeModel();
		// A make or model containing "7161" or "LevelOne" starts with MJPEG marked unavailable, so
		// getBitmap goes straight to snapshots.
		if(cameraMakeModel.contains("7161") || cameraMakeModel.contains("LevelOne")) {
			m_iMjpeg = 0;
		}
	}

	/**
	 * Type 1 maps to /video.mjpg and type 2 to /video2.mjpg; any other type, including 0, returns
	 * null without a request. A connection is opened only when none is held, and the end marker
	 * comes from the response headers, with END_MARKER as fallback.
	 */
	Bitmap getMjpeg(int type, boolean isVisible) {
		Bitmap bm = null;
		String url = null;
		switch(type) {
			case 1:
				url = m_strUrlRoot + URL_PATH_MJPEG;
				break;
			case 2:
				url = m_strUrlRoot + "/video2.mjpg";
				break;
		}
		if(url != null) {
			if(_is == null) {
				try {
					_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch(Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if(_is != null) {
				int scaleDown = getScaleState().getScaleDown(isVisible);
				try {
					bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
				}
				catch(Exception e) {
				}
				// The connection is closed after a failed read or a hidden frame, so the next call
				// reopens it and a hidden view does not keep a socket open.
				if(bm == null || !isVisible)
					lostFocus();
			}
		}
		return bm;
	}

	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean isVisible) {
		Bitmap bm = null;
		bm = getLastFrameFromAudioFfmpeg();
		if(bm == null) {
			// Snapshots are used when the view is hidden or MJPEG is unavailable, as long as JPEG
			// still works; lostFocus first closes any open stream.
			if((!isVisible || m_iMjpeg == 0) && _bHasJpeg) {
				lostFocus();
				// URL_PATH_IMAGE has no format specifiers, so width and height do not change the
				// URL.
				String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, screenWidth, screenHeight);
				int scaleDown = getScaleState().getScaleDown(isVisible);
				bm = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), scaleDown);
				// A failure that is not a cancellation disables JPEG and retries once; with
				// _bHasJpeg false, the retry takes the MJPEG branch. For example, hidden view and
				// m_iMjpeg -1: the snapshot fails, then types 1 and 2 are probed.
				if(bm == null) {
					if(!WebCamUtils.isThreadCancelled()) {
						_bHasJpeg = false;
						bm = getBitmap(screenWidth, screenHeight, isVisible);
					}
				}
			}
			else {
				// Types 1 and 2 are probed in order, and the first that yields a frame becomes
				// m_iMjpeg. If both fail, m_iMjpeg becomes 0 and the method retries: it takes
				// snapshots if JPEG still works, otherwise getMjpeg(0) returns null, which ends
				// the recursion.
				if(m_iMjpeg == -1) {
					for(int t=1;t<=2 && !WebCamUtils.isThreadCancelled();t++) {
						bm = getMjpeg(t, isVisible);
						if(bm != null) {
							m_iMjpeg = t;
							break;
						}
					}
					if(bm == null && !Thread.currentThread().isInterrupted()) {
						m_iMjpeg = 0;
						bm = getBitmap(screenWidth, screenHeight, isVisible);
					}
				}
				else
					bm = getMjpeg(m_iMjpeg, isVisible);
			}
		}
		return bm;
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
		// The response is ignored, so the result is always true.
		String url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=home";
		WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean gotoPreset(int presetNbr) {
		// A null lookup result is cached as null, so a later call queries the name again; until a
		// name is found, the preset number itself is sent as the recall value.
		String presetName = _presetNames[presetNbr - 1];
		if(presetName == null) {
			presetName = CameraUtils.getPresetName(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET, presetNbr);
			_presetNames[presetNbr - 1] = presetName;
		}
		if(presetName == null)
			presetName = Integer.toString(presetNbr);

		String url = m_strUrlRoot + "/cgi-bin/viewer/recall.cgi?channel=0&camid=1&recall=" + presetName;
		WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean ret = false;
		String url = null;
		switch(dir) {
			case Left:
				url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=left";
				break;
			case Right:
				url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=right";
				break;
			case Up:
				url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=up";
				break;
			case Down:
				url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=down";
				break;
			default:
				break;
		}
		if(url != null) {
			// Any of the four directions returns true whatever the camera answers.
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean ret = false;
		String url = null;
		switch(dir) {
			case IN:
				url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&zoom=tele";
				break;
			case OUT:
				url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&zoom=wide";
				break;
			default:
				break;
		}
		if(url != null) {
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean setRelay(int relayId, boolean bOnOff) {
		// relayId is ignored and output do0 is always set; the result is always true.
		String url = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do0=" + (bOnOff ? "1" : "0");
		WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return true;
	}


}
