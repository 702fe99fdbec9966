/*
 * Sends HTTP requests to a fisheye camera's CGI endpoint to move, zoom, switch display modes and
 * jump to presets, reusing the inherited URL root and credentials. Each key-down builds a
 * direction-specific URL and each key-up sends a single stop URL, so motion lasts between the two
 * calls. Preset names are fetched once and cached in the instance. The display-mode button first
 * reads the camera's current mode and then sets the next one in a fixed cycle.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDLinkDcs6010 extends CameraApproLc74xx {
	public static final String CAMERA_DLINK_DCS_6010 = "DLink DCS-6010";
	/**
	 * The order here defines which label each extra-button index maps to.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.MODE_INCR, ExtraButtons.EXTRA_LABEL.MODE_DEFAULT };
	/**
	 * Cache of preset names, filled on the first gotoPreset call; it stays null and is re-fetched
	 * on later calls if loading yields null.
	 */
	String _presetNames[];

	public CameraDLinkDcs6010(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

    @Override
	public boolean gotoHomePosition() {
		boolean output = true;

		// Returns true whatever the request's outcome, since the response is not inspected.
		String strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=gohome";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);

		return output;
	}

    @Override
	public boolean gotoPreset(int iPreset) {
		boolean output = true;

		if (_presetNames == null) {
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.PTZ_DLINK_JS);
		}
		// Presets are 1-based, so iPreset must lie between 1 and the array length once names are
		// loaded.
		String strPresetName = (_presetNames == null ? null : _presetNames[iPreset - 1]);
		if (strPresetName == null || strPresetName.length() == 0) {
			// With no name, preset 3 is sent as name=3-3; with name "Door" it is sent as
			// name=3-Door.
			strPresetName = Integer.toString(iPreset);
		}
		String strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=goto&streamid=1&name=" + iPreset + "-" + strPresetName + "&direction=point";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return output;
	}

    @Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;

		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=down";
			break;
		}
		// Any direction other than the four above leaves the URL null, so nothing is sent and
		// false is returned.
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		return output;
	}

    @Override
	public boolean panKeyUp(PanDirection pan) {
		boolean output = true;

		// One stop request ends panning in any direction, so the pan argument is ignored.
		String strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=stop";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return output;
	}

    @Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;

		String strUrl = null;
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=zoom&direction=zoom_in";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=zoom&direction=zoom_out";
			break;
		}

		// Directions other than IN and OUT send nothing and return false.
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		return output;
	}

    @Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean output = true;

		// Zoom in either direction is stopped by the same request.
		String strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=zoom&direction=stop";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return output;
	}

	@Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
    	boolean output = false;
		String strUrl = null;
		boolean doTwice = false;
		String strUrlTwice = null;

		// Only MODE_INCR and MODE_DEFAULT build a URL; any other label returns false.
		switch (extra) {
		case MODE_INCR:
		{
			 // read the current fisheye display mode and step to the next one
			 strUrl = m_strUrlRoot + "/var.js";
			 String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			 // Takes the text between fish_mode=GV(" and the next quote in the camera's var.js.
			 String strMode = StringUtils.getValueBetween(text, "fish_mode=GV(\"", "\"");
			 // Cycles 1O, 1R, 1P2R, 1O3R, 4R; a current mode of 4R, an unknown value or a missing
			 // one all fall back to 1O.
			 String strNextMode = "1O";
			 if (StringUtils.equals(strMode, "1O")) {
				 strNextMode = "1R";
			 } else if (StringUtils.equals(strMode, "1R")) {
				 strNextMode = "1P2R";
			 } else if (StringUtils.equals(strMode, "1P2R")) {
				 strNextMode = "1O3R";
			 } else if (StringUtils.equals(strMode, "1O3R")) {
				 strNextMode = "4R";
			 }
			 strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?displaymode=" + strNextMode;
			break;
		}
		case MODE_DEFAULT:
			 // Resets the display mode to 1R no matter what the current mode is.
			 strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?displaymode=1R";
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
			if (doTwice && output) {
				if (!WebCamUtils.isThreadCancelled()) {
					ThreadUtils.sleep(200L);
				}
				WebCamUtils.loadWebCamTextManual(strUrlTwice, getUsername(), getPassword(), 15000);
			}
		}
		return output;
    }

	/**
	 * Adds no behaviour and passes the category and model straight to the inherited provider.
	 */
	public static class CameraProvider extends CameraApproLc74xx.CameraProvider {
		public CameraProvider (String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

}
