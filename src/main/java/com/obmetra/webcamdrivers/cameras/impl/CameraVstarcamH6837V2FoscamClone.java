/*
 * Drives a family of HTTP CGI network cameras: it resolves the real URL root once, following an
 * HTTP 302 redirect, then builds snapshot and MJPEG stream URLs and control requests for pan,
 * presets, zoom, focus, brightness, contrast, light, patrol, relay and motion alarm. Credentials
 * go into each request as one of two query suffixes, and the first getBitmap call can swap both
 * for "value=1" after reading login.cgi. The make/model string seen in the constructor picks one
 * of four zoom request styles in _iZoomType, and type 1 also flips the light switch. Brightness
 * and contrast are read once from the camera and then stepped locally.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Camera driver built on CameraStubMjpeg, which takes the snapshot and stream URLs from the two
 * overrides below and does the image loading itself.
 */
public class CameraVstarcamH6837V2FoscamClone extends CameraStubMjpeg
{
	/**
	 * Model names compared with provider.getCameraMakeModel(); in this class only five of them are
	 * checked, all in the constructor, to choose _iZoomType.
	 */
	public static final String
					CAMERA_EASYN_T7588_HD					=		"EasyN T7588 HD",
					CAMERA_IPCC_7210W						=		"IPCC-7210W",
					CAMERA_MAGINON_SUPRA_IPC_10AC 			=		"Maginon Supra IPC-10AC",
					CAMERA_SMARTEYE_NCB541WC 				=		"SmartEye NCB-541WC",
					CAMERA_SUNEYES_T_SERIES_VGA				=		"SunEyes T Series (vga)",
					CAMERA_VSTARCAM_T_SERIES 				=		"Vstarcam T Series",
					CAMERA_WANSCAM_AJC2WA_C118 				=		"Wanscam AJ-C2WA-C118",
					CAMERA_WANSCAM_HW0021					=		"Wanscam HW0021",
					CAMERA_WANSCAM_HW0025 					=		"Wanscam HW0025",
					CAMERA_WANSCAM_JW0004 					=		"Wanscam JW0004",
					CAMERA_WANSCAM_JW0008					=		"Wanscam JW0008",
					CAMERA_WANSVIEW_NCL610W 				=		"Wansview NCL610W",
					CAMERA_ZILINK_DH42S						=		"ZiLink DH42S"
	;

	static final String TAG = CameraVstarcamH6837V2FoscamClone.class.getSimpleName();
	
	/**
	 * Capability flags passed to the provider base class by the two-argument CameraProvider
	 * constructor.
	 */
	static final int CAPABILITIES =	33551;
	/**
	 * Credential suffix with user/pwd keys, used for snapshot, stream and get_camera_params
	 * requests; may become "value=1" in getBitmap.
	 */
	String strPostfix1;
	/**
	 * Credential suffix with loginuse/loginpas keys, used for decoder_control, camera_control and
	 * get_params requests; replaced together with strPostfix1.
	 */
	String strPostfix2;

	/**
	 * Both paths end in '?' or '&' because the credential suffix is appended directly after them.
	 */
	static final String URL_PATH_IMAGE =			    "/snapshot.cgi?";
	static final String URL_PATH_MJPEG =			    "/videostream.cgi?rate=3&";

	/**
	 * Set to true before the login check runs, so the check happens at most once even when the
	 * page cannot be loaded.
	 */
	boolean _bCheckedEncodedUserPass;
	
	/**
	 * Null until resolved; if the redirect lookup returns null it stays null and resolution is
	 * tried again on the next call.
	 */
	String _strRealUrlRoot;
	/**
	 * Also 2 for one-step decoder zoom commands and 3 for continuous decoder zoom commands that
	 * need a stop; 1 additionally inverts the light on/off value.
	 */
	int _iZoomType;//0-normal zoom 1-inverse zoom

	/**
	 * -1 means not yet read from the camera; updateCustomState uses only the contrast field to
	 * decide whether a read is needed.
	 */
	int m_iBrightness = -1;
	int m_iContrast = -1;

	/**
	 * Start command of the last patrol started; STOP sends this value plus one, for example 28
	 * gives 29 and 26 gives 27, and stays at -1 until a patrol starts.
	 */
	int _iLastPatrolCmd = -1;
	
	/**
	 * Provider that carries category, model and capability flags; the two-argument form uses this
	 * class's CAPABILITIES.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		public CameraProvider(String strCategory, String strModel, int iCapabilities)
		{
			super(strCategory, strModel, iCapabilities);
		}
		public String getComment()
		{
			return "If image is broken up, select prefer quality over speed in More Options.";
		}
	}
	
	/**
	 * Order matters: getExtraButtonLabel maps a button index into this array, and the three
	 * *_OPTIONS entries open submenus through getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.FOCUS_INCR,
		EXTRA_LABEL.PATROL_OPTIONS,
		EXTRA_LABEL.MOTION_OPTIONS,
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.BRIGHTNESS_DECR, EXTRA_LABEL.BRIGHTNESS_INCR,
		EXTRA_LABEL.CONTRAST_DECR, EXTRA_LABEL.CONTRAST_INCR,
		};
	
	/**
	 * Submenu returned for PATROL_OPTIONS; STOP ends whichever of the two patrols was started
	 * last.
	 */
	static final EXTRA_LABEL[] g_extraLabelsPatrol = new EXTRA_LABEL[] {
			EXTRA_LABEL.PAN_HORZ,
			EXTRA_LABEL.PAN_VERT, 
			EXTRA_LABEL.STOP,
	};

	/**
	 * Both suffixes are built once from the URL-encoded credentials; any model not matched below
	 * falls through to zoom type 0.
	 */
	public CameraVstarcamH6837V2FoscamClone(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		strPostfix1 = String.format("user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		strPostfix2 = String.format("loginuse=%1$s&loginpas=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		
		String strMakeModel = provider.getCameraMakeModel();
		
		
		if (CAMERA_WANSCAM_HW0025.equals(strMakeModel) || 
				CAMERA_IPCC_7210W.equals(strMakeModel) ||
				CAMERA_MAGINON_SUPRA_IPC_10AC.equals(strMakeModel)) {
			_iZoomType = 1;
		}
		else if  (CAMERA_ZILINK_DH42S.equals(strMakeModel)) 
			_iZoomType = 2;
		
		
		else if (CAMERA_EASYN_T7588_HD.equals(strMakeModel)) 
			_iZoomType = 3;
		else
			_iZoomType = 0;
		
	}
	
	/**
	 * Lazy resolution; every control method calls this first so _strRealUrlRoot is ready before
	 * URLs are built.
	 */
	void setupRealUrlRootIfNeeded()
	{
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		setupRealUrlRootIfNeeded();
		// Returns null rather than a URL starting with the text "null" when the root could not be
		// resolved.
		return _strRealUrlRoot == null ? null : _strRealUrlRoot + URL_PATH_IMAGE + strPostfix1;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		setupRealUrlRootIfNeeded();
		return _strRealUrlRoot == null ? null : _strRealUrlRoot + URL_PATH_MJPEG + strPostfix1;
	}
	
	/**
	 * On the first call only, loads login.cgi and reads the quoted value after var loginuser=; if
	 * that value exists and differs from the plain username, both credential suffixes become
	 * "value=1". A page without that marker leaves the suffixes unchanged.
	 */
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		if (!_bCheckedEncodedUserPass)
		{
			_bCheckedEncodedUserPass = true;
			setupRealUrlRootIfNeeded();
			String strUrl = _strRealUrlRoot + "/login.cgi";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

			String strValue = StringUtils.getValueBetween(strHtml, "var loginuser=\"", "\"");
			if (strValue != null && !StringUtils.equals(strValue, getUsername()))
			{
				strPostfix1 = "value=1";
				strPostfix2 = "value=1";
			}
		}
		return super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
	}

	public boolean gotoHomePosition()
	{
		setupRealUrlRootIfNeeded();
        // Command 25 sends the camera to its home position; success means any response body was
        // returned.
        String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=25";
        strUrl += "&onestep=0&" + strPostfix2;
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
        return strHtml != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) 
	{
		setupRealUrlRootIfNeeded();
		// Goto uses odd commands from 31 upward in steps of two: preset 1 gives 31, preset 3 gives
		// 35.
		int iCommand = 31+(iPreset-1)*2;
        String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command="+iCommand;
        strUrl += "&onestep=0&" + strPostfix2;
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strHtml != null;
	}

	public boolean setPreset(int iPreset) 
	{
		setupRealUrlRootIfNeeded();
		// Save uses the even command just below the matching goto: preset 1 gives 30, preset 3
		// gives 34.
		int iCommand = 30+(iPreset-1)*2;
        String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command="+iCommand;
        strUrl += "&onestep=0&" + strPostfix2;
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strHtml != null;
	}


	
	/**
	 * Starts movement with even commands 0, 2, 4 or 6; panKeyUp stops it with the odd command one
	 * higher. Other directions send nothing and return false, and a sent request returns true
	 * whatever the response.
	 */
	public boolean panKeyDown(PanDirection pan)
	{
		setupRealUrlRootIfNeeded();
        String strUrl = null;
        switch (pan)
        {
        case Left: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=4"; break;
        case Right: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=6"; break;
        case Up: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=0"; break;
        case Down: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=2"; break;
        }
        if (strUrl == null) return false;
        strUrl += "&onestep=0&" + strPostfix2;
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
	}

	/**
	 * Stop commands pair with panKeyDown: Up 0 to 1, Down 2 to 3, Left 4 to 5, Right 6 to 7.
	 */
	public boolean panKeyUp(PanDirection pan)
	{
		setupRealUrlRootIfNeeded();
        String strUrl = null;
        switch (pan)
        {
        case Left: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=5"; break;
        case Right: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=7"; break;
        case Up: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1"; break;
        case Down: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=3"; break;
        }
        if (strUrl == null) return false;
        strUrl += "&onestep=0&" + strPostfix2;
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
	}

	/**
	 * Type 3 starts continuous zoom with commands 17 and 18; type 2 sends single-step commands 93
	 * and 127; other types set camera_control param 18 for in or 17 for out to value 1. Type 1
	 * inverts the direction first, so IN sends param 17.
	 */
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) 
	{
		setupRealUrlRootIfNeeded();
		String strUrl = null;
		if (_iZoomType == 3) {
	        switch (zoom)
	        {
	        case IN: strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=17&onestep=0", strPostfix2); break;
	        case OUT: strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=18&onestep=0", strPostfix2); break;
	        }
		}
		else if (_iZoomType == 2) {
	        switch (zoom)
	        {
	        case IN: strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=93&onestep=1", strPostfix2); break;
	        case OUT: strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=127&onestep=1", strPostfix2); break;
	        }
		}
		else {
			CameraInterface.ZOOM zoom2 = _iZoomType == 1 ? CameraUtils.invertZoom(zoom) : zoom;
	        switch (zoom2)
	        {
	        case IN: strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=18&value=%2$d", strPostfix2, 1); break;
	        case OUT: strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=17&value=%2$d", strPostfix2, 1); break;
	        }
		}
        if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return strHtml != null;
		}
        return false;
	}

	/**
	 * Ends what zoomKeyDown started: type 3 sends command 15, types 0 and 1 set the same param
	 * back to 0, and type 2 sends nothing and returns false.
	 */
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) 
	{
		setupRealUrlRootIfNeeded();
		String strUrl = null;
		if (_iZoomType == 3) {
			strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=15&onestep=0", strPostfix2);
		}
		else if (_iZoomType == 2) {
			// one-step zoom, nothing to stop
		}
		else {
			CameraInterface.ZOOM zoom2 = _iZoomType == 1 ? CameraUtils.invertZoom(zoom) : zoom;
	        switch (zoom2)
	        {
	        case IN: strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=18&value=%2$d", strPostfix2, 0); break;
	        case OUT: strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=17&value=%2$d", strPostfix2, 0); break;
	        }
		}
        if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return strHtml != null;
		}
        return false;
	}

	/**
	 * iRelay is not used; value alone picks command 94 for on or 95 for off, and success needs a
	 * body that starts with "ok".
	 */
	public boolean setRelay(int iRelay, boolean value) 
	{
		setupRealUrlRootIfNeeded();
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command="+(value ? 94 : 95);
        strUrl += "&onestep=0&" + strPostfix2;
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strHtml != null && strHtml.startsWith("ok");
	}


	/**
	 * Index lookup into g_extraLabels through the shared ExtraButtons helper.
	 */
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex)  
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	
	/**
	 * Maps an *_OPTIONS label string to its submenu; any other label gives null.
	 */
	public EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		EXTRA_LABEL[] output = null;
		if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) output = g_extraLabelsPatrol;
		else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) output = ExtraButtons.g_extraLabelsMotion;
		else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) output = ExtraButtons.g_extraLabelsLight;
		return output;
	}
	
	/**
	 * Reads brightness and contrast once; if a key is missing the value falls back to 8 or 128. A
	 * failed load keeps contrast at -1 and returns false, so the next press tries again. Uses
	 * _strRealUrlRoot without resolving it, so it expects an earlier call to have set it.
	 */
	public boolean updateCustomState()
	{
		if (m_iContrast == -1)
		{
	        String strUrl = _strRealUrlRoot + "/get_camera_params.cgi";
	        strUrl += "?"+strPostfix1;
	        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	        if (strHtml != null)
	        {
	        	m_iBrightness = StringUtils.toint(StringUtils.getValueBetween(strHtml, "vbright=", ";"), 8);
		        m_iContrast = StringUtils.toint(StringUtils.getValueBetween(strHtml, "vcontrast=", ";"), 128);
	        }
	        if (m_iContrast == -1) return false;
		}
		return true;
	}
	
	/**
	 * Returns the text between "key=" and the next ';': in "x;alarm_mail=1;" the key alarm_mail
	 * gives "1". Only a match after the first character counts; otherwise the result is null.
	 */
	public static String getConfigValue(String strConfig, String strKey)
	{
		String output = null;
		
		String strFind = strKey+"=";
		int iStart = strConfig.indexOf(strFind);
		if (iStart > 0)
		{
			iStart += strFind.length();
			int iEnd = strConfig.indexOf(';', iStart);
			output = strConfig.substring(iStart, iEnd);
		}
		return output;
	}

	/**
	 * Builds one request per button and sends it at the end; cases that return early, such as a
	 * brightness step whose state read failed or motion already in the wanted state, skip that
	 * send.
	 */
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) 
	{
		setupRealUrlRootIfNeeded();
		String strUrl = null;
		switch (extra)
		{
		case FOCUS_INCR: strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=19&value=%2$d", strPostfix2, 1);
				break;
		case FOCUS_DECR: strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=20&value=%2$d", strPostfix2, 1);
				break;
		case BRIGHTNESS_DECR: if (!updateCustomState()) return false;
				// Brightness moves in steps of 2 within 0 to 31: 8 becomes 6 here, and 1 becomes
				// 0.
				m_iBrightness = Math.max(0, m_iBrightness-2);
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value="+m_iBrightness;
				strUrl += "&" + strPostfix2;
				break;
		case BRIGHTNESS_INCR: if (!updateCustomState()) return false;
				// 8 becomes 10; 30 is clamped to 31.
				m_iBrightness = Math.min(31, m_iBrightness+2);
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value="+m_iBrightness;
				strUrl += "&" + strPostfix2;
				break;
		case CONTRAST_DECR: if (!updateCustomState()) return false;
				// Contrast moves in steps of 16 within 0 to 248: 128 becomes 112, and 10 becomes
				// 0.
				m_iContrast = Math.max(0, m_iContrast-16);
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value="+m_iContrast;
				strUrl += "&" + strPostfix2;
				break;
		case CONTRAST_INCR: if (!updateCustomState()) return false;
				// 128 becomes 144; 240 is clamped to 248.
				m_iContrast = Math.min(248, m_iContrast+16);
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value="+m_iContrast;
				strUrl += "&" + strPostfix2;
				break;
		case LIGHT_ON:
		case LIGHT_OFF:
		{
			// Param 14 takes 1 for on and 0 for off, inverted for zoom type 1 models.
			boolean bOn = (extra == EXTRA_LABEL.LIGHT_ON);
			if (_iZoomType == 1) {
				bOn = !bOn;
			}
			
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=14&value="+(bOn ? 1 : 0);
			strUrl += "&" + strPostfix2;
		}
			break;
      	case PAN_HORZ:
			// Commands 28 and 26 start a patrol; the command is remembered so STOP can send the
			// matching stop command.
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=28";
			strUrl += "&onestep=0&" + strPostfix2;
	        _iLastPatrolCmd = 28;
			break;
      	case PAN_VERT:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=26";
			strUrl += "&onestep=0&" + strPostfix2;
	        _iLastPatrolCmd = 26;
			break;
      	case STOP:
      		// With no patrol started, no URL is built and the method returns false.
      		if (_iLastPatrolCmd >= 0) {
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command="+(_iLastPatrolCmd+1);
				strUrl += "&onestep=0&" + strPostfix2;
      		}
			break;
       	case MOTION_ON:
		case MOTION_OFF:
		{
			// Reads the full alarm config, returns true without writing when motion_armed already
			// matches, and otherwise rewrites set_alarm.cgi with every other field copied back so
			// only motion arming changes. If the config cannot be loaded, nothing is sent and
			// false is returned.
			int iMotionArmed = extra == EXTRA_LABEL.MOTION_ON ? 1 : 0;
	        //make a copy of the config
	        String strUrlParams = _strRealUrlRoot + String.format("/get_params.cgi?%1$s", strPostfix2);
	        String strHtml = WebCamUtils.loadWebCamTextManual(strUrlParams, getUsername(), getPassword(), 15000);
	        if (strHtml != null)
	        {
	        	int alarm_motion_armed = StringUtils.toint(getConfigValue(strHtml, "alarm_motion_armed"));
	        	if (alarm_motion_armed == iMotionArmed)
	        	{
	        		//nothing to do, we're good.
	        		return true;
	        	}
	        	String alarm_motion_sensitivity = getConfigValue(strHtml, "alarm_motion_sensitivity");
	        	String alarm_mail = getConfigValue(strHtml, "alarm_mail");
	        	String alarm_upload_interval = getConfigValue(strHtml, "alarm_upload_interval");
	        	String alarm_input_armed = getConfigValue(strHtml, "alarm_input_armed");
	        	String alarm_iolinkage = getConfigValue(strHtml, "alarm_iolinkage");
	        	String alarm_ioin_level = getConfigValue(strHtml, "alarm_ioin_level");
	        	String alarm_ioout_level = getConfigValue(strHtml, "alarm_ioout_level");
	        	String alarm_schedule_enable = getConfigValue(strHtml, "alarm_schedule_enable");
	        	// Schedule values are parsed as long and narrowed to int, which keeps the low 32
	        	// bits that %d then prints as a signed int.
	        	int alarm_schedule_sun_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sun_0"));
	        	int alarm_schedule_sun_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sun_1"));
	        	int alarm_schedule_sun_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sun_2"));
	        	int alarm_schedule_mon_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_mon_0"));
	        	int alarm_schedule_mon_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_mon_1"));
	        	int alarm_schedule_mon_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_mon_2"));
	        	int alarm_schedule_tue_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_tue_0"));
	        	int alarm_schedule_tue_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_tue_1"));
	        	int alarm_schedule_tue_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_tue_2"));
	        	int alarm_schedule_wed_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_wed_0"));
	        	int alarm_schedule_wed_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_wed_1"));
	        	int alarm_schedule_wed_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_wed_2"));
	        	int alarm_schedule_thu_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_thu_0"));
	        	int alarm_schedule_thu_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_thu_1"));
	        	int alarm_schedule_thu_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_thu_2"));
	        	int alarm_schedule_fri_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_fri_0"));
	        	int alarm_schedule_fri_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_fri_1"));
	        	int alarm_schedule_fri_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_fri_2"));
	        	int alarm_schedule_sat_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sat_0"));
	        	int alarm_schedule_sat_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sat_1"));
	        	int alarm_schedule_sat_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sat_2"));
	        	
	        	
	        	// Credentials here always come from the encoded username and password, not from
	        	// strPostfix2, so the "value=1" mode does not apply; preset, http and http_url are
	        	// sent empty.
	        	strUrl = _strRealUrlRoot + String.format("/set_alarm.cgi?loginuse=%1$s&loginpas=%2$s&next_url=alarm.htm" + 
	        			"&motion_armed=%3$d&motion_sensitivity=%4$s&preset=&mail=%5$s&http=&http_url=&upload_interval=%6$s" + 
	        			"&ioout_level=%7$s&schedule_enable=%8$s" + 
	        			"&schedule_sun_0=%9$d&schedule_sun_1=%10$d&schedule_sun_2=%11$d" + 
	        			"&schedule_mon_0=%12$d&schedule_mon_1=%13$d&schedule_mon_2=%14$d" + 
	        			"&schedule_tue_0=%15$d&schedule_tue_1=%16$d&schedule_tue_2=%17$d" + 
	        			"&schedule_wed_0=%18$d&schedule_wed_1=%19$d&schedule_wed_2=%20$d" + 
	        			"&schedule_thu_0=%21$d&schedule_thu_1=%22$d&schedule_thu_2=%23$d" + 
	        			"&schedule_fri_0=%24$d&schedule_fri_1=%25$d&schedule_fri_2=%26$d" + 
	        			"&schedule_sat_0=%27$d&schedule_sat_1=%28$d&schedule_sat_2=%29$d" + 
	        			"&input_armed=%30$s&iolinkage=%31$s&ioin_level=%32$s", 
	        			getUsernameUrlEncoded(), getPasswordUrlEncoded(), iMotionArmed, alarm_motion_sensitivity, alarm_mail, alarm_upload_interval,
	        			alarm_ioout_level, alarm_schedule_enable, alarm_schedule_sun_0, alarm_schedule_sun_1, alarm_schedule_sun_2, 
	        			alarm_schedule_mon_0, alarm_schedule_mon_1, alarm_schedule_mon_2, alarm_schedule_tue_0, alarm_schedule_tue_1, alarm_schedule_tue_2,
	        			alarm_schedule_wed_0, alarm_schedule_wed_1, alarm_schedule_wed_2, alarm_schedule_thu_0, alarm_schedule_thu_1, alarm_schedule_thu_2,
	        			alarm_schedule_fri_0, alarm_schedule_fri_1, alarm_schedule_fri_2, alarm_schedule_sat_0, alarm_schedule_sat_1, alarm_schedule_sat_2,
	        			alarm_input_armed, alarm_iolinkage, alarm_ioin_level);
	        }
		}
			break;
  		}
		// Success here only means the camera returned a body.
		boolean output = false;
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			output = strHtml != null;
		}
		return output;
	}
	
	/**
	 * Only the focus buttons have a release action, setting the same param back to 0; every other
	 * button returns false.
	 */
	public boolean extraButtonKeyUp(EXTRA_LABEL extra)
	{
		setupRealUrlRootIfNeeded();
		String strUrl = null;
		switch (extra)
		{
		case FOCUS_INCR: strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=19&value=%2$d", strPostfix2, 0);
				break;
		case FOCUS_DECR: strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=20&value=%2$d", strPostfix2, 0);
				break;
  		}
		boolean output = false;
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			output = strHtml != null;
		}
		return output;
	}

}
