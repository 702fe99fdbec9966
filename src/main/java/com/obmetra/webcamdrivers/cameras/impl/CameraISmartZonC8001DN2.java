/*
 * Drives a camera over HTTP. It builds snapshot, MJPEG and ptz_control.cgi URLs on a root address
 * that is resolved once through RedirectUtils for an HTTP 302 redirect and cached in
 * _strRealUrlRoot. Credentials travel in the query string via strPostfix, so getUsername and
 * getPassword return null and the loader gets no separate credentials. Every control method
 * appends strPostfix and sends the request with a 15000 timeout. It reports success only when the
 * reply text contains {"error":0}. The extra-button STOP depends on call order: it stops whichever
 * of PAN_VERT, PAN_HORZ or PATROL was last started.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraISmartZonC8001DN2 extends CameraStubMjpeg {
	static final String TAG = CameraISmartZonC8001DN2.class.getSimpleName();

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	/**
	 * Lists one make/model pair, tying the iSmartZon C8001DN2 entry to the CAMERA_C8001DN2 model
	 * id.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] { new CompatibleMakeModel("iSmartZon", "iSmartZon C8001DN2", CAMERA_C8001DN2) };
	}

	public static final String CAMERA_C8001DN2 = "C8001DN2";

	/**
	 * Both paths end in ? or & so strPostfix can be appended directly without another separator.
	 */
	static final String URL_PATH_IMAGE = "/snapshot.cgi?";
	static final String URL_PATH_MJPEG = "/videostream.cgi?stream=0&";

	public CameraISmartZonC8001DN2(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	// credentials are sent in the query string (strPostfix) instead
	@Override
	public String getUsername() {
		return null;
	}

	@Override
	public String getPassword() {
		return null;
	}

	/**
	 * Capability value handed to the provider stub by CameraProvider.
	 */
	static final int CAPABILITIES = 525;

	/**
	 * Root after following a 302 redirect; stays null until resolution succeeds, and while it is
	 * null each call to setupRealUrlRootIfNeeded tries again.
	 */
	String _strRealUrlRoot;

	void setupRealUrlRootIfNeeded() {
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
	}// setupRealUrlRootIfNeeded

	/**
	 * Built once when the instance is created, after the superclass constructor has run, and never
	 * rebuilt, so every URL below reuses the same encoded user and pwd pair.
	 */
	String strPostfix = String.format("user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		setupRealUrlRootIfNeeded();
		// Yields null rather than a partial URL when the redirected root could not be resolved.
		String strUrl = _strRealUrlRoot == null ? null : _strRealUrlRoot + URL_PATH_IMAGE + strPostfix;
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		setupRealUrlRootIfNeeded();
		String strUrl = _strRealUrlRoot == null ? null : _strRealUrlRoot + URL_PATH_MJPEG + strPostfix;
		return strUrl;
	}

	@Override
	public boolean gotoPreset(int num) {
		setupRealUrlRootIfNeeded();

		// The preset number goes in param with command 17; e.g. num 3 gives param=3&command=17.
		String strUrl = _strRealUrlRoot
				+ String.format("/ptz_control.cgi?param=%1$d&command=17&json=1", num);
		strUrl += "&" + strPostfix;

		String strOutput = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		// Success is judged only by the reply text containing this fragment; any other reply
		// yields false.
		boolean bOutput = StringUtils.contains(strOutput, "{\"error\":0}");

		return bOutput;
	}

	@Override
	public boolean panKeyDown(PanDirection pd) {

		setupRealUrlRootIfNeeded();

		String strUrl = null;
		// Each of the four directions maps to its own command; any other PanDirection leaves
		// strUrl null, so no request is sent and false is returned.
		switch (pd) {
		case Left:
			strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=5&json=1";
			break;
		case Right:
			strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=4&json=1";
			break;
		case Up:
			strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=1&json=1";
			break;
		case Down:
			strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=2&json=1";
			break;
		default:
			break;
		}

		boolean bOutput = false;

		if (strUrl != null) {
			strUrl += "&" + strPostfix;
			String strOutput = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

			bOutput = StringUtils.contains(strOutput, "{\"error\":0}");
		}

		return bOutput;

	}// panKeyDown

	@Override
	public boolean panKeyUp(PanDirection pd) {

		setupRealUrlRootIfNeeded();

		// The same command 6 is sent whatever the direction, so releasing any pan key issues one
		// request; STOP also uses this command after PATROL.
		String strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=6&json=1";
		strUrl += "&" + strPostfix;
		String strOutput = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		boolean bOutput = StringUtils.contains(strOutput, "{\"error\":0}");

		return bOutput;

	}// panKeyUp

	@Override
	public boolean setRelay(int iRelay, boolean bEnable) {

		setupRealUrlRootIfNeeded();

		// Only bEnable reaches the camera, as param 1 or 0 with command 25; iRelay is not part of
		// the URL.
		String strUrl = _strRealUrlRoot + String.format("/ptz_control.cgi?param=%1$d&command=25&json=1", bEnable ? 1 : 0);
		strUrl += "&" + strPostfix;

		String strOutput = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		boolean bOutput = StringUtils.contains(strOutput, "{\"error\":0}");

		return bOutput;

	}// setRelay

	/**
	 * Top-level extra button set: a single PATROL_OPTIONS entry whose sub-list g_extraLabelsPatrol
	 * comes from getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
			new EXTRA_LABEL[] { EXTRA_LABEL.PATROL_OPTIONS };

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol =
			new EXTRA_LABEL[] { EXTRA_LABEL.PAN_HORZ, EXTRA_LABEL.PAN_VERT, EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP };

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iPos) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iPos);
	}

	/**
	 * Remembers which motion was last started so STOP can send the matching command; reset to null
	 * by each STOP.
	 */
	EXTRA_LABEL _lastExtra;

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] output = null;

		// Only the PATROL_OPTIONS label has a sub-list; any other label, including null, returns
		// null.
		if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			output = g_extraLabelsPatrol;
		}

		return output;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL el) {

		setupRealUrlRootIfNeeded();

		String strPath = null;
		switch (el) {
		case PAN_VERT:
			strPath = "/ptz_control.cgi?param=0&command=13&json=1";
			_lastExtra = el;
			break;
		case PAN_HORZ:
			strPath = "/ptz_control.cgi?param=0&command=14&json=1";
			_lastExtra = el;
			break;
		case PATROL:
			strPath = "/ptz_control.cgi?param=0&command=15&json=1";
			_lastExtra = el;
			break;
		case STOP:
			// STOP with nothing started sends no request and returns false; e.g. PAN_HORZ (command
			// 14) followed by STOP sends command 3.
			if (_lastExtra != null) {
				switch (_lastExtra) {
				case PAN_VERT:
					strPath = "/ptz_control.cgi?param=0&command=0&json=1";
					break;
				case PAN_HORZ:
					strPath = "/ptz_control.cgi?param=0&command=3&json=1";
					break;
				case PATROL:
					strPath = "/ptz_control.cgi?param=0&command=6&json=1";
					break;
				default:
					break;
				}
				// Cleared even when no stop command matched, so a second STOP in a row sends
				// nothing.
				_lastExtra = null;
			}
			break;
		default:
			break;
		}

		boolean bOutput = false;

		if (strPath != null) {

			strPath += "&" + strPostfix;
			// The root is prefixed only here because strPath holds just the path and query.
			String strUrl = _strRealUrlRoot + strPath;
			String strOutput = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

			bOutput = StringUtils.contains(strOutput, "{\"error\":0}");
		}

		return bOutput;
	}// extraButtonKeyDown

}// CameraISmartZonC8001DN2
