/*
 * Drives a family of network cameras through their CGI proxy command interface. The real URL root,
 * after any HTTP redirect, is resolved once in getBitmap. Frames then come either from a delegated
 * MJPEG stub, which asks this class for its stream path, or from one of two snapshot commands.
 * Tri-state fields (-1 unknown, 0 no, 1 yes) record which frame sources have worked, so later
 * calls skip the ones that failed. Pan, zoom, focus, light, patrol and motion controls each format
 * the URL-encoded credentials into a command URL and treat any text reply as success. Every
 * command URL is prefixed with _strRealUrlRoot, so getBitmap must have run first.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.net.Socket;

/**
 * Implements the path provider so the MJPEG stub built in the constructor calls back into
 * getMjpegUrl for its stream URL.
 */
public class CameraFoscam9805 extends CameraInterface.Stub implements CameraStubMjpeg.PathProvider {
	public static final String CAMERA_FOSCAM_FI98x3 = "Foscam FI9803/9853";
	public static final String CAMERA_FOSCAM_FI9805W = "Foscam FI9805W";
	public static final String CAMERA_FOSCAM_FI9826 = "Foscam FI9826/8";
	public static final String CAMERA_FOSCAM_9831W = "Foscam FI9831W";
	public static final String CAMERA_FOSCAM_C1 = "Foscam C1";
	public static final String CAMERA_FOSCAM_R2 = "Foscam R2";
	public static final String CAMERA_FOSCAM_9821_V2 = "Foscam FI9821 V2";
	public static final String CAMERA_FOSCAM_FI990X = "Foscam FI990x";
	public static final String CAMERA_FOSCAM_FI992X = "Foscam FI992x";
	public static final String CAMERA_INSTEON_HD_CAMERA = "Insteon HD Camera";
	public static final String CAMERA_7LINKS_IPC440HD = "7Links IPC-440HD";

	/**
	 * Other makes and models that reuse this driver, each paired with the model constant it is
	 * treated as.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI9804W", CAMERA_FOSCAM_FI9805W), 
				new CameraProviderInterface.CompatibleMakeModel("Lupus", "Lupus LE200", CAMERA_FOSCAM_9821_V2), 
				new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam C2", CAMERA_FOSCAM_C1), 
				new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI9816P", CAMERA_FOSCAM_9821_V2), 
				new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI9800P", CAMERA_FOSCAM_9821_V2), 
				new CameraProviderInterface.CompatibleMakeModel("Opticam", "Opticam O7 v2", CAMERA_FOSCAM_9821_V2) 
		};
	}

	/**
	 * Capability value passed to the provider for every model except the one matched in
	 * CameraProvider, which gets 257 instead.
	 */
	static final int CAPABILITIES = 33039;

	/**
	 * Template appended to _strRealUrlRoot; %1$s takes the URL-encoded username and %2$s the
	 * URL-encoded password.
	 */
	final static String URL_PATH_MJPEG = "/cgi-bin/CGIStream.cgi?cmd=GetMJStream&usr=%1$s&pwd=%2$s";

	/**
	 * Top-level extra buttons in display order; getExtraButtonLabel indexes into this array and
	 * hides MOTION_OPTIONS for two models.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { 
				ExtraButtons.EXTRA_LABEL.FOCUS_INCR, 
				ExtraButtons.EXTRA_LABEL.FOCUS_DECR, 
				ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, 
				ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, 
				ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS };

	/**
	 * Submenu for PATROL_OPTIONS; the two pan labels start the cruise maps named "Vertical" and
	 * "Horizontal", and STOP ends a cruise.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = { 
				ExtraButtons.EXTRA_LABEL.PAN_VERT, 
				ExtraButtons.EXTRA_LABEL.PAN_HORZ, 
				ExtraButtons.EXTRA_LABEL.STOP };

	/**
	 * Submenu for LIGHT_OPTIONS, handled by the light cases in extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = { 
				ExtraButtons.EXTRA_LABEL.LIGHT_OFF, 
				ExtraButtons.EXTRA_LABEL.LIGHT_ON, 
				ExtraButtons.EXTRA_LABEL.LIGHT_AUTO };

	/**
	 * Delegate for MJPEG frames, built with the same credentials; lostFocus and logout are
	 * forwarded to it.
	 */
	CameraStubMjpeg _cameraStubMjpeg;

	/**
	 * Set once by getBitmap: -1 means not decided yet, 0 means snapshots only, 1 means MJPEG is
	 * tried first.
	 */
	int _iUseMjpeg = -1;
	/**
	 * Tri-state for the snapPicture command; once an attempt fails it stays 0 and that command is
	 * never tried again.
	 */
	int _iHasSnapshot1 = -1;
	/**
	 * Tri-state for the snapPicture2 command, following the same rule as _iHasSnapshot1.
	 */
	int _iHasSnapshot2 = -1;
	/**
	 * Set by the first MJPEG attempt: 1 if it returned a frame, 0 if not, after which getBitmap
	 * goes straight to snapshots.
	 */
	int _iHasMjpeg = -1;
	int _iHasServerPush = 0;
	/**
	 * Preset names cached by getPresetNames; null means not fetched yet or the fetch failed.
	 * setPreset clears it.
	 */
	String[] _presetNames;
	String[] _arrPatrolNames;
	/**
	 * Closed and cleared before every snapshot or MJPEG fetch and on lostFocus.
	 */
	Socket _sData;
	/**
	 * Real URL root after any HTTP 302 redirect, resolved lazily in getBitmap; it stays null until
	 * resolution succeeds.
	 */
	String _strRealUrlRoot;

	public CameraFoscam9805(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		_cameraStubMjpeg = new CameraStubMjpeg(provider, strUrlRoot, strUsername, strPassword);
		// Registers this object so the stub builds its stream URL from getMjpegUrl rather than
		// from its own path.
		_cameraStubMjpeg.setPathProvider(this);
	}

	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// No single still-image URL exists for this driver; still frames come from getSnapshot,
		// whose first method needs two requests.
		return null;
	}

	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Uses the resolved root, not m_strUrlRoot, so the stream follows the same redirect as
		// every other request.
		String strUrl = _strRealUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		return strUrl;
	}

	/**
	 * Tries snapPicture first, whose text reply names an image under /snapPic/ that a second
	 * request loads, and then snapPicture2, which returns the image directly. Each method is
	 * skipped once it has failed.
	 */
	Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap ret = null;
		if (_sData != null) {
			// The close runs under _audioLock so it does not overlap with other code that holds
			// the same lock.
			synchronized (_audioLock) {
				CloseUtils.close(_sData);
				_sData = null;
			}
		}
		// Scale-down factor from the current scale state, passed to the bitmap loader to shrink
		// the decoded image.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		if (_iHasSnapshot1 == -1 || _iHasSnapshot1 == 1) {
			// Cleared before the attempt so that any failure leaves the method disabled; only a
			// loaded bitmap sets it back to 1.
			_iHasSnapshot1 = 0;
			String strUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=snapPicture", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			// Takes the image file name between "snapPic/" and the next double quote in the reply.
			String strValue = StringUtils.getValueBetween(strHtml, "snapPic/", "\"");
			if (strValue == null) {
				// A reply with result -2 is recorded as HTTP 401 on the last response and ends the
				// call with null. snapPicture2 is not tried here, but since _iHasSnapshot1 is now
				// 0, the next call goes straight to it.
				if (strHtml != null && strHtml.contains("<result>-2</result>")) {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}
			} else {
				// If this image fails to load, control falls through to the snapPicture2 attempt
				// below.
				ret = WebCamUtils.loadWebCamBitmapManual(_strRealUrlRoot + String.format("/snapPic/%1$s", strValue), null, null, iScaleDown);
				if (ret != null) {
					_iHasSnapshot1 = 1;
					return ret;
				}
			}
		}
		if (_iHasSnapshot2 == -1 || _iHasSnapshot2 == 1) {
			// Same disable-then-restore pattern as the first method.
			_iHasSnapshot2 = 0;
			String strUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=snapPicture2", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			ret = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown);
			if (ret != null) {
				_iHasSnapshot2 = 1;
			}
		}
		// Null when both methods are disabled or both failed on this call.
		return ret;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap ret = null;
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		// Resolution failed; the root stays null, so the next call tries to resolve it again.
		if (_strRealUrlRoot == null)
			return null;
		// Decided once: an instance number of 1 or more with option 32 clear selects snapshots
		// only. Otherwise, including instance 0, MJPEG is used; for example, instance "2" with the
		// option clear gives 0.
		if (_iUseMjpeg < 0) {
			int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
			if (iCamInstance > 0 && !isOptionSet(32L)) {
				_iUseMjpeg = 0;
			} else {
				_iUseMjpeg = 1;
			}
		}
		if (_audio == null) {
			// Thumbnails (not visible) and cameras whose MJPEG attempt failed take a snapshot
			// first, unless both snapshot methods are already disabled.
			if (!bIsVisible || (_iHasMjpeg == 0 && _iHasServerPush == 0)) {
				// return snapshot for thumbnails
				if (!(_iHasSnapshot1 == 0 && _iHasSnapshot2 == 0)) {
					ret = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
					if (ret != null)
						return ret;
				}
			}
		}
		// MJPEG runs only with no audio, in MJPEG mode, and when MJPEG has not been ruled out.
		if (_audio == null && _iUseMjpeg == 1 && _iHasMjpeg != 0) {
			if (_sData != null) {
				// Same locked close of the data socket as in getSnapshot, done before the stub
				// opens its stream.
				synchronized (_audioLock) {
					CloseUtils.close(_sData);
					_sData = null;
				}
			}
			ret = _cameraStubMjpeg.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			// The first result fixes _iHasMjpeg. On failure, the recursive call sees 0 and takes
			// the snapshot branch, so it recurses only once; a cancelled thread skips it.
			if (_iHasMjpeg == -1) {
				_iHasMjpeg = ret == null ? 0 : 1;
				if (ret == null && !WebCamUtils.isThreadCancelled()) {
					ret = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					return ret;
				}
			}
			// Later MJPEG failures fall back to a snapshot while at least one snapshot method is
			// still enabled.
			if (ret == null && !WebCamUtils.isThreadCancelled() && !(_iHasSnapshot1 == 0 && _iHasSnapshot2 == 0)) {
				ret = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		return ret;
	}

	@Override
	public void lostFocus() {
		_cameraStubMjpeg.lostFocus();
		CloseUtils.close(_sData);
		_sData = null;
		super.lostFocus();
	}

	@Override
	public void logout() {
		_cameraStubMjpeg.logout();
		super.logout();
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzReset", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, null, 15000);
		return strHtml != null;
	}

	/**
	 * Fetches the preset list once. Reads the count from <cnt>, then each name after <point0>,
	 * <point1> and so on; for example, cnt 3 fills indexes 0 to 2. A missing count gives an empty
	 * array and still returns true. A failed request leaves the cache null, returns false and is
	 * retried next call.
	 */
	boolean getPresetNames() {
		if (_presetNames == null) {
			String strUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getPTZPresetPointList", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				String strValue = StringUtils.getValueBetween(strHtml, "<cnt>", "<");
				int iCount = StringUtils.toint(strValue, 0);
				_presetNames = new String[iCount];
				for (int i = 0; i < iCount; i++) {
					String strBefore = String.format("<point%1$d>", i);
					strValue = StringUtils.getValueBetween(strHtml, strBefore, "<");
					_presetNames[i] = strValue;
				}
			}
		}
		return _presetNames == null ? false : true;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean blRet = false;
		if (getPresetNames()) {
			blRet = true;
			if (_presetNames.length >= 4 && "TopMost".equals(_presetNames[0])) {
				iPreset += 4;
			}
			// A preset past the end of the list sends nothing and still returns true.
			if (iPreset - 1 < _presetNames.length) {
				String strPresetName = _presetNames[iPreset - 1];
				String strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzGotoPresetPoint&name=";
				// The preset name is URL-encoded and appended after String.format, so a % in the
				// name cannot be read as a format specifier.
				String strHtml = WebCamUtils.loadWebCamTextManual(String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded()) + Uri.encode(strPresetName), null, null, 15000);
				if (strHtml != null) {
					blRet = true;
				} else {
					blRet = false;
				}
			}
		}
		return blRet;
	}

	@Override
	public boolean setPreset(int iPreset) {
		boolean blRet = false;
		if (getPresetNames()) {
			blRet = true;
			if (_presetNames.length >= 4 && "TopMost".equals(_presetNames[0])) {
				iPreset += 4;
			}
			int i;
			String strPresetName;
			boolean blUseExistingPresetName = false;
			// Numeric default name, for example "5" for slot 5, used when the slot does not exist
			// yet.
			strPresetName = Integer.toString(iPreset);
			if (iPreset - 1 < _presetNames.length) {
				blUseExistingPresetName = true;
				strPresetName = _presetNames[iPreset - 1];
			}
			if (blUseExistingPresetName) {
				String strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzDeletePresetPoint&name=";
				WebCamUtils.loadWebCamTextManual(String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded()) + Uri.encode(strPresetName), null, null, 15000);
			} else {
				// Fills the gap with placeholders; with 2 names and slot 5, this adds "3" and "4"
				// before "5" is added below.
				for (i = _presetNames.length; i < iPreset - 1; i++) {
					String strTempName = Integer.toString(i + 1);
					// Placeholder names are digits only, so concatenating them before
					// String.format is harmless.
					String strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzAddPresetPoint&name=" + strTempName;
					WebCamUtils.loadWebCamTextManual(String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded()), null, null, 15000);
				}
			}
			String strUrl2 = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzAddPresetPoint&name=";
			String strHtml = WebCamUtils.loadWebCamTextManual(String.format(strUrl2, getUsernameUrlEncoded(), getPasswordUrlEncoded()) + Uri.encode(strPresetName), null, null, 15000);
			// Only the final add decides the result; the delete and placeholder replies are
			// ignored.
			if (strHtml == null) {
				blRet = false;
			}
			// Cache cleared so the next call re-reads the list, including the point just added.
			_presetNames = null;
		}
		return blRet;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean blRet = false;
		String strJpeg = null;
		String strUrl = null;
		switch (pan) {
		case Right:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveRight";
			break;
		case Up:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveUp";
			break;
		case Left:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveLeft";
			break;
		case Down:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveDown";
			break;
		default:
			break;
		}
		if (strUrl != null) {
			strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			strJpeg = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			if (strJpeg != null) {
				blRet = true;
			} else {
				blRet = false;
			}
		}
		return blRet;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		String strJpeg = null;
		String strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStopRun";
		strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		strJpeg = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
		return strJpeg != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean blRet = false;
		String strJpeg = null;
		String strUrl = null;
		switch (dir) {
		case IN:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomIn";
			break;
		case OUT:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomOut";
			break;
		default:
			break;
		}
		if (strUrl != null) {
			strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			strJpeg = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			if (strJpeg != null) {
				blRet = true;
			} else {
				blRet = false;
			}
		}
		return blRet;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strJpeg = null;
		String strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomStop";
		strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		strJpeg = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
		return strJpeg != null;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		ExtraButtons.EXTRA_LABEL ret = ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
		if (ret == ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS) {
			String strMakeModel = getProvider().getCameraMakeModel();
			if (CAMERA_FOSCAM_FI990X.equals(strMakeModel) || CAMERA_FOSCAM_R2.equals(strMakeModel))
				ret = null;
		}
		return ret;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] list = null;
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			list = g_extraLabelsPatrol;
		} else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			list = ExtraButtons.g_extraLabelsMotion;
		} else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			list = g_extraLabelsLight;
		}
		return list;
	}

	/**
	 * Same lazy fetch and cache as getPresetNames, reading the count from <cnt> and the names from
	 * <map0>, <map1> and so on.
	 */
	boolean getPatrolNames() {
		if (_arrPatrolNames == null) {
			String strUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getCruiseMapList", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				String strValue = StringUtils.getValueBetween(strHtml, "<cnt>", "<");
				int iCount = StringUtils.toint(strValue, 0);
				_arrPatrolNames = new String[iCount];
				for (int i = 0; i < iCount; i++) {
					String strBefore = String.format("<map%1$d>", i);
					strValue = StringUtils.getValueBetween(strHtml, strBefore, "<");
					_arrPatrolNames[i] = strValue;
				}
			}
		}
		return _arrPatrolNames == null ? false : true;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean blRet = false;
		String strJpeg = null;
		String strUrl = null;
		String strUrl2 = null;
		switch (extra) {
		case FOCUS_DECR:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=focusNear";
			break;
		case FOCUS_INCR:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=focusFar";
			break;
		case LIGHT_AUTO:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=0";
			break;
		case LIGHT_OFF:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=1";
			strUrl2 = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=closeInfraLed";
			break;
		case LIGHT_ON:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=1";
			strUrl2 = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=openInfraLed";
			break;
		case MOTION_ON:
		case MOTION_OFF: {
			// Motion toggle as read-modify-write. It reads the current config and returns true
			// with no write if it already matches. Otherwise it re-sends every field read,
			// changing only isEnable. The second config layout is tried only when the first query
			// fails.
			boolean bToEnable;
			if (extra == ExtraButtons.EXTRA_LABEL.MOTION_ON) {
				bToEnable = true;
			} else {
				bToEnable = false;
			}
			String strGet = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getMotionDetectConfig", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strGet, null, null, 15000);
			if (StringUtils.contains(strHtml, "<result>0</result>")) {
				boolean bIsEnable = StringUtils.equals(StringUtils.getValueBetween(strHtml, "isEnable>", "<"), "1");
				if (bIsEnable == bToEnable)
					return true;

				// Defaults used when a field is missing: linkage 1, snapInterval 2, sensitivity 1,
				// triggerInterval 0.
				int iLinkage = StringUtils.toint(StringUtils.getValueBetween(strHtml, "linkage>", "<"), 1);
				int iSnapInterval = StringUtils.toint(StringUtils.getValueBetween(strHtml, "snapInterval>", "<"), 2);
				int iSensitivity = StringUtils.toint(StringUtils.getValueBetween(strHtml, "sensitivity>", "<"), 1);
				int iTriggerInterval = StringUtils.toint(StringUtils.getValueBetween(strHtml, "triggerInterval>", "<"), 0);
				// Schedule and area values are copied from the reply into the URL as read, with no
				// encoding.
				String strSchedule0 = StringUtils.getValueBetween(strHtml, "schedule0>", "<");
				String strSchedule1 = StringUtils.getValueBetween(strHtml, "schedule1>", "<");
				String strSchedule2 = StringUtils.getValueBetween(strHtml, "schedule2>", "<");
				String strSchedule3 = StringUtils.getValueBetween(strHtml, "schedule3>", "<");
				String strSchedule4 = StringUtils.getValueBetween(strHtml, "schedule4>", "<");
				String strSchedule5 = StringUtils.getValueBetween(strHtml, "schedule5>", "<");
				String strSchedule6 = StringUtils.getValueBetween(strHtml, "schedule6>", "<");
				String strArea0 = StringUtils.getValueBetween(strHtml, "area0>", "<");
				String strArea1 = StringUtils.getValueBetween(strHtml, "area1>", "<");
				String strArea2 = StringUtils.getValueBetween(strHtml, "area2>", "<");
				String strArea3 = StringUtils.getValueBetween(strHtml, "area3>", "<");
				String strArea4 = StringUtils.getValueBetween(strHtml, "area4>", "<");
				String strArea5 = StringUtils.getValueBetween(strHtml, "area5>", "<");
				String strArea6 = StringUtils.getValueBetween(strHtml, "area6>", "<");
				String strArea7 = StringUtils.getValueBetween(strHtml, "area7>", "<");
				String strArea8 = StringUtils.getValueBetween(strHtml, "area8>", "<");
				String strArea9 = StringUtils.getValueBetween(strHtml, "area9>", "<");

				// -1 marks an absent field; in that case both alarm fields are left out of the set
				// command below.
				int iIsMovAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(strHtml, "isMovAlarmEnable>", "<"), -1);
				int iIsPirAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(strHtml, "isPirAlarmEnable>", "<"), -1);

				strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setMotionDetectConfig";
				strUrl += "&isEnable=" + (bToEnable ? 1 : 0);
				strUrl += "&snapInterval=" + iSnapInterval;
				strUrl += "&sensitivity=" + iSensitivity;
				strUrl += "&linkage=" + iLinkage;
				strUrl += "&triggerInterval=" + iTriggerInterval;
				strUrl += "&schedule0=" + strSchedule0;
				strUrl += "&schedule1=" + strSchedule1;
				strUrl += "&schedule2=" + strSchedule2;
				strUrl += "&schedule3=" + strSchedule3;
				strUrl += "&schedule4=" + strSchedule4;
				strUrl += "&schedule5=" + strSchedule5;
				strUrl += "&schedule6=" + strSchedule6;
				strUrl += "&area0=" + strArea0;
				strUrl += "&area1=" + strArea1;
				strUrl += "&area2=" + strArea2;
				strUrl += "&area3=" + strArea3;
				strUrl += "&area4=" + strArea4;
				strUrl += "&area5=" + strArea5;
				strUrl += "&area6=" + strArea6;
				strUrl += "&area7=" + strArea7;
				strUrl += "&area8=" + strArea8;
				strUrl += "&area9=" + strArea9;
				if (iIsMovAlarmEnable >= 0) {
					strUrl += "&isMovAlarmEnable=" + iIsMovAlarmEnable;
					strUrl += "&isPirAlarmEnable=" + iIsPirAlarmEnable;
				}
				// The first layout succeeded, so the second layout is skipped.
				break;
			}
			// Reached only when the first reply lacks result 0; the second layout uses three
			// rectangular areas instead of area strings.
			strGet = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getMotionDetectConfig1", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			strHtml = WebCamUtils.loadWebCamTextManual(strGet, null, null, 15000);
			if (StringUtils.contains(strHtml, "<result>0</result>")) {
				boolean bIsEnable = StringUtils.equals(StringUtils.getValueBetween(strHtml, "isEnable>", "<"), "1");
				if (bIsEnable == bToEnable)
					return true;

				int iLinkage = StringUtils.toint(StringUtils.getValueBetween(strHtml, "linkage>", "<"), 1);
				int iSnapInterval = StringUtils.toint(StringUtils.getValueBetween(strHtml, "snapInterval>", "<"), 2);
				int iTriggerInterval = StringUtils.toint(StringUtils.getValueBetween(strHtml, "triggerInterval>", "<"), 0);
				int iIsMovAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(strHtml, "isMovAlarmEnable>", "<"), -1);
				int iIsPirAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(strHtml, "isPirAlarmEnable>", "<"), -1);
				String strSchedule0 = StringUtils.getValueBetween(strHtml, "schedule0>", "<");
				String strSchedule1 = StringUtils.getValueBetween(strHtml, "schedule1>", "<");
				String strSchedule2 = StringUtils.getValueBetween(strHtml, "schedule2>", "<");
				String strSchedule3 = StringUtils.getValueBetween(strHtml, "schedule3>", "<");
				String strSchedule4 = StringUtils.getValueBetween(strHtml, "schedule4>", "<");
				String strSchedule5 = StringUtils.getValueBetween(strHtml, "schedule5>", "<");
				String strSchedule6 = StringUtils.getValueBetween(strHtml, "schedule6>", "<");
				// Each area's position, size, threshold, sensitivity and valid flag default to 0
				// when missing.
				int x1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "x1>", "<"), 0);
				int y1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "y1>", "<"), 0);
				int width1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "width1>", "<"), 0);
				int height1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "height1>", "<"), 0);
				int iThreshold1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "threshold1>", "<"), 0);
				int iSensitivity1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "sensitivity1>", "<"), 0);
				int iValid1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "valid1>", "<"), 0);
				int x2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "x2>", "<"), 0);
				int y2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "y2>", "<"), 0);
				int width2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "width2>", "<"), 0);
				int height2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "height2>", "<"), 0);
				int iThreshold2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "threshold2>", "<"), 0);
				int iSensitivity2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "sensitivity2>", "<"), 0);
				int iValid2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "valid2>", "<"), 0);
				int x3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "x3>", "<"), 0);
				int y3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "y3>", "<"), 0);
				int width3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "width3>", "<"), 0);
				int height3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "height3>", "<"), 0);
				int iThreshold3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "threshold3>", "<"), 0);
				int iSensitivity3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "sensitivity3>", "<"), 0);
				int iValid3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "valid3>", "<"), 0);

				// Plain %s takes the two credentials in order, the same as the positional %1$s and
				// %2$s used elsewhere.
				strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%s&pwd=%s&cmd=setMotionDetectConfig1";
				strUrl += "&isEnable=" + (bToEnable ? 1 : 0);
				strUrl += "&linkage=" + iLinkage;
				strUrl += "&snapInterval=" + iSnapInterval;
				strUrl += "&triggerInterval=" + iTriggerInterval;
				// Unlike the first layout, the alarm fields are always sent here, even when -1.
				strUrl += "&isMovAlarmEnable=" + iIsMovAlarmEnable;
				strUrl += "&isPirAlarmEnable=" + iIsPirAlarmEnable;
				strUrl += "&schedule0=" + strSchedule0;
				strUrl += "&schedule1=" + strSchedule1;
				strUrl += "&schedule2=" + strSchedule2;
				strUrl += "&schedule3=" + strSchedule3;
				strUrl += "&schedule4=" + strSchedule4;
				strUrl += "&schedule5=" + strSchedule5;
				strUrl += "&schedule6=" + strSchedule6;
				strUrl += "&x1=" + x1;
				strUrl += "&y1=" + y1;
				strUrl += "&width1=" + width1;
				strUrl += "&height1=" + height1;
				strUrl += "&threshold1=" + iThreshold1;
				strUrl += "&sensitivity1=" + iSensitivity1;
				strUrl += "&valid1=" + iValid1;
				strUrl += "&x2=" + x2;
				strUrl += "&y2=" + y2;
				strUrl += "&width2=" + width2;
				strUrl += "&height2=" + height2;
				strUrl += "&threshold2=" + iThreshold2;
				strUrl += "&sensitivity2=" + iSensitivity2;
				strUrl += "&valid2=" + iValid2;
				strUrl += "&x3=" + x3;
				strUrl += "&y3=" + y3;
				strUrl += "&width3=" + width3;
				strUrl += "&height3=" + height3;
				strUrl += "&threshold3=" + iThreshold3;
				strUrl += "&sensitivity3=" + iSensitivity3;
				strUrl += "&valid3=" + iValid3;
			}

			// If neither query returned result 0, strUrl stays null, nothing is sent and false is
			// returned.
			break;
		}
		case PAN_HORZ:
		case PAN_VERT: {
			String s;
			if (extra == ExtraButtons.EXTRA_LABEL.PAN_VERT) {
				s = "Vertical";
			} else {
				s = "Horizontal";
			}
			// Cruise map name chosen by the button: "Vertical" for PAN_VERT, "Horizontal" for
			// PAN_HORZ.
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStartCruise&mapName=" + s;
			break;
		}
		case STOP:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStopCruise";
			break;
		default:
			break;
		}
		if (strUrl != null) {
			// Shared send step: credentials formatted in, and success means any text reply.
			strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			strJpeg = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			if (strJpeg != null) {
				blRet = true;
			} else {
				blRet = false;
			}
			// The second command runs only after the first succeeded, and its reply decides the
			// result.
			if (blRet && strUrl2 != null) {
				strUrl2 = String.format(strUrl2, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				strJpeg = WebCamUtils.loadWebCamTextManual(strUrl2, null, null, 15000);
				if (strJpeg != null) {
					blRet = true;
				} else {
					blRet = false;
				}
			}
		}
		return blRet;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean blRet = true;
		String strJpeg = null;
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR:
		case FOCUS_INCR:
			strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=focusStop";
			break;
		default:
			break;
		}
		if (strUrl != null) {
			strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			strJpeg = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			if (strJpeg != null) {
				blRet = true;
			} else {
				blRet = false;
			}
		}
		return blRet;
	}

	/**
	 * Provider for this driver. The FI990x model gets capability value 257; every other model gets
	 * CAPABILITIES.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, StringUtils.equals(CameraFoscam9805.CAMERA_FOSCAM_FI990X, strModel) ? 257 : CAPABILITIES);
		}

	}
}
