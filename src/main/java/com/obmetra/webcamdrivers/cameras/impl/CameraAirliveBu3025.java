/*
 * Drives a network camera over HTTP by appending fixed CGI paths and query strings to the root
 * URL. Each command method sends its URL through WebCamUtils.loadWebCamTextManual with the stored
 * credentials and a 15000 ms timeout, and reports success only by whether any response text came
 * back; the body is never checked. The exception is the VD-21IRVF zoom, which first reads the
 * motor position from a reply. The make/model string from the provider selects between
 * focuszoomctl.cgi commands for the Comtrend VD-21IRVF and setup.cgi commands for every other
 * model.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * The model-name constants label the provider entries served by this driver; only
 * CAMERA_COMTREND_VD21IRVF changes behaviour in the code below.
 */
public class CameraAirliveBu3025 extends CameraStubMjpeg {
	public static final String CAMERA_AIRLIVE_BU3025 = "AirLive BU-3025";
	public static final String CAMERA_EDIMAX_PT31E = "Edimax PT-31E";
	public static final String CAMERA_PLANET_ICA_HM227W = "Planet ICA-HM227W";
	public static final String CAMERA_AIRLIVE_BC5010 = "AirLive BC-5010";
	public static final String CAMERA_COMTREND_VD21IRVF = "Comtrend VD-21IRVF";
	public static final String CAMERA_COMTREND_VD21 = "Comtrend MB-21/MD-21/VD-21";
	public static final String CAMERA_LOGILINK_WC0008 = "Logilink WC0008";
	

	
	/**
	 * Every provider built here passes the same CAPABILITIES value, so all listed models advertise
	 * identical features.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES); }
		
		public String getComment() {
			return "Enable MJPEG for stream 2 and resolution below 1280x960 in camera settings.";
		}
	}

	static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpeg.cgi";
	
	static final int CAPABILITIES = 37647;

	public CameraAirliveBu3025(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword); 
	}
	
	/**
	 * The screen size and visibility arguments are ignored, so every caller gets the same snapshot
	 * URL.
	 */
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}
		
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}
	
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/setup.cgi?ptzgohome";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bOk = strHtml != null;
		return bOk;
	}

	/**
	 * The preset number is inserted as-is, with no range check before the request.
	 */
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/setup.cgi?ptzpreset=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bOk = strHtml != null;
		return bOk;
	}

	public boolean setPreset(int iPreset) {
		// Preset 3 formats to "/setup.cgi?ptzupdate=3|ENABLE|1".
		String strUrl = m_strUrlRoot + String.format("/setup.cgi?ptzupdate=%1$d|ENABLE|1", iPreset);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bOk = strHtml != null;
		return bOk;
	}

	/**
	 * The two ptzmove values are a horizontal then a vertical step, so Left is -1,0 and Up is 0,1.
	 * Any other direction leaves the URL null and returns false without a request.
	 */
	public boolean panKeyDown(PanDirection pan) {
		boolean bOk = false;

		String strUrl = null;
		switch (pan) {
		case Left:    strUrl = m_strUrlRoot + "/setup.cgi?ptzmove=-1,0"; break;
		case Right:   strUrl = m_strUrlRoot + "/setup.cgi?ptzmove=1,0"; break;
		case Up:      strUrl = m_strUrlRoot + "/setup.cgi?ptzmove=0,1"; break;
		case Down:    strUrl = m_strUrlRoot + "/setup.cgi?ptzmove=0,-1"; break;
		default: break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOk = strHtml != null;
		}

		return bOk;
	}
	
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bHandled = false;
		boolean bOk = false;
		
		String strUrl = null;
		// For the VD-21IRVF, zoom is an absolute motor position, so the current position is read
		// first and stepped by one instead of sending a relative in/out command.
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_COMTREND_VD21IRVF.equals(strMakeModel)) {
			//Get current position
			String strUrlPos = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?getmotorcurpos";
			String strHtmlPos = WebCamUtils.loadWebCamTextManual(strUrlPos, getUsername(), getPassword(), 15000);
			// The reply's leading field up to '|' is parsed, and -1 means no usable position, so
			// no zoom request is sent.
			int iCurPosOrig = StringUtils.toint(StringUtils.getValueBetween(strHtmlPos, null, "|"), -1);
			int iCurPos = iCurPosOrig;
			if (iCurPos >= 0) {
				switch (dir) {
					case IN:  iCurPos--; break;
					case OUT: iCurPos++; break;
					default: break;
				}
				//Validate range
				iCurPos = Math.min(Math.max(iCurPos, 0), 6);
				
				if (iCurPos != iCurPosOrig) {
					strUrl = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?movezoom=" + iCurPos;
				}
			}
			// This is set even when the position read failed, so the VD-21IRVF never falls back to
			// the ptzzoom commands.
			bHandled = true;
		}
		if (!bHandled) {
			switch (dir) {
				case IN: strUrl = m_strUrlRoot + "/setup.cgi?ptzzoom=in"; break;
				case OUT: strUrl = m_strUrlRoot + "/setup.cgi?ptzzoom=out"; break;
				default: break;
			}
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOk = strHtml != null;
		}

		return bOk;
	}
	
	/**
	 * iRelay is not used, so every call switches the same single output to 1 or 0.
	 */
	public boolean setRelay(int iRelay, boolean value) {
		String strUrl = m_strUrlRoot + "/setup.cgi?language=ie&setgpo=" + (value ? "1" : "0");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bOk = strHtml != null;
		return bOk;
	}
	
	/**
	 * Only the playback URL for the uLaw audio stream is prepared here. Connecting is left to the
	 * returned AudioAirliveBu3025.
	 */
	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/cgi/audio/audio.cgi?type=uLaw";  
		AudioStub ad = new AudioAirliveBu3025(strUrlPlayback, getUsername(), getPassword());
		return ad;
	}

	/**
	 * The array order fixes which label each extra-button index maps to in getExtraButtonLabel.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { 
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP };
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bOk = false;

		String strUrl = null;
		String strMakeModel = getProvider().getCameraMakeModel();
		boolean bVariableFocus = CAMERA_COMTREND_VD21IRVF.equals(strMakeModel);
		
		// Each focus button has a focuszoomctl.cgi form for the variable-focus model and a
		// ptzfocus form otherwise. PATROL and STOP use setup.cgi for every model. Unlisted labels
		// leave the URL null, so false is returned.
		switch (extra) {
			case FOCUS_DECR: bOk = false; 
			 	if (bVariableFocus) {
			 		strUrl = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?focusminus";
			 	} else {
			 		strUrl = m_strUrlRoot + "/setup.cgi?ptzfocus=near";
			 	}
				break;
				
			case AUTO_FOCUS: 
				if (bVariableFocus) {
					strUrl = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?smartfocusscan";
				} else {
					strUrl = m_strUrlRoot + "/setup.cgi?ptzfocus=auto";
				}
				break;
				
			case FOCUS_INCR:   
			 	if (bVariableFocus) {
			 		strUrl = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?focusplus";
			 	} else {
			 		strUrl = m_strUrlRoot + "/setup.cgi?ptzfocus=far";
			 	}
				break;
				
			case PATROL: 
			 	strUrl = m_strUrlRoot + "/setup.cgi?ptzpatrol=start";
				break;
				
			case STOP: 
			 	strUrl = m_strUrlRoot + "/setup.cgi?ptzpatrol=stop";
				break;
			default: break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOk = strHtml != null;
		}

		return bOk;
	}
}
