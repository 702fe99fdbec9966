/*
 * Drives a family of HTTP cameras that are controlled by CGI GET requests carrying the user name
 * and password as query parameters. getBitmap resolves the real URL root once and stores it in
 * _strRealUrlRoot. In the background it fetches one snapshot per call; in the foreground it keeps
 * an MJPEG stream open across calls. The pan, zoom, preset, relay, light, image-setting and alarm
 * methods all build their URLs from that stored root, so getBitmap has to run first. The
 * constructor reads the model string and chooses the variants: inverted relay, swapped zoom, or
 * serial-port PTZ.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraFoscamFiSeries extends CameraInterface.Stub
{
	public static final String CAMERA_7LINKS_PX3615 = "7Links PX3615";
	public static final String CAMERA_ACROMEDIA_INEX = "Acromedia IN/EX Series";
	public static final String CAMERA_AIRLINKWIFI_FOSCAM = "MyiHome AirLinkWiFi IP Cam";
	public static final String CAMERA_APEXIS_APM_J011 = "Apexis APM-J011";
	public static final String CAMERA_APEXIS_J8015 = "Apexis APM-J8015";
	public static final String CAMERA_APEXIS_J_SERIES = "Apexis J Series";
	public static final String CAMERA_CVLM_133 = "CVLM 133 IP Camera";
	public static final String CAMERA_DERICAM_M801W = "Dericam M801W";
	public static final String CAMERA_DERICAM_M_SERIES = "DERICAM M2/6/8 Series";
	public static final String CAMERA_EASYN_FM1BF = "EasyN F-M1BF";
	public static final String CAMERA_EASYN_FS613 = "EasyN FS-613";
	public static final String CAMERA_EASYSE_FBNI = "EasySE F/B/N/I";
	public static final String CAMERA_ELRO_C704IP = "Elro C704IP";
	public static final String CAMERA_ELRO_C903IP = "Elro C903IP";
	public static final String CAMERA_EMINENT_EM6564 = "Eminent EM6564";
	public static final String CAMERA_EZCAM_PT_V1 = "EZCam Pan/Tilt v1";
	public static final String CAMERA_FOSCAM_FI8904W = "Foscam FI8904W";
	public static final String CAMERA_FOSCAM_FI8905W = "Foscam FI8905W";
	public static final String CAMERA_FOSCAM_FI8908W = "Foscam FI8908W";
	public static final String CAMERA_FOSCAM_FI8910W = "Foscam FI8910W";
	public static final String CAMERA_FOSCAM_FI8918W = "Foscam FI8918W";
	public static final String CAMERA_HEDEN_CAMHED04IP = "Heden CAMHED04IP";
	public static final String CAMERA_HOOTOO_HTIP006N = "HooToo HT-IP006N";
	public static final String CAMERA_HOOTOO_IPCAM = "HooToo IP Camera";
	public static final String CAMERA_ICAM_I908W = "ICam I908W";
	public static final String CAMERA_ICAM_I918W = "iCam+ i918w";
	public static final String CAMERA_INSTAR_IN3010 = "INSTAR IN-3010";
	public static final String CAMERA_INSTAR_IN4010_V2 = "INSTAR IN-4010 (v2)";
	public static final String CAMERA_INSTAR_IN_SERIES = "INSTAR IN-2/3/4 Series";
	public static final String CAMERA_IPCAM1_2 = "IPCAM1, IPCAM2";
	public static final String CAMERA_LOFTEK_CXS_2200 = "Loftek CXS 2200";
	public static final String CAMERA_LOFTEK_CXS_3200 = "Loftek CXS 3200";
	public static final String CAMERA_LOFTEK_SENTINEL_D2_D3 = "Loftek Sentinel D2/D3";
	public static final String CAMERA_MAGINON_SUPRA_IPC1_10_100 = "Maginon Supra IPC-1/10/100";
	public static final String CAMERA_POLAROID_IP300B = "Polaroid IP300B";
	public static final String CAMERA_PROCCTV_CAMVIEW_J002 = "PROCCTV CamView J Series";
	public static final String CAMERA_PROCCTV_PETZVIEW = "PROCCTV Pet'zView";
	public static final String CAMERA_SMARTHOME_75790 = "Smarthome IP Cam 75790";
	public static final String CAMERA_SOLWISE_SEC_C1062 = "Solwise SEC-C1062";
	public static final String CAMERA_STORAGE_OPTIONS_SON_IPC1 = "Storage Options SON-IPC1";
	public static final String CAMERA_SWANN_ADS440 = "Swann ADS440";
	public static final String CAMERA_TENVIS_IP602W = "Tenvis IP602W";
	public static final String CAMERA_TENVIS_JPT3815 = "Tenvis JPT3815";
	public static final String CAMERA_TENVIS_MINI319 = "Tenvis Mini319";
	public static final String CAMERA_TENVIS_PT7131W = "Tenvis PT7131W";
	public static final String CAMERA_VONNIC_C907IP = "Vonnic C907IP";
	public static final String CAMERA_WANSCAM_AJC2WA_C198 = "Wanscam AJC2WA-C198";
	public static final String CAMERA_WANSVIEW_NC541 = "Wansview NC541";
	public static final String CAMERA_X10_AIRSIGHT = "X10 AirSight";
	public static final String CAMERA_ZMODO_CM_I11123BK = "Zmodo CM-I11123BK";

	/**
	 * Log tag, also used when opening the MJPEG connection fails.
	 */
	static final String TAG = CameraFoscamFiSeries.class.getSimpleName();
	/**
	 * Fallback frame boundary for the MJPEG stream; getBitmap hands it to CameraUtils together
	 * with the response headers when deriving endMarker.
	 */
	static final byte END_MARKER[] = (new String("--ipcam")).getBytes();
	static final String URL_PATH_IMAGE = "/snapshot.cgi";
	static final String URL_PATH_MJPEG = "/videostream.cgi";
	/**
	 * Root URL after any HTTP 302 redirect is resolved; it stays null until getBitmap succeeds,
	 * and every command method appends its CGI path to it.
	 */
	String _strRealUrlRoot;
	/**
	 * Stream and connection of the open MJPEG response; lostFocus closes both and sets them back
	 * to null so the next visible getBitmap reconnects.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame boundary for the current MJPEG connection, recomputed from the response headers each
	 * time a connection is opened.
	 */
	byte[] endMarker;
	/**
	 * Three-state flag for the one-time resolution request: null means not yet decided, true means
	 * a request is pending, false means nothing more to do.
	 */
	Boolean m_bSetResolution = null;

	/**
	 * Set for two model constants; setRelay flips the requested state for them before choosing a
	 * command.
	 */
	boolean m_bInvertRelayByDefault;
	/**
	 * Becomes true once the camera reports a contrast above 6, which switches the contrast buttons
	 * from single steps to steps of 0x28.
	 */
	boolean _bContrast0to255;
	
	/**
	 * Cached mode, brightness and contrast; -1 means they have not been read yet, and
	 * updateCustomState reads them only while m_iContrast is still -1.
	 */
	int m_iMode = -1;
	int m_iBrightness = -1;
	int m_iContrast = -1;
	/**
	 * Set for six of the model constants; it swaps zoom in and out, and in panKeyUp it replaces
	 * the generic stop with a per-direction stop command.
	 */
	boolean _bInvertZoom;

	static final int CAPABILITIES = 33551;

	/**
	 * Top-level extra buttons in display order; getExtraButtonLabel indexes into this array, and
	 * the four *_OPTIONS entries open the submenus returned by getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] { 
		EXTRA_LABEL.BRIGHTNESS_DECR, EXTRA_LABEL.BRIGHTNESS_INCR, EXTRA_LABEL.CONTRAST_DECR, EXTRA_LABEL.CONTRAST_INCR, 
		EXTRA_LABEL.PATROL_OPTIONS,
		EXTRA_LABEL.MOTION_OPTIONS,
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.MORE_OPTIONS,
		};
	static final EXTRA_LABEL g_extraLabelsPatrol[] = new ExtraButtons.EXTRA_LABEL[] { 
			EXTRA_LABEL.PAN_HORZ, EXTRA_LABEL.PAN_VERT, EXTRA_LABEL.STOP
			};
	static final EXTRA_LABEL g_extraLabelsMore[] = new ExtraButtons.EXTRA_LABEL[] { 
			EXTRA_LABEL.INDOOR_50HZ_MODE, EXTRA_LABEL.INDOOR_60HZ_MODE, EXTRA_LABEL.OUTDOOR_MODE,
			EXTRA_LABEL.REBOOT};
	static final EXTRA_LABEL g_extraLabelsMotion[] = new ExtraButtons.EXTRA_LABEL[] { 
			EXTRA_LABEL.MOTION_OFF, EXTRA_LABEL.MOTION_ON,
			EXTRA_LABEL.SOUND_DETECT_OFF, EXTRA_LABEL.SOUND_DETECT_ON
			};

	/**
	 * Provider that registers a model name under a category with this driver's fixed CAPABILITIES
	 * value.
	 */
	public static class CameraProvider extends ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, 
					CAPABILITIES);
		}
	}

	/**
	 * Maps further make and model names to one of the constants above, so those cameras are driven
	 * with the same model-specific settings as the listed model.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[]
		{
			new CompatibleMakeModel("Eminent", "Eminent EM6561", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("StarTech", "StarTech IP-330", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("Loftek", "Loftek Sentinel D-1", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("Aztech", "Aztech WIPC302/401", CAMERA_ICAM_I908W), 
			new CompatibleMakeModel("INSTAR", "INSTAR IN3011", CAMERA_INSTAR_IN3010), 
			new CompatibleMakeModel("LOFTEK", "LOFTEK Specter", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("ENSIDIO", "ENSIDIO IP101W", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("Agasio", "Agasio A502W/A602W", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("Wanscam", "Wanscam AJ-C0WA-B116", CAMERA_WANSCAM_AJC2WA_C198), 
			new CompatibleMakeModel("Foscam", "Foscam FI8909W", CAMERA_FOSCAM_FI8908W), 
			new CompatibleMakeModel("Surcouf", "Surcouf SMMH 8904W", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("TPE Cam", "TPE F5888 / H6168", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-09", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("Agasio", "Agasio A622W", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("2Direct", "2Direct WC0030", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("Heden", "Heden CAMHED05IPWN", CAMERA_HEDEN_CAMHED04IP),			
			new CompatibleMakeModel( "Aquila Vizion", "Aquila Vizion AV-IP602",CAMERA_APEXIS_J_SERIES),
			new CompatibleMakeModel( "HooToo", "HooToo HT-IP206", CAMERA_HOOTOO_IPCAM),
			new CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Profcamx", CAMERA_IPCAM1_2),
			new CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Outcamx", CAMERA_IPCAM1_2),
			new CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Movcamx", CAMERA_IPCAM1_2),
			new CompatibleMakeModel("TPE Cam", "TPE Cam FS-613", CAMERA_EASYN_FS613),
			new CompatibleMakeModel("Asgari", "Asgari PT/UIR", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("Bluestork", "Bluestork BS-IP-CAM/W2", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("VIVTRON", "VIVTRON VIP-FJ01W", CAMERA_IPCAM1_2),
			new CompatibleMakeModel("Agasio", "Agasio M105I", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("AirLinkWiFi", "MyiHome AirLinkWiFi IP Cam", CAMERA_IPCAM1_2),
			new CompatibleMakeModel("BiQu", "BiQu F-Series", CAMERA_IPCAM1_2),
			new CompatibleMakeModel("Wansview", "Wansview NCB543", CAMERA_WANSVIEW_NC541),
			new CompatibleMakeModel("Shinntto", "Shinntto NCB541W", CAMERA_WANSVIEW_NC541),
			new CompatibleMakeModel("Foscam", "Foscam FI9818W", CAMERA_FOSCAM_FI8918W), 
			new CompatibleMakeModel("Wenhua", "Wenhua WH_0M3WMPN", CAMERA_IPCAM1_2),
			new CompatibleMakeModel("Tenvis", "Tenvis IPROBOT2", CAMERA_TENVIS_JPT3815),
			new CompatibleMakeModel("SkyCam", "SkyCam 2A", CAMERA_IPCAM1_2),
			new CompatibleMakeModel("NEXXT", "NEXXT XPY-320", CAMERA_IPCAM1_2),
			new CompatibleMakeModel("EasyN", "EasyN 603A-M106", CAMERA_EASYN_FS613),
			new CompatibleMakeModel("NIXZEN", "NIXZEN NX-J Series", CAMERA_APEXIS_J_SERIES),
			new CompatibleMakeModel("DBPOWER", "DBPOWER B Series", CAMERA_ICAM_I908W),
			new CompatibleMakeModel("FamilyCam", "FamilyCam v1-1201", CAMERA_WANSCAM_AJC2WA_C198),
			new CompatibleMakeModel("WatchMeIp", "WatchMeIp Indoor Pro", CAMERA_IPCAM1_2),
			new CompatibleMakeModel("Foscam", "Foscam FI8919W", CAMERA_FOSCAM_FI8918W), 
			new CompatibleMakeModel("Artefects", "Artefects MEFIX/MIFIX/MIMOV", CAMERA_IPCAM1_2), 
			new CompatibleMakeModel("Foscam", "Foscam FI8916W", CAMERA_FOSCAM_FI8918W), 
			new CompatibleMakeModel("SafeHome", "SafeHome 3815W / 601W", CAMERA_TENVIS_JPT3815),
			new CompatibleMakeModel("Ducki", "Ducki ALL-F", CAMERA_EASYN_FS613),
			new CompatibleMakeModel("Rollei", "Rollei SafetyCam-10 HD", CAMERA_MAGINON_SUPRA_IPC1_10_100), 
			new CompatibleMakeModel("Insteon", "Insteon 75790", CAMERA_FOSCAM_FI8918W),
		};
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iExtra)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtra);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String labelExtraKey)
	{
		// Picks a submenu for a group label; any other key, including a key for a plain button,
		// returns null.
		EXTRA_LABEL[] list = null;

		if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(labelExtraKey))
			list = g_extraLabelsPatrol; 
		else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(labelExtraKey))
			list = g_extraLabelsMotion;
		else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(labelExtraKey))
			list = ExtraButtons.g_extraLabelsLight;
		else if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(labelExtraKey))
			list = g_extraLabelsMore;

		return list;
	}
	
	// 1: PTZ via serial commands (comm_write.cgi), 0: PTZ via decoder_control.cgi
	int _iPtzType;
	/**
	 * Query fragment of the form user=...&pwd=... with both values URL-encoded; callers add it
	 * after "?" or "&" depending on whether the URL already has a query.
	 */
	String strAuthPostfix;

	public CameraFoscamFiSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		String strMakeModel = provider.getCameraMakeModel();
		// Model-specific switches are fixed here and never change for the life of the instance.
		m_bInvertRelayByDefault = CAMERA_FOSCAM_FI8918W.equals(strMakeModel) || CAMERA_ZMODO_CM_I11123BK.equals(strMakeModel);
		_bInvertZoom = CAMERA_X10_AIRSIGHT.equals(strMakeModel) || CAMERA_LOFTEK_SENTINEL_D2_D3.equals(strMakeModel) || CAMERA_APEXIS_J_SERIES.equals(strMakeModel) ||
			CAMERA_ELRO_C903IP.equals(strMakeModel) || CAMERA_EASYN_FM1BF.equals(strMakeModel) || CAMERA_HOOTOO_HTIP006N.equals(strMakeModel);
		strAuthPostfix = String.format("user=%1$s&pwd=%2$s", this.getUsernameUrlEncoded(), this.getPasswordUrlEncoded());
		// 1 routes pan, zoom and presets through comm_write.cgi serial frames; only one model
		// constant selects it, and every other model uses decoder_control.cgi.
		_iPtzType = CAMERA_INSTAR_IN4010_V2.equals(strMakeModel) ? 1 : 0;
}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// Background and foreground frames are fetched differently here: a snapshot versus a
		// persistent MJPEG stream.
		return true;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		// The redirect lookup is retried on every call until it yields a root; while it stays
		// null, no frame is returned.
		if (_strRealUrlRoot == null)
		{
			// Resolve the real URL root in case the camera answers with an HTTP 302 redirect
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		
		if (_strRealUrlRoot == null)
			bmp = null;
		else if (!bIsVisible)
		{
			// A background fetch first closes any foreground stream so that no MJPEG connection
			// stays open while the view is hidden.
			lostFocus();
			String strUrl = _strRealUrlRoot + CameraFoscamFiSeries.URL_PATH_IMAGE;
			strUrl += "?" + strAuthPostfix;
			// Scale-down factor comes from the shared scale state, so large frames can be decoded
			// smaller.
			int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, this.getUsername(), this.getPassword(), iScaleDown);
		}
		else
		{
			// A pending resolution request is sent once, and the stream is closed first so that
			// the next block reopens it at the new resolution.
			if (m_bSetResolution != null && m_bSetResolution)
			{
				m_bSetResolution = false;
				lostFocus();
				String strUrl = _strRealUrlRoot + "/camera_control.cgi?param=0&value=32";
				WebCamUtils.loadWebCamTextManual(strUrl, this.getUsernameUrlEncoded(), this.getPasswordUrlEncoded(), 15000);
			}

			// The MJPEG connection is opened lazily and then reused across calls; it is rebuilt
			// only after lostFocus has cleared _s.
			if (_s == null)
			{
				String strUrl = _strRealUrlRoot + URL_PATH_MJPEG;
				String strMakeModel = getProvider().getCameraMakeModel();
				// Two model constants get no rate parameter; every other model asks for rate=11.
				if (!(CAMERA_FOSCAM_FI8918W.equals(strMakeModel) || CAMERA_IPCAM1_2.equals(strMakeModel)))
					strUrl += "?rate=11";
				// Puts auth after "&" when rate was added and after "?" otherwise, e.g.
				// "/videostream.cgi?rate=11&user=...".
				strUrl += (strUrl.contains("?") ? "&" : "?") + strAuthPostfix;
				try
				{
					_s = WebCamUtils.createSocketResponse(strUrl, this.getUsername(), this.getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> responseHeaders = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(responseHeaders, END_MARKER);
				}
				catch (Exception e) 
				{ 
					// On failure _s stays null, so this call returns null and the next visible
					// call tries to connect again.
					Log.d(TAG, "create mjpeg connection failed", e); 
				}
			}

			if (_s != null)
			{
				int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
				// Read errors are swallowed; a null frame is handled just below.
				try {bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);}
				catch (Exception e) {}
				// A failed read or an interrupted thread drops the connection, so the next call
				// starts a fresh stream rather than reading from a broken one.
				if (bmp == null || Thread.currentThread().isInterrupted())
					lostFocus();
			}
			
			// Decided only once, from the first visible call. The request is made only when a
			// frame arrived, it is narrower than 640 pixels and option 32 is set. For example, a
			// 320-pixel frame with that option leads to one request on the next call.
			if (m_bSetResolution == null)
			{
				if (bmp != null && bmp.getWidth() < 640 && this.isOptionSet(32L))
					m_bSetResolution = true;
				else
					m_bSetResolution = false;
			}

		}
		
		return bmp;
	}


	@Override
	public void lostFocus()
	{
		// Safe to call repeatedly; both references are cleared so getBitmap knows to reconnect.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition()
	{
		boolean b = true;
		// decoder_control command 25 moves the camera to its home position. Any non-null response
		// counts as success, whatever its content.
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=25";
		strUrl += "&" + strAuthPostfix;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		if (strHtml == null)
			b = false;
		return b;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		boolean b = true;

		// Serial path: a seven-byte frame is sent through comm_write.cgi, and success requires
		// "ok" in the response text.
		if (_iPtzType == 1)
		{
			// For the INSTAR IN-4010: /comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%0c%1f%ii%cc where ii is the preset and cc the checksum
			StringBuilder buf = new StringBuilder();
			buf.append(_strRealUrlRoot);
			buf.append("/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%0c%1f%");
			// The preset number is cast to a byte before it is written, so only its low eight bits
			// are sent.
			HexUtils.appendHex(buf, (byte)iPreset);
			buf.append("%");
			// Checksum is the byte sum of the fixed fields plus the preset, wrapped to eight bits;
			// preset 3 gives 1 + 12 + 31 + 3 = 47, or 0x2f.
			byte byChecksum = (byte)(0x01 + 0x0c + 0x1f + iPreset);
			HexUtils.appendHex(buf, byChecksum);
			// The whole URL is lowercased after building, which also lowercases the root and any
			// hex letters written by appendHex.
			String strUrl = buf.toString().toLowerCase();
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml == null || !StringUtils.contains(strHtml, "ok"))
				b = false;
		}
		else
		{
			// Recall command is one above the store command used by setPreset: preset 1 gives 31,
			// preset 3 gives 35. No range check is made, so preset 0 gives 29.
			int iCommand = 31 + ((iPreset-1) * 2); 
			String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + iCommand;
			strUrl += "&" + strAuthPostfix;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml == null)
				b = false;
		}
		return b;
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		boolean b = true;

		if (_iPtzType == 1)
		{
			// For the INSTAR IN-4010: /comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%0a%00%ii%cc where ii is the preset and cc the checksum
			StringBuilder buf = new StringBuilder();
			buf.append(_strRealUrlRoot);
			buf.append("/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%0a%00%");
			HexUtils.appendHex(buf, (byte)iPreset);
			buf.append("%");
			// Same wrapping byte sum as gotoPreset, with the store fields; preset 2 gives 1 + 10 +
			// 0 + 2 = 13, or 0x0d.
			byte byChecksum = (byte)(0x01 + 0x0a + 0x00 + iPreset);
			HexUtils.appendHex(buf, byChecksum);
			String strUrl = buf.toString().toLowerCase();
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml == null || !StringUtils.contains(strHtml, "ok"))
				b = false;
		}
		else
		{
			// Preset X is stored with command 30 + ((X-1) * 2)
			int iCommand = 30 + ((iPreset-1) * 2); 
			// For example, preset 2 is stored with command 32 and recalled by gotoPreset with 33.
			String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + iCommand;
			strUrl += "&" + strAuthPostfix;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml == null)
				b = false;
		}
		return b;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		// Stays false if the direction has no case in the switch, so no request is sent for it.
		boolean b = false;

		// The serial path sends fixed frames without the auth postfix and without the
		// downCmdStart/downCmdEnd bracket that the decoder path uses.
		if (_iPtzType == 1)
		{
			String strUrl = null;
			switch (pan)
			{
				case Left: strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%02%0f%00%12"; break;
				case Right: strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%04%0f%00%14"; break;
				case Up: strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%10%00%0f%20"; break;
				case Down: strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%08%00%0f%18"; break;
			}		
			if (strUrl != null) 
			{
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strHtml == null || !StringUtils.contains(strHtml, "ok"))
					b = false;
				else
					b = true;
			}
		}
		else
		{
			String strUrl = null;
			switch (pan)
			{
				case Left: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=4"; break;
				case Right: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=6"; break;
				case Up: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=0"; break;
				case Down: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=2"; break;
			}
			if (strUrl != null)
			{
				// Brackets the request with the base class's down-command hooks; downCmdEnd
				// receives the outcome.
				this.downCmdStart();
				strUrl += "&" + strAuthPostfix;
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				// Any non-null response counts as success, whatever its content.
				if (strHtml == null)
					b = false;
				else
					b = true;
				this.downCmdEnd(b);
			}
		}
		return b;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// Stop handling is chosen by _bInvertZoom alone and ignores _iPtzType, so the serial path
		// also stops through decoder_control.
		if (!_bInvertZoom)
		{
			// Send the stop command, retrying until the camera answers "ok"
			this.upCmdStart(100);

			boolean bResult;

			String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
			strUrl += "&" + strAuthPostfix;
			String strHtml = null;

			// Up to three attempts in total: the loop ends early once the response starts with
			// "ok". After three tries it returns true if the last response was non-null, even if
			// that response lacked "ok".
			int iTryCounter = 3;
			do
			{
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			}
			while (--iTryCounter > 0 && (strHtml == null || !strHtml.startsWith("ok")));

			if (strHtml == null)
				bResult = false;
			else
				bResult = true;
			
			return bResult;
		}
		else
		{
			boolean b = false;

			String strUrl = null;
			switch (pan)
			{
				// Per-direction stop commands, each one above its start command in panKeyDown,
				// e.g. left starts with 4 and stops with 5.
				case Left: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=5"; break;
				case Right: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=7"; break;
				case Up: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1"; break;
				case Down: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=3"; break;
			}
			if (strUrl != null)
			{
				strUrl += "&" + strAuthPostfix;
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strHtml == null)
					b = false;
				else
					b = true;
			}
			return b;
		}
	}
	
	@Override
	public boolean zoomKeyDown(ZOOM dir)
	{
		boolean b = false;

		// The serial zoom frames are fixed and are not swapped by _bInvertZoom; only the decoder
		// path below applies the swap.
		if (_iPtzType == 1)
		{
			String strUrl = null;
			/*
			PTZ speed at 0x0f
			TELE direction 0x20 
			WIDE direction 0x40 
			 */
			switch (dir)
			{
				case IN: strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%20%00%0f%30"; break;
				case OUT: strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%40%00%0f%50"; break;
			}		
			if (strUrl != null) 
			{
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strHtml == null || !StringUtils.contains(strHtml, "ok"))
					b = false;
				else
					b = true;
			}
		}		
		else
		{
			// Swaps the direction for the six models flagged in the constructor, so zoom in sends
			// command 18 instead of 16.
			if (_bInvertZoom)
			{
				if (dir == ZOOM.IN)
					dir = ZOOM.OUT;
				else
					dir = ZOOM.IN;
			}
			
			String strUrl = null;
			switch (dir)
			{
				// 16 and 18 start zooming; zoomKeyUp sends 17 and 19 to stop, again after the same
				// swap.
				case IN: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=16"; break;
				case OUT: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=18"; break;
			}
			
			if (strUrl != null)
			{
				this.downCmdStart();
				strUrl += "&" + strAuthPostfix;
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strHtml == null)
					b = false;
				else
					b = true;
				this.downCmdEnd(b);
			}
		}
		return b;
	}

	@Override
	public boolean zoomKeyUp(ZOOM dir)
	{
		boolean b = false;

		// No stop frame is sent on the serial path, and the call reports success.
		if (_iPtzType == 1)
		{
			// Nothing to do here.
			b = true;
		}
		else
		{
			// Must apply the same swap as zoomKeyDown, so that the stop matches the zoom command
			// that was started.
			if (_bInvertZoom)
			{
				if (dir == ZOOM.IN)
					dir = ZOOM.OUT;
				else
					dir = ZOOM.IN;
			}

			String strUrl = null;
			switch (dir)
			{
				case IN: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=17"; break;
				case OUT: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=19"; break;
			}

			if (strUrl != null)
			{
				// upCmdStart(200) runs only when a stop command was chosen, before it is sent.
				this.upCmdStart(200);
				strUrl += "&" + strAuthPostfix;
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strHtml == null)
					b = false;
				else
					b = true;
			}
		}
		return b;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn)
	{
		// iRelay is not used; the command always targets the single relay by its on and off codes.
		if (m_bInvertRelayByDefault)
			bOn = bOn ? false : true;
		
		// Command 94 for on and 95 for off; after the inversion, a true request on an inverted
		// model sends 95.
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + (bOn ? "94" : "95");
		strUrl += "&" + strAuthPostfix;
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success requires a response starting with "ok"; a null response or any other text gives
		// false.
		return (strResult != null && strResult.startsWith("ok"));
	}

	/**
	 * Returns the text between "key=" and the next ';'. For example, key "var contrast" in "...var
	 * contrast=3;..." gives "3".
	 */
	public static String getConfigValue(String strCfg, String strKey)
	{
		String strResult = null;

		String strPrefix = strKey + "=";
		int iStart = strCfg.indexOf(strPrefix);
		// A key that is not found leaves the result null; StringUtils.toint callers then fall back
		// to their defaults.
		if (iStart > 0)
		{
			iStart += strPrefix.length();
			int iEnd = strCfg.indexOf(';', iStart);
			strResult = strCfg.substring(iStart, iEnd);
		}

		return strResult;
	}

	/**
	 * Reads brightness, mode and contrast from the camera only on the first successful call; later
	 * calls return the cached state. Returns whether the state is known.
	 */
	public boolean updateCustomState()
	{
		if (m_iContrast == -1)
		{
			String strUrl = _strRealUrlRoot + "/get_camera_params.cgi";
			strUrl += "?" + strAuthPostfix;
			String strCfg = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// A null response leaves m_iContrast at -1, so the caller's button press fails and the
			// next press tries again.
			if (strCfg != null)
			{
				// Response holds lines like "var brightness=96;", "var contrast=3;", "var mode=0;"
				m_iBrightness = StringUtils.toint(getConfigValue(strCfg, "var brightness"), 0x60);
				// Defaults apply when a key is missing or does not parse: brightness 0x60 (96),
				// contrast 3, mode 0.
				m_iContrast = StringUtils.toint(getConfigValue(strCfg, "var contrast"), 3);
				// Contrast above 6 cannot be on the 0..6 scale, so the camera is treated as using
				// the wider scale from then on.
				if (m_iContrast > 6)
					_bContrast0to255 = true;
				m_iMode = StringUtils.toint(getConfigValue(strCfg, "var mode"), 0);
			}
		}
		return m_iContrast != -1;
	}

	/**
	 * Sets motion detection (iMd) or sound detection (iSd); -1 in one argument means leave that
	 * setting alone. The camera's full alarm configuration is read first and written back with
	 * only the requested value changed.
	 */
	public boolean setCameraMd(int iMd, int iSd)
	{
		String strUrl = null;
		// The credentials go in the query string here, and are passed again to the loader.
		String strUrlParams = this._strRealUrlRoot + String.format("/get_params.cgi?user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String strCfg = WebCamUtils.loadWebCamTextManual(strUrlParams, getUsername(), getPassword(), 15000);
		if (strCfg != null)
		{
			// A response with a space before "=" takes a different route, handled by another
			// driver's helper. That route handles only motion, so a sound-only request (iMd < 0)
			// returns false.
			if (strCfg.contains("alarm_motion_armed ="))
				return iMd >= 0 ? CameraTenvisJpt3815w2013.turnMotionDetectionOnOff(_strRealUrlRoot, getUsername(), getPassword(), iMd > 0) : false;
			else
			{
				// Current armed states; sound detect falls back to -1 when the camera does not
				// report it.
				int alarm_motion_armed = StringUtils.toint(getConfigValue(strCfg, "alarm_motion_armed"));
				int alarm_sounddetect_armed = StringUtils.toint(getConfigValue(strCfg, "sounddetect_armed"), -1);
				
				// Motion request: an unchanged value returns true without sending anything;
				// otherwise sound detect is kept at its current value. E.g. armed 0 and iMd 1
				// writes motion 1 and the old sound value.
				if (iMd >= 0)
				{
					if (alarm_motion_armed == iMd)
						return true;
					else
						iSd = alarm_sounddetect_armed;
				}
				else if (iSd < 0)
					return false;
				else if (alarm_sounddetect_armed < 0)
					return false;
				else if (alarm_sounddetect_armed == iSd)
					return true;
				else
					iMd = alarm_motion_armed;
					
				// Every other alarm field is copied from the current configuration so the set
				// request does not reset it. Missing string values are passed to format, which
				// writes them as "null".
				String alarm_motion_sensitivity = getConfigValue(strCfg, "alarm_motion_sensitivity");
				String alarm_mail = getConfigValue(strCfg, "alarm_mail");
				String alarm_upload_interval = getConfigValue(strCfg, "alarm_upload_interval");
				String alarm_input_armed = getConfigValue(strCfg, "alarm_input_armed");
				String alarm_iolinkage = getConfigValue(strCfg, "alarm_iolinkage");
				String alarm_ioin_level = getConfigValue(strCfg, "alarm_ioin_level");
				String alarm_ioout_level = getConfigValue(strCfg, "alarm_ioout_level");
				String alarm_schedule_enable = getConfigValue(strCfg, "alarm_schedule_enable");
				// Schedule values are parsed as long and then narrowed to int before being
				// formatted with %d.
				int alarm_schedule_sun_0 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_sun_0"));
				int alarm_schedule_sun_1 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_sun_1"));
				int alarm_schedule_sun_2 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_sun_2"));
				int alarm_schedule_mon_0 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_mon_0"));
				int alarm_schedule_mon_1 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_mon_1"));
				int alarm_schedule_mon_2 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_mon_2"));
				int alarm_schedule_tue_0 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_tue_0"));
				int alarm_schedule_tue_1 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_tue_1"));
				int alarm_schedule_tue_2 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_tue_2"));
				int alarm_schedule_wed_0 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_wed_0"));
				int alarm_schedule_wed_1 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_wed_1"));
				int alarm_schedule_wed_2 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_wed_2"));
				int alarm_schedule_thu_0 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_thu_0"));
				int alarm_schedule_thu_1 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_thu_1"));
				int alarm_schedule_thu_2 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_thu_2"));
				int alarm_schedule_fri_0 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_fri_0"));
				int alarm_schedule_fri_1 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_fri_1"));
				int alarm_schedule_fri_2 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_fri_2"));
				int alarm_schedule_sat_0 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_sat_0"));
				int alarm_schedule_sat_1 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_sat_1"));
				int alarm_schedule_sat_2 = (int)StringUtils.tolong(getConfigValue(strCfg, "alarm_schedule_sat_2"));
				String alarm_sounddetect_sensitivity = getConfigValue(strCfg, "alarm_sounddetect_sensitivity");

				// The full set_alarm.cgi request is rebuilt with positional format arguments; the
				// indices 1 to 34 must stay in line with the argument list below.
				strUrl = this._strRealUrlRoot + String.format("/set_alarm.cgi?user=%1$s&pwd=%2$s" +
						"&next_url=alarm.htm" +
						"&motion_armed=%3$d" +
						"&motion_sensitivity=%4$s" +
						"&preset=" +
						"&mail=%5$s" +
						"&http=" +
						"&http_url=" +
						"&upload_interval=%6$s" +
						"&ioout_level=%7$s" +
						"&schedule_enable=%8$s" +
						"&schedule_sun_0=%9$d" +
						"&schedule_sun_1=%10$d" +
						"&schedule_sun_2=%11$d" +
						"&schedule_mon_0=%12$d" +
						"&schedule_mon_1=%13$d" +
						"&schedule_mon_2=%14$d" +
						"&schedule_tue_0=%15$d" +
						"&schedule_tue_1=%16$d" +
						"&schedule_tue_2=%17$d" +
						"&schedule_wed_0=%18$d" +
						"&schedule_wed_1=%19$d" +
						"&schedule_wed_2=%20$d" +
						"&schedule_thu_0=%21$d" +
						"&schedule_thu_1=%22$d" +
						"&schedule_thu_2=%23$d" +
						"&schedule_fri_0=%24$d" +
						"&schedule_fri_1=%25$d" +
						"&schedule_fri_2=%26$d" +
						"&schedule_sat_0=%27$d" +
						"&schedule_sat_1=%28$d" +
						"&schedule_sat_2=%29$d" +
						"&input_armed=%30$s" +
						"&iolinkage=%31$s" +
						"&ioin_level=%32$s" +
						"&sounddetect_armed=%33$d" +
						"&sounddetect_sensitivity=%34$s" +
						"", getUsernameUrlEncoded(), getPasswordUrlEncoded(), 
						iMd, 
						alarm_motion_sensitivity, 
						alarm_mail, 
						alarm_upload_interval, 
						alarm_ioout_level, 
						alarm_schedule_enable, 
						alarm_schedule_sun_0, alarm_schedule_sun_1, alarm_schedule_sun_2, alarm_schedule_mon_0, alarm_schedule_mon_1, 
						alarm_schedule_mon_2, alarm_schedule_tue_0, alarm_schedule_tue_1, alarm_schedule_tue_2, alarm_schedule_wed_0, 
						alarm_schedule_wed_1, alarm_schedule_wed_2, alarm_schedule_thu_0, alarm_schedule_thu_1, alarm_schedule_thu_2, 
						alarm_schedule_fri_0, alarm_schedule_fri_1, alarm_schedule_fri_2, alarm_schedule_sat_0, alarm_schedule_sat_1, 
						alarm_schedule_sat_2, 
						alarm_input_armed, 
						alarm_iolinkage, 
						alarm_ioin_level, 
						iSd, 
						alarm_sounddetect_sensitivity
						);
			}
			
		}

		boolean b = false;

		if (strUrl != null)
		{
			// This URL already carries user=, so no second auth postfix is added.
			if (!strUrl.contains("user="))
				strUrl += "&" + strAuthPostfix;
			// The response is not checked; reaching this point counts as success.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			b = true;
		}
		
		return b;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra)
	{
		// Cases that finish their work through another method return directly. All others set
		// strUrl, and optionally strUrl2, and fall through to the shared request code at the end.
		boolean b = false;
		String strUrl = null;
		boolean bIgnoreResult = false;
		String strUrl2 = null;
		
		switch (extra)
		{
			// Cycles the cached mode 0, 1, 2, 0, starting from the value read by
			// updateCustomState.
			case AC_MODE:
				if (!updateCustomState())
					return false;
				else
				{
					m_iMode = (m_iMode + 1) % 3;
					strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
				}
				break;
			case OUTDOOR_MODE:
			{
				// The fixed-mode cases set m_iMode without reading camera state. If state was
				// never read, a later AC_MODE press reads it and overwrites this value.
				m_iMode = 2;
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
			}
			break;
			
			case BRIGHTNESS_DECR:
				if (!updateCustomState())
					return false;
				else
				{
					// Steps of 0x10 (16), kept within 0x10..0xf0; 96 becomes 80 here, and 112 in
					// the increment case.
					m_iBrightness = Math.max(0x10, m_iBrightness - 0x10);
					strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" + m_iBrightness;
				} 
				break;
			case BRIGHTNESS_INCR:
				if (!updateCustomState())
					return false;
				else
				{
					m_iBrightness = Math.min(0xf0, m_iBrightness + 0x10);
					strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" + m_iBrightness;
				} 
				break;
			case CONTRAST_DECR:
				if (!updateCustomState())
					return false;
				else
				{
					// Wide-scale steps are 0x28 (40), kept within 0x28..0xf0; the small scale
					// steps by 1 within 0..6. E.g. 128 becomes 88 here, and 168 in the increment
					// case.
					if (_bContrast0to255)
						m_iContrast = Math.max(0x28, m_iContrast - 0x28);
					else
						m_iContrast = Math.max(0, m_iContrast - 1);
					strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" + m_iContrast;
				} 
				break;
			case CONTRAST_INCR:
				if (!updateCustomState())
					return false;
				else
				{
					if (_bContrast0to255)
						m_iContrast = Math.min(0xf0, m_iContrast + 0x28);
					else
						m_iContrast = Math.min(6, m_iContrast + 1);
					strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" + m_iContrast;
				} 
				break;

			case LIGHT_ON: 
			case LIGHT_OFF:
			{
				String strMakeModel = getProvider().getCameraMakeModel();
				// Two model constants switch a mode through set_misc (2 on, 1 off) and queue a
				// second request through set_head (1 on, 0 off).
				if (CAMERA_DERICAM_M801W.equals(strMakeModel) || CAMERA_MAGINON_SUPRA_IPC1_10_100.equals(strMakeModel))
				{
					strUrl = _strRealUrlRoot + String.format("/set_misc.cgi?led_mode=%1$d", (extra == EXTRA_LABEL.LIGHT_ON) ? 2 : 1);
					strUrl += "&" + strAuthPostfix;
					
					// IR control
					strUrl2 = _strRealUrlRoot + String.format("/set_head.cgi?led=%1$d", (extra == EXTRA_LABEL.LIGHT_ON) ? 1 : 0);
					strUrl2 += "&" + strAuthPostfix;
				}
				else if (CAMERA_INSTAR_IN3010.equals(getProvider().getCameraMakeModel()))
				{
					// Another model writes a fixed eight-character value to set_extra_io; the off
					// and on values differ in one position.
					strUrl = _strRealUrlRoot + "/set_extra_io.cgi?next_url=lamp.htm&value=" + ((extra == EXTRA_LABEL.LIGHT_OFF) ? "11111111" : "11110111");
					strUrl += "&" + strAuthPostfix;
				}
				else
				{
					// Builds the relay state in steps: off maps to true, the inverted models flip
					// it, option 8 flips it again, and setRelay flips it once more for inverted
					// models. With option 8 clear, LIGHT_ON sends command 95 on every model.
					boolean bRelayValue;
					if (!m_bInvertRelayByDefault)
						bRelayValue = extra == EXTRA_LABEL.LIGHT_OFF;
					else
						bRelayValue = extra == EXTRA_LABEL.LIGHT_ON;
					
					if (this.isOptionSet(8L))
						bRelayValue = bRelayValue ? false : true;

					b = this.setRelay(0, bRelayValue);
					return b;
				}			
			}
			break;
			
			case PAN_HORZ:
			{
				String strMakeModel = getProvider().getCameraMakeModel();
				// Horizontal patrol uses command 28, except 20 for one model constant; vertical
				// patrol uses 26, and STOP sends the same command 1 as panKeyUp.
				int iCommand = 28;
				if (CAMERA_EASYN_FM1BF.equals(strMakeModel))
					iCommand = 20;
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + iCommand;
			}
			break;
			case PAN_VERT:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=26";
				break;
			case STOP:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
				break;

			case MOTION_ON:
			case MOTION_OFF:
			{
				// Delegates with sound detection left alone (-1); setCameraMd does its own
				// request.
				int iMotionArmed = extra == EXTRA_LABEL.MOTION_ON ? 1 : 0;
				b = this.setCameraMd(iMotionArmed, -1);
				return b;
			}
			
			case INDOOR_50HZ_MODE:
				m_iMode = 0;
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
				break;

			case INDOOR_60HZ_MODE:
				m_iMode = 1;
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
				break;

			case REBOOT:
				// Credentials are already embedded, so the shared code below adds no auth postfix.
				strUrl = _strRealUrlRoot + String.format("/reboot.cgi?user=%1$s&pwd=%2$s&next_url=", this.getUsernameUrlEncoded(), this.getPasswordUrlEncoded());
				// The camera may not answer a reboot normally, so success is reported whatever the
				// response.
				bIgnoreResult = true;
				break;
			case SOUND_DETECT_OFF:
			case SOUND_DETECT_ON:
			{
				int iSoundDetect = extra == EXTRA_LABEL.SOUND_DETECT_ON ? 1 : 0;
				// Delegates with motion detection left alone (-1).
				b = this.setCameraMd(-1, iSoundDetect);
				return b;
			}		
		}

		// Shared request for the cases above; success means any non-null response, or always for
		// the reboot.
		if (strUrl != null)
		{
			if (!strUrl.contains("user="))
				strUrl += "&" + strAuthPostfix;
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (bIgnoreResult)
				b = true;
			else if (strResult != null)
				b = true;
			else
				b = false;
		}

		// The second request's response is ignored, and sending it marks the press as successful
		// even if the first request failed.
		if (strUrl2 != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
			if (!b) 
				b = true;	
		}

		return b;
	}

}
