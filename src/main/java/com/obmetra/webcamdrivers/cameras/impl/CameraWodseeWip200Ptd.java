/*
 * Drives a family of network pan/tilt cameras through plain HTTP requests built on the URL root,
 * fetching snapshots and sending preset, pan, zoom, focus, iris and patrol commands. The
 * constructor picks one of two URL dialects from the provider's make/model string. Every control
 * method then builds its query string from that dialect and the requested action. Each control
 * call is a single request through WebCamUtils.loadWebCamTextManual with the stored credentials,
 * and success means only that some response text came back. Movement is press-and-release: a
 * key-down request starts an action and the matching key-up sends command 0, the same code the
 * STOP extra button sends.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraWodseeWip200Ptd extends CameraInterface.Stub {

	/**
	 * Make/model strings that the constructor compares against; three of them select PTZ type 2
	 * and the rest fall to type 1.
	 */
	public static final String CAMERA_WODSEE_WIP200 = "Wodsee WIP200-PTD";

	public static final String CAMERA_ZONEWAY_NC740 = "Zoneway NC740";
	
	public static final String CAMERA_IPCX_57S = "IPCX-57S";

	public static final String CAMERA_FLOUREON_BT_IPD = "Floureon BT-HD51F/IPD-L26Y02";

	public static final String CAMERA_IPCC_9610 = "IPCC-20xx/23xx/96xx";
	
	public static final String CAMERA_IPCC_9610_V2 = "IPCC-9610 v2";
	
	/**
	 * Each entry pairs a category and a model name with one of the make/model constants above;
	 * three entries share CAMERA_IPCC_9610_V2, which the constructor maps to PTZ type 2.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {

		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Zoneway", "Zoneway NC870", CAMERA_ZONEWAY_NC740),
				new CameraProviderInterface.CompatibleMakeModel("HaiwVision", "HaiwVision HWV-PTZ08-1080P", CAMERA_IPCC_9610_V2),
				new CameraProviderInterface.CompatibleMakeModel("iSeetec", "iSeetec INP6C10XC20", CAMERA_IPCC_9610_V2),
				new CameraProviderInterface.CompatibleMakeModel("Cantonk", "Cantonk IPD-L23Y02-BS", CAMERA_IPCC_9610_V2),
		};
	}
	
	/**
	 * Top-level extra buttons, looked up by index in getExtraButtonLabel; the last one,
	 * PATROL_OPTIONS, opens g_extraLabelsPatrol through getExtraButtonList and sends no request
	 * itself.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR,
			ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
	};
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {
			ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	/**
	 * Passed unchanged to the provider superclass in CameraProvider.
	 */
	static final int CAPABILITIES = 33037;
	
	/**
	 * Decoded once when the class loads and appended to the URL root in getBitmap.
	 */
	static final String URL_PATH_IMAGE = EncodingUtils
			.decodeVar("_.-*U2I4Yfelg5UzALNFUsG2hJPF8oUzxIP0Iu");

	int _iCamInstance;

	/** 1=Standard, 2=IPCX-57S / IPCC-9610 v2 / Floureon */
	int _iPtzType;

	public CameraWodseeWip200Ptd(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		// The make/model is read once, so the dialect is fixed for this instance; a null or
		// unmatched value gives type 1 because equals is called on the constants.
		final String strMakeModel = provider.getCameraMakeModel();
		
		if (CAMERA_IPCX_57S.equals(strMakeModel) ||
				CAMERA_IPCC_9610_V2.equals(strMakeModel) ||
				CAMERA_FLOUREON_BT_IPD.equals(strMakeModel)) {
			_iPtzType = 2;
		} else {
			_iPtzType = 1;
		}
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {

		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;

		// The scale-down factor comes from the shared scale state and may differ between visible
		// and hidden views.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
				getPassword(), iScaleDown);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bOk;

		// Callers number presets from 1 but the camera from 0: preset 1 sends presetNum=0 and
		// preset 5 sends presetNum=4. Here flag=4 is sent, while setPreset sends flag=3 with the
		// same numbering.
		String strUrl = m_strUrlRoot +
				"/form/presetSet?flag=4&existFlag=1&language=cn" +
				"&presetNum=" + (iPreset - 1);

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), 15000);

		// Only a non-null reply counts as success; the reply text itself is not examined.
		bOk = strHtml != null;
		return bOk;
	}

	@Override
	public boolean setPreset(int iPreset) {
		boolean bOk;

		// Same request as gotoPreset except flag=3, so presets saved here use the same 0-based
		// numbers.
		String strUrl = m_strUrlRoot +
				"/form/presetSet?flag=3&existFlag=1&language=cn" +
				"&presetNum=" + (iPreset - 1);

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), 15000);

		bOk = strHtml != null;
		return bOk;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bOk;

		String strUrl = null;

		// Type 2 uses /form/setPTZCfg with pan/tilt speed 1 and focusSpeed 2, type 1 uses
		// /form/PTZSet with speed 2; both map up, down, left and right to commands 1, 2, 3 and 4.
		if (_iPtzType == 2) {
			switch (pan) {
			case Left:
				strUrl = m_strUrlRoot +
						"/form/setPTZCfg?command=3&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
				break;
			case Right:
				strUrl = m_strUrlRoot +
						"/form/setPTZCfg?command=4&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
				break;
			case Up:
				strUrl = m_strUrlRoot +
						"/form/setPTZCfg?command=1&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
				break;
			case Down:
				strUrl = m_strUrlRoot +
						"/form/setPTZCfg?command=2&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
				break;
			}
		} else {
			switch (pan) {
			case Left:
				strUrl = m_strUrlRoot +
						"/form/PTZSet?command=3&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
				break;
			case Right:
				strUrl = m_strUrlRoot +
						"/form/PTZSet?command=4&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
				break;
			case Up:
				strUrl = m_strUrlRoot +
						"/form/PTZSet?command=1&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
				break;
			case Down:
				strUrl = m_strUrlRoot +
						"/form/PTZSet?command=2&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
				break;
			}
		}

		// A direction outside the four cases leaves strUrl null, so the method returns false
		// without sending anything.
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);

			bOk = strHtml != null;
		} else {
			bOk = false;
		}

		return bOk;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bOk;

		String strUrl;

		// The direction argument is ignored: releasing any of the four keys sends the same command
		// 0 request for the current dialect.
		if (_iPtzType == 2) {
			strUrl = m_strUrlRoot +
					"/form/setPTZCfg?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
		} else {
			strUrl = m_strUrlRoot +
					"/form/PTZSet?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
		}

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), 15000);

		bOk = strHtml != null;
		return bOk;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bOk;

		String strUrl = null;
		
		// Zoom in maps to command 13 and zoom out to 14 in both dialects; any other ZOOM value
		// leaves strUrl null and returns false.
		if (_iPtzType == 2) {
			switch (dir) {
			case IN:
				strUrl = m_strUrlRoot +
						"/form/setPTZCfg?command=13&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
				break;
			case OUT:
				strUrl = m_strUrlRoot +
						"/form/setPTZCfg?command=14&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
				break;
			}
		} else {
			switch (dir) {
			case IN:
				strUrl = m_strUrlRoot +
						"/form/PTZSet?command=13&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
				break;
			case OUT:
				strUrl = m_strUrlRoot +
						"/form/PTZSet?command=14&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
				break;
			}
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
	
			bOk = strHtml != null;
		} else {
			bOk = false;
		}

		return bOk;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean bOk;

		String strUrl;

		// As in panKeyUp, the zoom direction is ignored and command 0 is sent for either button.
		if (_iPtzType == 2) {
			strUrl = m_strUrlRoot +
					"/form/setPTZCfg?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=3&tiltSpeed=3&focusSpeed=2&zoomSpeed=0";
		} else {
			strUrl = m_strUrlRoot +
					"/form/PTZSet?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
		}

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), 15000);

		bOk = strHtml != null;
		return bOk;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Only the PATROL_OPTIONS label yields a sub-list; any other label, including null,
		// returns null.
		ExtraButtons.EXTRA_LABEL[] extra = null;
		
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			extra = g_extraLabelsPatrol;
		}
		
		return extra;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bOk;

		String strUrl = null;
		
		// Focus uses commands 11 (decrease) and 12 (increase), iris uses 10 (decrease) and 9
		// (increase), and STOP uses 0, each picking the URL by dialect.
		switch (extra) {
		case FOCUS_DECR:
			if (_iPtzType == 2) {
				strUrl = m_strUrlRoot +
						"/form/setPTZCfg?command=11&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			} else {
				strUrl = m_strUrlRoot +
						"/form/PTZSet?command=11&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			}
			break;
		case FOCUS_INCR:
			if (_iPtzType == 2) {
				strUrl = m_strUrlRoot +
						"/form/setPTZCfg?command=12&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			} else {
				strUrl = m_strUrlRoot +
						"/form/PTZSet?command=12&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			}
			break;
		case IRIS_DECR:
			if (_iPtzType == 2) {
				strUrl = m_strUrlRoot +
						"/form/setPTZCfg?command=10&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			} else {
				strUrl = m_strUrlRoot +
						"/form/PTZSet?command=10&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			}
			break;
		case IRIS_INCR:
			if (_iPtzType == 2) {
				strUrl = m_strUrlRoot +
						"/form/setPTZCfg?command=9&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			} else {
				strUrl = m_strUrlRoot +
						"/form/PTZSet?command=9&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			}
			break;
		// Patrol is the one extra action whose URL does not depend on _iPtzType.
		case PATROL:
			strUrl = m_strUrlRoot +
					"/form/setSpecialFunc?flag=2&command=1";
			break;
		case STOP:
			if (_iPtzType == 2) {
				strUrl = m_strUrlRoot +
						"/form/setPTZCfg?command=0&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			} else {
				strUrl = m_strUrlRoot +
						"/form/PTZSet?command=0&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			}
			break;
		}

		// PATROL_OPTIONS has no case above because it only opens the sub-list, so pressing it
		// sends no request and returns false.
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
	
			bOk = strHtml != null;
		} else {
			bOk = false;
		}

		return bOk;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	/**
	 * Registers the model with the shared CAPABILITIES value, reports it as not a DVR, and
	 * supplies a fixed hint about the channel field.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	}
}
