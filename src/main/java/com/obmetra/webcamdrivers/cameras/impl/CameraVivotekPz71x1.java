/*
 * Drives a pan/tilt camera over HTTP CGI requests. getBitmap keeps one MJPEG connection open
 * across calls in _s and _is, and lostFocus closes it. If that stream cannot be opened or gives no
 * first frame, getBitmap switches for good to fetching single JPEG snapshots. Pan, zoom, focus,
 * light, patrol and preset actions each build one CGI URL and send a single text request with a
 * 15000 timeout. Preset names are looked up once per slot and cached.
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

public class CameraVivotekPz71x1 extends CameraDlinkDcs5610 {

	/**
	 * Registers this driver under a category and model with the shared CAPABILITIES value, and
	 * reports it as a non-DVR device.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public boolean isDvr() {
			return false;
		}

		public String getComment() {
			return "Enter stream number in the Ch.# field. For better audio, set stream to h.264, standard quality, low frame rate. Audio can take some time to start.";
		}
	}
	
	public static final String CAMERA_VIVOTEK_PZ71X1 = "Vivotek PZ-71x1";
	public static final String CAMERA_VIVOTEK_PZ81XX = "Vivotek PZ-81xx";
	public static final String CAMERA_VIVOTEK_PZ7122 = "Vivotek PZ-7122";
	public static final String CAMERA_VIVOTEK_PT8133 = "Vivotek PT8133";
	public static final String CAMERA_VIVOTEK_SD7313 = "Vivotek SD-7313";
	public static final String LEVEL1_FCS1040 = "LevelOne FCS-1040";
	public static final String CAMERA_TOSHIBA_IK_WR14A = "Toshiba IK-WR14A";
	
	static final int CAPABILITIES = 799;
	
	final static String RESOLUTION_POSTFIX = "?resolution=%1$dx%2$d";
	final static String URL_PATH_MJPEG = "/video%1$s.mjpg";
	final static String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg";
	/**
	 * Starts true and is set false when a stream connection or its first frame fails; no shown
	 * code sets it back, so later calls use snapshots only.
	 */
	boolean m_bUseMjpeg = true;
	/**
	 * Left null until the first getBitmap call, then fixed: true when option 32 is not set, which
	 * appends the screen size to each video URL.
	 */
	Boolean _bUseResolutionPostfix = null;
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS };
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP };

	public CameraVivotekPz71x1(CameraProviderInterface cp, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * _is, endMarker and _s describe one open MJPEG stream; they stay null between lostFocus and
	 * the next visible getBitmap call.
	 */
	InputStream _is;
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Cache of preset names indexed by preset number minus one, so gotoPreset accepts presets 1
	 * through 20.
	 */
	String[] _presetNames = new String[20];
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// The resolution choice is made on the first call, after the options are available, and is
		// then kept.
		if(_bUseResolutionPostfix == null) _bUseResolutionPostfix = (!isOptionSet(32L));
		if(bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			if(_is == null) {
				bNewConn = true;
				// Instance 1 gives the path /video.mjpg, and instance 2 gives /video2.mjpg. With
				// the postfix and a 640x480 screen, the second format call adds
				// ?resolution=640x480.
				int iCamInstance = StringUtils.toint(getCamInstance(), 1);
				String strCamInstance = (iCamInstance == 1) ? "" : ("" + iCamInstance);
				String strUrl = String.format(URL_PATH_MJPEG, strCamInstance);
				strUrl = m_strUrlRoot + 
						String.format(strUrl + (_bUseResolutionPostfix ? RESOLUTION_POSTFIX : ""),
								iScreenWidth, iScreenHeight);

				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), 
							null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// The frame delimiter comes from the response headers, with END_MARKER as the
					// fallback, and is reused for every frame read on this connection.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch(Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}
			}
			if(_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown,
							endMarker, null, 0);
				} catch(Exception e) {
					// a failed read leaves output null and is handled below
				}
				// Closing after a failed read or an interrupt makes the next call open a fresh
				// connection.
				if(output == null || Thread.currentThread().isInterrupted()) lostFocus();
				// A brand-new stream that yields no frame is treated as unsupported. The recursive
				// call then takes the snapshot branch because m_bUseMjpeg is now false, so it
				// recurses only once.
				if(bNewConn) {
					if(output == null) {
						m_bUseMjpeg = false;
						if(!Thread.currentThread().isInterrupted()) output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		} else {
			// Releases any open stream while the view is hidden or MJPEG is disabled, so no idle
			// connection is held.
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE + (_bUseResolutionPostfix ? RESOLUTION_POSTFIX : ""),
					iScreenWidth, iScreenHeight);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		
		return output;
	}
	
	public void lostFocus() {
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;		
	}
	
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=home";

		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	public boolean gotoPreset(int iPreset) {
		// iPreset must be 1 to 20 to index the cache.
		String strPresetName = _presetNames[iPreset-1];
		if(strPresetName == null) {// look up the preset name once and cache it
			// A null lookup result is not cached, so a later call tries the lookup again.
			strPresetName = _presetNames[iPreset-1] = 
					CameraUtils.getPresetName(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET, iPreset); 
		}
		// Falls back to the number as the name. For example, preset 3 with no stored name sends
		// presetname=3&recall=3.
		if(strPresetName == null) strPresetName = Integer.toString(iPreset);
		
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl/recall.cgi?presetname=" + strPresetName +
				"&recall=" + strPresetName;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	/**
	 * Directions other than the four listed send nothing and return false. Otherwise the method
	 * returns true once the request is sent, whatever the camera replies.
	 */
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		
		String strUrl = null;
		switch(pan) {
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=down";
			break;
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=right";
			break;
		}
		
		if(strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;
	}

	/**
	 * Only IN and OUT send a request. Other values leave output false.
	 */
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
	    switch(dir) {
		    case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?zoom=tele";
		    	break;
		    case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?zoom=wide";
				break;
	    default:
	    break;
	    }
	    
		if(strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
	    return output;
	}
	
	/**
	 * Maps a top-level button slot to its entry in g_extraLabels. PATROL_OPTIONS and LIGHT_OPTIONS
	 * are group buttons whose sublists come from getExtraButtonList.
	 */
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	/**
	 * Returns null for any label that is not one of the two group buttons.
	 */
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] output = null;
		
		if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) output = g_extraLabelsPatrol;
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) output = ExtraButtons.g_extraLabelsLight;
		
		return output;
	}

	/**
	 * Each action gets its own CGI URL. Unlisted labels, including the group buttons, send nothing
	 * and return false.
	 */
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		
		String strUrl = null;
	    switch(extra) {
	    case LIGHT_OFF:
	    case LIGHT_ON:
	    {
		    // LIGHT_ON and LIGHT_OFF share one URL and differ only in the turn value.
		    boolean bOn = (extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON) ;
			strUrl = m_strUrlRoot + "/cgi-bin/wled/setwled.cgi?turn="+(bOn ? "on" : "off");
	    }
	    break;
	    case FOCUS_DECR:
	    	strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?focus=near";
	    	break;
	    case FOCUS_INCR:
	    	strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?focus=far";
	    	break;
	    case AUTO_FOCUS:
	    	strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?focus=auto";
	    	break;
	    case PAN_HORZ:
	    	strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?auto=pan";
	    	break;
	    case PATROL:
	    	strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?auto=patrol";
	    	break;
	    case STOP:
	    	strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?auto=stop";
	    	break;
	    default:
	    	break;
	    }

	    if(strUrl != null) {
	    	WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	    	output = true;
	    }
	    
		return output;
	}

}
