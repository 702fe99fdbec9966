/*
 * Drives a network pan/tilt/zoom camera by sending HTTP GET requests to CGI endpoints on the
 * camera under `_strRealUrlRoot`. Each request goes through `WebCamUtils.loadWebCamTextManual`
 * with the stored username, password and 15000 as the timeout argument, and most methods count any
 * non-null reply as success. Home, preset, pan, zoom, relay and extra-button behaviour are
 * overridden from `CameraLevelOne0030`, and extra buttons this class does not map are passed to
 * the parent. The only state kept between calls is a lazily filled cache of preset names used by
 * `gotoPreset`.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraBrickComIpCam extends CameraLevelOne0030 {
	public static final String CAMERA_BRICKCOM_IPCAM = "BrickCom IP Camera";
	public static final String CAMERA_NEOVISTA_IPCAM = "NeoVista IP Camera";
	public static final String CAMERA_LEVELONE_FCS6010 = "LevelOne FCS-6010";
	public static final String CAMERA_TOPICA_311HMP = "Topica TOP-311HMP";
	public static final String CAMERA_TOPICA_767HMP = "Topica TOP-767HMP";
	public static final String CAMERA_GIGAMEDIA_NCNDNMNT = "Gigamedia NC/ND/NM/NT Series";
	/**
	 * Passed unchanged to the `ClassStub` constructor by `CameraProvider`.
	 */
	static final int CAPABILITIES = 33551;
	/**
	 * Top-level extra buttons that `getExtraButtonLabel` indexes into; each label names a submenu
	 * returned by `getExtraButtonList`.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.IMAGE_OPTIONS, };
	/**
	 * Image submenu, and every entry here has its own case in `extraButtonKeyDown`.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsImage[] = { ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
	                                                               ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	                                                               ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_IRIS, ExtraButtons.EXTRA_LABEL.IRIS_INCR, };
	/**
	 * Preset names indexed by preset number, or null until loaded. Once it is set, `gotoPreset`
	 * skips the numeric request and always goes by name.
	 */
	String _arrPresetNames[] = null;

	public CameraBrickComIpCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public boolean gotoHomePosition() {
		// Preset 0 serves as home first. Only a reply containing "failure" triggers the
		// `move=home` retry, and a null reply is returned as false without a retry.
		String strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?gotoserverpresetno=0";
		String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if ((strResp != null) && (strResp.contains("failure"))) {
			// fall back to the move=home command
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=home";
			strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}
		return(strResp != null);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The numeric goto is tried only while no names are cached. It succeeds only if the reply
		// contains "successfully", so any other non-null reply still falls through to the name
		// lookup.
		if (_arrPresetNames == null) {
			String strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?gotoserverpresetno=" + iPreset;
			String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if ((strResp != null) && (strResp.contains("successfully"))) {
				return(true);
			}
		}

		if (_arrPresetNames == null) {
			// query the preset names so presets can be addressed by name
			String strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?query=presetposall";
			String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (StringUtils.contains(strResp, "presetposno")) {
				// Twenty fixed slots are read from keys `presetposno0` to `presetposno19`. For
				// preset 3, the text after `presetposno3=` up to the next newline is taken and
				// URL-encoded so it can be placed in the query string.
				_arrPresetNames = new String[20];
				for (int i = 0; i < _arrPresetNames.length; i++) {
					String strKey = "presetposno" + i + "=";
					String strValue = StringUtils.getValueBetween(strResp, strKey, "\n");
					strValue = EncodingUtils.urlEncode(strValue);
					_arrPresetNames[i] = strValue;
				}
			}
		}

		if (_arrPresetNames != null) {
			// Convert preset number to its preset name
			String strValue = _arrPresetNames[iPreset];
			if (strValue != null) {
				String strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?gotoserverpresetname=" + strValue;
				String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				return(strResp != null);
			}
		}

		// Reached when the name query gave no `presetposno` text or the slot for this preset is
		// null.
		return(false);
	}


	@Override
	public boolean setPreset(int iPreset) {
		// Saves the current position under this number; the name cache is left as it is.
		String strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?setserverpresetno=" + iPreset;
		String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(strResp != null);
	}


	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean fRet = false;
		String strUrl = null;
		// Any other direction leaves `strUrl` null, so no request is sent and false is returned.
		switch (pan) {
			case Left:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=left";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=right";
				break;
			case Up:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=up";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=down";
				break;
			default:
				break;
		}
		if (strUrl != null) {
			String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			fRet = (strResp != null);
		}
		return(fRet);
	}


	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean fRet = false;
		String strUrl = null;
		switch (dir) {
			case IN:
				// Each key press asks for a relative zoom step of 500, positive to zoom in and
				// negative to zoom out.
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rzoom=500";
				break;
			case OUT:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rzoom=-500";
				break;
			default:
				break;
		}
		if (strUrl != null) {
			String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			fRet = (strResp != null);
		}
		return(fRet);
	}


	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// Sets the camera's digital output high or low according to `value`.
		String strUrl = _strRealUrlRoot + "/cgi-bin/gpio.cgi?action=triggerDO&status=" + (value ? "high" : "low");
		String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(strResp != null);
	}


	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return(ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex));
	}


	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL arrLabel[] = null;
		// The incoming label text is matched against each submenu label, and any unmatched text
		// returns null. The light submenu is the shared list from `ExtraButtons`.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			arrLabel = ExtraButtons.g_extraLabelsLight;
		}
		else if (ExtraButtons.EXTRA_LABEL.IMAGE_OPTIONS.getLabel().equals(strLabel)) {
			arrLabel = g_extraLabelsImage;
		}
		return(arrLabel);
	}


	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean fRet = false;
		String strUrl = null;
		switch (extra) {
			// Image
			case BRIGHTNESS_DECR:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rbrightness=-1000";
				break;
			case BRIGHTNESS_INCR:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rbrightness=+1000";
				break;
			case FOCUS_DECR:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rfocus=-2500";
				break;
			case AUTO_FOCUS:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?autofocus=on";
				break;
			case FOCUS_INCR:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rfocus=+2500";
				break;
			case IRIS_DECR:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?riris=-250";
				break;
			case AUTO_IRIS:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?autoiris=on";
				break;
			case IRIS_INCR:
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?riris=+250";
				break;

			default:
				// Any label without a case here returns the parent's result directly and skips the
				// request below.
				return(super.extraButtonKeyDown(extra));
		}
		if (strUrl != null) {
			String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			fRet = (strResp != null);
		}
		return(fRet);
	}


	/**
	 * Registers this driver under the given category and model. `getComment` returns the camera
	 * setup note.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return("Must enable MJPEG and HTTP Transport for Stream 2 in camera settings.");
		}
	}

}
