/*
 * Drives a Hikvision-style recorder over HTTP: still images come from a per-channel picture URL,
 * and preset and pan/zoom commands are XML bodies posted to PSIA PTZ paths through
 * CameraHikvisionDs2Cd8153Fe.sendCmd. Each command method first resolves the real URL root once,
 * following a 302 redirect, and caches it in _strRealUrlRoot. If that root cannot be found, the
 * method returns null or false without sending anything. The key-up methods reuse the cached root
 * without resolving it, so they rely on a matching key-down having run first. Every command shares
 * the _pUseIsapiPath holder, so whatever sendCmd records in it carries over to later calls on this
 * instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraHikvisionDs2Cd8153FeNvr extends CameraInterface.Stub {
	static final String TAG = CameraHikvisionDs2Cd8153FeNvr.class.getSimpleName();

	public static final String CAMERA_SWANN_DVR16_1500 = "Swann DVR16-1500";
	public static final String CAMERA_SWANN_HDR8_8200 = "Swann HDR8-8200";
	public static final String CAMERA_LOREX_LNR300 = "Lorex LNR300";
	public static final String CAMERA_INTERLOGIX_TRUVISION_DVR11 = "Interlogix TruVision DVR 11";
	public static final String CAMERA_SWANN_NVR8_7200 = "Swann nvr8-7200";
	public static final String CAMERA_LTS_PLATINUM_DVR_NVR = "LTS Platinum DVR/NVR";
	public static final String CAMERA_HIKVISION_DS76xx = "Hikvision DS-76xx NVR";
	public static final String CAMERA_HIKVISION_DS72xx = "Hikvision DS-72xx Series";

	/**
	 * Builds a new array on each call, mapping each listed make and model to one of the model-name
	 * constants above.
	 */
	public static CameraProviderInterface.CompatibleMakeModel [] getCompatibleMakeModels () {
    	CameraProviderInterface.CompatibleMakeModel [] arResult = new CameraProviderInterface.CompatibleMakeModel [] {
				new CameraProviderInterface.CompatibleMakeModel ("LTS", "LTS LTN7604-P4", CAMERA_SWANN_NVR8_7200),
				new CameraProviderInterface.CompatibleMakeModel ("Hikvision", "Hikvision DS-7216HFI-SH/A", CAMERA_HIKVISION_DS72xx),
				new CameraProviderInterface.CompatibleMakeModel ("LaView", "LaView LV-KDV1404B6", CAMERA_HIKVISION_DS72xx),
    	};
    	return arResult;
	}

	public CameraHikvisionDs2Cd8153FeNvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	static final int CAPABILITIES = 33053;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider (String strCategory, String strModel) {
			// Hands the fixed CAPABILITIES value to the base class for every provider this class
			// creates.
			super (strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment () {
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}
	}

	String _strRealUrlRoot;
	/**
	 * One holder shared by all sendCmd calls on this instance; it starts at -1 and its later value
	 * is whatever sendCmd stores.
	 */
	Ptr<Integer> _pUseIsapiPath = new Ptr<Integer>(-1);

	/**
	 * Channel and stream are joined with a literal 0 between them: channel 3, stream 2 gives
	 * /Streaming/channels/302/picture, and channel 12, stream 1 gives 1201.
	 */
	static final String URL_PATH_IMAGE = "/Streaming/channels/%1$d0%2$d/picture";

	// resolves the url root once, following an http 302 redirect if any
	void getRealUrlRootIfNeeded () {
		// A null result from the redirect lookup leaves the field null, so the next call tries
		// again.
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
	}

	/**
	 * Expects _strRealUrlRoot to be set already; getBitmap checks this before calling.
	 */
	Bitmap getBitmapSnapshot (final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		Ptr<Integer> pStream = new Ptr<Integer>();
		// Parses the camera instance into a channel number, with the stream returned through
		// pStream. This matches the "3,2" entry format shown by getComment.
		int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 2);
		String strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE, iCamInstance, pStream.get());
		// The scale-down factor depends on whether the view is visible and is passed straight to
		// the loader.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bReturn = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(),  iScaleDown);
		return bReturn;
	}

	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		Bitmap bReturn = null;

		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot != null) {
			bReturn = getBitmapSnapshot ( iScreenWidth, iScreenHeight, bIsVisible);
		}

		return bReturn;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bReturn = false;
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot != null) {
			// The camera instance is formatted as a string with %s. The goto request carries no
			// XML body.
			String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/presets/%2$d/goto", getCamInstance(), iPreset);
			String strCmd = null;
			bReturn = CameraHikvisionDs2Cd8153Fe.sendCmd (strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
		}
		return bReturn;
	}

	@Override
	public boolean setPreset(int iPreset) {
		boolean bReturn = false;
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot != null) {
			String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/presets/%2$d", getCamInstance(), iPreset);
			// Preset 4, for example, sends id 4 with the name "Preset 4".
			String strCmd = String.format("<PTZPreset><id>%1$d</id><presetName>Preset %2$d</presetName></PTZPreset>", iPreset, iPreset);
			bReturn = CameraHikvisionDs2Cd8153Fe.sendCmd (strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
		}
		return bReturn;
	}

	@Override
	public boolean panKeyDown(PanDirection d) {
		boolean bReturn = false;
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot != null) {
		// TODO: _strRealUrlRoot could contain path? need to parse it out.
			String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/continuous", getCamInstance());
			String strCmd = null;
			// Left and down use the negated speed: Left sends pan -60, tilt 0, and Down sends pan
			// 0, tilt -60.
			int iSpeed = 60;
			switch (d) {
				case Left:
					strCmd = String.format("<PTZData><pan>%1$d</pan><tilt>0</tilt></PTZData>", -1 * iSpeed);
					break;
				case Right:
					strCmd = String.format("<PTZData><pan>%1$d</pan><tilt>0</tilt></PTZData>", iSpeed);
					break;
				case Up:
					strCmd = String.format("<PTZData><pan>0</pan><tilt>%1$d</tilt></PTZData>", iSpeed);
					break;
				case Down:
					strCmd = String.format("<PTZData><pan>0</pan><tilt>%1$d</tilt></PTZData>", -1 * iSpeed);
					break;
			}
			// A direction outside the four handled cases leaves strCmd null, so nothing is sent
			// and the method returns false.
			if (strCmd != null) {
				bReturn = CameraHikvisionDs2Cd8153Fe.sendCmd (strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
			}
		}
		return bReturn;
	}

	@Override
	public boolean panKeyUp(PanDirection d) {
		String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/continuous", getCamInstance());
		// Zero pan and tilt on the same continuous path stops the movement that panKeyDown
		// started.
		String strCmd = "<PTZData><pan>0</pan><tilt>0</tilt></PTZData>";
		boolean bReturn = CameraHikvisionDs2Cd8153Fe.sendCmd (strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
		return bReturn;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bReturn = false;
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot != null) {
		// TODO: _strRealUrlRoot could contain path? need to parse it out.
			String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/continuous", getCamInstance());
			String strCmd = null;
			// IN sends zoom 60, and OUT sends zoom -60, on the same continuous path that pan uses.
			int iSpeed = 60;
			switch (dir) {
				case IN:
					strCmd = String.format("<PTZData><zoom>%1$d</zoom></PTZData>", iSpeed);
					break;
				case OUT:
					strCmd = String.format("<PTZData><zoom>%1$d</zoom></PTZData>", -1 * iSpeed);
					break;
			}
			if (strCmd != null) {
				bReturn = CameraHikvisionDs2Cd8153Fe.sendCmd (strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
			}
		}
		return bReturn;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/continuous", getCamInstance());
		// Zero zoom stops the zoom that zoomKeyDown started; the direction argument is not
		// consulted.
		String strCmd = "<PTZData><zoom>0</zoom></PTZData>";
		boolean bReturn = CameraHikvisionDs2Cd8153Fe.sendCmd (strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
		return bReturn;
	}

}
