/*
 * Drives a family of H.264 IP cameras through HTTP CGI requests under hi3510 paths: snapshots,
 * pan/tilt/zoom, presets, a relay, and extra buttons for focus, iris, infrared light, patrol
 * scans, motion detection and reboot. The constructor picks one of three PTZ URL styles from the
 * configured make-model string. For style 2 it also fixes the snapshot method and builds a
 * query-string credential postfix. getBitmap resolves the real URL root on its first successful
 * call, following any HTTP 302 redirect, and probes snapshot methods until one returns an image.
 * Every other request is built on that root, so getBitmap has to have run first, and control
 * methods insert the credential postfix into their URLs where it is set.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraTalosIPCameraH264 extends CameraInterface.Stub
{
	/**
	 * Make-model strings. The constructor compares the camera's make-model against some of them to
	 * choose the PTZ style and preset numbering, and getCompatibleMakeModels pairs other products
	 * with them.
	 */
	public static final String CAMERA_EASYN_HS691 		= "EasyN HS-691";	
	public static final String CAMERA_WANSVIEW_NC530 	= "Wansview NC530";
	public static final String	CAMERA_AMOVISION_AMCPT540	= "Amovision AM-CPT540";
	public static final String	CAMERA_IPS_EA1822	= "IPS EA1822";
	public static final String	CAMERA_ICAM_H264	= "ICam+ H264";
	public static final String	CAMERA_TALOS_IPCAM_H264	= "Talos IP Camera H264";
	public static final String	CAMERA_FOSCAM_FI8602	= "Foscam FI8602";
	public static final String	CAMERA_FOSCAM_FI8608	= "Foscam FI8608";
	public static final String	CAMERA_VONNIC_C909IP	= "Vonnic C909IP";
	public static final String	CAMERA_SMARTEYE_NC530	= "SmartEye NC530";
	public static final String	CAMERA_EASYSE_H2 	= "EasySE H2";
	public static final String	CAMERA_EASYN_H3_P1D3 	= "EasyN H3-P1D3";
	public static final String	CAMERA_WANSVIEW_NCM625W 	= "Wansview NCM-625W";
	public static final String	CAMERA_PROCCTV_H5523W 	= "PROCCTV H5523w";
	public static final String	CAMERA_LOFTEK_HDX2640 	= "Loftek HDX 2640";
	public static final String	CAMERA_DERICAM_H501 	= "Dericam H501";
	public static final String	CAMERA_INSTAR_IN_567_SERIES 	= "INSTAR IN-5/6/7 Series";
	public static final String	CAMERA_SUNEYES_V_SERIES 	= "SunEyes V Series";
	public static final String	CAMERA_FOSCAM_FI9820 	= "Foscam FI9820";
	public static final String	CAMERA_TIMHILLONE_UC7008WH = "Timhillone UC7008WH";
	public static final String	CAMERA_TENVIS_IP391W 	= "Tenvis IP391W";
	public static final String	CAMERA_TENVIS_IPROBOT3_H264_ALT 	= "Tenvis IPROBOT3 H.264 (alt)";
	public static final String	CAMERA_FOSCAM_FI8620 	= "Foscam FI8620";
	
	/**
	 * Snapshot paths for snapshot types 0 and 1 in getSnapshot; both are appended to the resolved
	 * root.
	 */
	static final String URL_PATH_IMAGE = "/snap.jpg";
	static final String URL_PATH_IMAGE_SMALL = "/tmpfs/auto.jpg";
	
	/**
	 * Capability flags handed to each CameraProvider through its super constructor.
	 */
	static final int CAPABILITIES = 33567;
	
	/**
	 * Main extra-button set. Array order is the index getExtraButtonLabel resolves, and the three
	 * OPTIONS entries open the submenus returned by getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = 
	{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
		ExtraButtons.EXTRA_LABEL.REBOOT,
	};
	/**
	 * Lists other makes and models this driver also serves, each paired with one of the model
	 * constants above. For example, SunEyes SP-Q701W is paired with CAMERA_IPS_EA1822, which the
	 * constructor treats as PTZ style 2.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{		
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("EasyN", "EasyN H Series", CAMERA_EASYN_HS691),
				new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview NC536/537", CAMERA_WANSVIEW_NC530),
				new CameraProviderInterface.CompatibleMakeModel("ENSIDIO", "ENSIDIO IP202WN", CAMERA_ICAM_H264),
				new CameraProviderInterface.CompatibleMakeModel("Agasio", "Agasio A522W", CAMERA_EASYSE_H2),
				new CameraProviderInterface.CompatibleMakeModel("EasyN", "EasyN H3-186V", CAMERA_EASYN_HS691),
				new CameraProviderInterface.CompatibleMakeModel("PROCCTV", "PROCCTV H002w", CAMERA_ICAM_H264),
				new CameraProviderInterface.CompatibleMakeModel("Aztech", "Aztech WIPC402", CAMERA_ICAM_H264),
				new CameraProviderInterface.CompatibleMakeModel("Wenhua", "Wenhua WH_1M0WHPN", CAMERA_ICAM_H264),
				new CameraProviderInterface.CompatibleMakeModel("ICam", "ICam M620w", CAMERA_ICAM_H264),
				new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview NCM-624W", CAMERA_WANSVIEW_NCM625W),
				new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview NCM-620/630", CAMERA_WANSVIEW_NCM625W),
				new CameraProviderInterface.CompatibleMakeModel("Telco", "Telco NC530W", CAMERA_WANSVIEW_NC530),
				new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview NCM-622W", CAMERA_WANSVIEW_NCM625W),
				new CameraProviderInterface.CompatibleMakeModel("SunEyes", "SunEyes SP-Q701W", CAMERA_IPS_EA1822),
				new CameraProviderInterface.CompatibleMakeModel("Aztech", "Aztech WIPC408", CAMERA_WANSVIEW_NCM625W),
				new CameraProviderInterface.CompatibleMakeModel("Bitron Video", "Bitron Video AV70xx", CAMERA_EASYN_HS691),
				new CameraProviderInterface.CompatibleMakeModel("EasyN", "EasyN H3-187V", CAMERA_EASYN_HS691),
				new CameraProviderInterface.CompatibleMakeModel("FDT", "FDT FD7902", CAMERA_FOSCAM_FI8602),
				new CameraProviderInterface.CompatibleMakeModel("SkyCam", "SkyCam H-Series", CAMERA_EASYN_H3_P1D3),				
				new CameraProviderInterface.CompatibleMakeModel("upCam", "upCam Hurricane HD", CAMERA_INSTAR_IN_567_SERIES),
			};
	}

	
	
	
	/**
	 * Base URL after redirect resolution and default-port replacement. It stays null until
	 * getBitmap resolves it, and getBitmap retries the resolution on each call while it is null.
	 */
	String 	_strRealUrlRoot;
	/**
	 * Snapshot method that last produced a bitmap: -1 until known, otherwise 0, 1 or 2 as handled
	 * in getSnapshot.
	 */
	int		_iSnapType = -1;
	/**
	 * PTZ URL style. 0 uses /web/cgi-bin/hi3510/ptzctrl.cgi with -step=1; 1 uses the same script
	 * with -step=0 plus explicit stop requests; 2 uses per-command scripts under /cgi-bin/hi3510
	 * with a -chn parameter.
	 */
	int		_iPtzType;
	/**
	 * Query fragment carrying the username and Base64 password; set only for style 2 cameras and
	 * null otherwise.
	 */
	String	_strAuthPostfix;
	/**
	 * When true, preset numbers are sent as given rather than minus one, and the extra offset
	 * request is skipped.
	 */
	boolean	_bPreset1Based;
	
		
	/**
	 * Submenu for LIGHT_OPTIONS; each entry maps to a setinfra status in extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = 
	{
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
	};
	/**
	 * Submenu for PATROL_OPTIONS: horizontal scan, vertical scan and stop.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = 
	{
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	/**
	 * Provider registered for a category and model. It reports the fixed capability flags, a user
	 * hint about audio and the channel field, and that the device is not a DVR.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) 
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() 
		{
			return "Audio may take some time to start. Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() 
		{
			return false;
		}		
	}
	
	/**
	 * Chooses PTZ style and preset numbering from the make-model. Unmatched models keep style 0,
	 * zero-based presets and snapshot probing.
	 */
	public CameraTalosIPCameraH264(CameraProviderInterface camera, String strUrlRoot, String strUsername, String strPassword)
	{
		super(camera, strUrlRoot, strUsername, strPassword);
		
		String strMakeModel = camera.getCameraMakeModel();
		_iPtzType = 0;
		if (CAMERA_EASYN_H3_P1D3.equals(strMakeModel) || CAMERA_SUNEYES_V_SERIES.equals(strMakeModel))
		{
			_iPtzType = 1;
		}
		else if (CAMERA_IPS_EA1822.equals(strMakeModel) || CAMERA_TENVIS_IP391W.equals(strMakeModel))
		{	
			_iPtzType = 2;
			// Skips snapshot probing, so these cameras go straight to the param.cgi snap lookup.
			_iSnapType = 2;
			// The password is Base64 encoded but, unlike in setRelay, not URL encoded here.
			_strAuthPostfix = String.format("-checkname=%1$s&-checkpasswd=%2$s", getUsername(), EncodingUtils.base64Encode(getPassword().getBytes()));
		}
		else if (CAMERA_TENVIS_IPROBOT3_H264_ALT.equals(strMakeModel))
		{
			_bPreset1Based = true;
		}
		
		
	}
	/**
	 * Fetches one frame by the given method and records that method in _iSnapType only when a
	 * bitmap comes back, so a failing method never replaces one that worked. Returns null for an
	 * unknown type, a failed download, or a type 2 page without a path attribute.
	 */
	Bitmap getSnapshot(int iType, boolean bIsVisible)
	{
		Bitmap bm=null;
		String strUrl=null;
		
		switch (iType)
		{
		case 0:
			strUrl = _strRealUrlRoot+URL_PATH_IMAGE;
			break;

		case 1:
			// Sets the initial scale-down for this method before getScaleDown reads it below.
			getScaleState().setInitialScaleDown(1, 1);
			strUrl = _strRealUrlRoot+URL_PATH_IMAGE_SMALL;
			break;

		case 2:
			getScaleState().setInitialScaleDown(2, 4);
			String strUrlHtml = _strRealUrlRoot+"/web/cgi-bin/hi3510/param.cgi?cmd=snap";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrlHtml, getUsername(), getPassword(), 15000);
			// Takes the text between path=" and the next quote; for example,
			// path="/tmpfs/snap.jpg" gives /tmpfs/snap.jpg, which is appended to the root. The
			// result is null when the marker is absent, leaving strUrl null.
			String strPath = StringUtils.getValueBetween(strHtml, "path=\"", "\"");
			if (strPath != null)
			{
				// an empty snapshot path means the camera needs a reboot
				if (strPath.length() == 0)
				{
					// Requests a reboot, waits five seconds unless the thread is cancelled, and
					// returns null for this frame.
					extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.REBOOT);
					if (!WebCamUtils.isThreadCancelled())
						ThreadUtils.sleep(5000);
					return null;
				}
				strUrl = _strRealUrlRoot+strPath;
			}
			break;

		default:
			break;
		
		}
		if (strUrl != null)
		{
			// Scale-down depends on whether the view is visible, starting from the initial value
			// set above for types 1 and 2.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			
			if (bm != null)
				_iSnapType = iType;		
		}			
		
		return bm;
	}


	/**
	 * Resolves the root lazily and returns null while it cannot be resolved. While the snapshot
	 * type is unknown, it tries types 0, 1 and 2 in order and stops at the first bitmap, which
	 * getSnapshot then remembers. After that, only the remembered type is used.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bm=null;
		
		if (_strRealUrlRoot == null)
		{
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			if (_strRealUrlRoot != null)
				_strRealUrlRoot = WebCamUtils.replaceDefaultPort(_strRealUrlRoot, -1);
		}
		
		if (_strRealUrlRoot == null)
		{
			bm = null;
		}
		else if (_iSnapType == -1)
		{
			for (int i=0; i<=2 && bm == null; i++)
			{
				bm = getSnapshot(i, bIsVisible);
			}
		}
		else
			bm = getSnapshot(_iSnapType, bIsVisible);		

		return bm;		
	}
	

	/**
	 * Sends preset 0 through the /web path whatever the PTZ style, with the credential postfix
	 * inserted before -act= when present. The reply is ignored and true is returned.
	 */
	@Override
	public boolean gotoHomePosition() 
	{
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=0";
		
		if (_strAuthPostfix != null)
		{
			// Puts the credentials ahead of the first -act= so they become the first query
			// parameters.
			strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix+"&-act=");
		}
		
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);		

		return true;
	}


	/**
	 * Styles 0 and 1 convert the 1-based preset to camera numbers. With zero-based numbering it
	 * first sends (iPreset-1)*2+30 and then iPreset-1, so preset 3 sends 34 and then 2, while the
	 * 1-based variant sends only 3. Style 2 sends the preset unchanged to ptzgotopoint.cgi.
	 * Returns false only for a style outside 0 to 2.
	 */
	@Override
	public boolean gotoPreset(int iPreset) 
	{
		String strUrl;
		boolean bRet = false;
		if (_iPtzType == 0 || _iPtzType == 1)
		{
			if (!_bPreset1Based)
			{
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + String.valueOf((iPreset-1)*2 + 30);
				if (_strAuthPostfix != null)
					strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix+"&-act=");
	
				WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);		
			}
				
	
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + String.valueOf(_bPreset1Based ? iPreset : iPreset-1);
			if (_strAuthPostfix != null)
				strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix+"&-act=");
	
			WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			bRet = true;
		}
		else if (_iPtzType == 2)
		{
		
			// Sent first without credentials, then again with the postfix inserted before -chn=
			// when one is set; without a postfix the same URL is sent twice.
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzgotopoint.cgi?&-chn=0&-point="+iPreset;
			WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			
			if (_strAuthPostfix != null)
				strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix+"&-chn=");
			
			WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			bRet = true;
		}
		
		return bRet;
	}

	/**
	 * Mirrors gotoPreset, using -act=set&-status=1 and ptzsetpoint.cgi with the same numbering.
	 * For example, preset 1 stores 30 and then 0 on zero-based cameras.
	 */
	@Override
	public boolean setPreset(int iPreset) 
	{
		boolean bRet = false;
		String strUrl;
		if (_iPtzType == 0 || _iPtzType == 1)
		{
			if (!_bPreset1Based)
			{
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + String.valueOf((iPreset-1)*2 + 30);
				if (_strAuthPostfix != null)
					strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix+"&-act=");
	
				WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			}
			
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + String.valueOf(_bPreset1Based ? iPreset : iPreset-1);
			if (_strAuthPostfix != null)
				strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix+"&-act=");
	
			WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			bRet = true;
		}
		else if (_iPtzType == 2)
		{
		
			
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzsetpoint.cgi?&-chn=0&-point="+iPreset;
			WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			
			if (_strAuthPostfix != null)
				strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix+"&-chn=");
			
			WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			bRet = true;
		}
		
		return bRet;
	}

	/**
	 * Builds a direction URL for the current style. Style 0 uses -step=1; style 1 uses -step=0,
	 * which panKeyUp ends with an explicit stop; style 2 moves at speed 31. Returns true once a
	 * request is sent and false when no URL matched.
	 */
	@Override
	public boolean panKeyDown(PanDirection value) 
	{
		String strUrl=null;
		boolean bRet = false;
		
		if (_iPtzType == 0)
		{
			switch (value)
			{
			case Left: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=left";break;
			case Right: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=right";break;
			case Up: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=up";break;
			case Down: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=down";break;
			}
		}
		else if (_iPtzType == 1)
		{
			switch (value)
			{
			case Left: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=left";break;
			case Right: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=right";break;
			case Up: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=up";break;
			case Down: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=down";break;
			}
		}
		else if (_iPtzType == 2)
		{
			switch (value)
			{
			case Left: strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzleft.cgi?&-chn=0&-speed=31";break;
			case Right: strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzright.cgi?&-chn=0&-speed=31";break;
			case Up: strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzup.cgi?&-chn=0&-speed=31";break;
			case Down: strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzdown.cgi?&-chn=0&-speed=31";break;
			}
		}
		
		if (strUrl != null)
		{
			if (_strAuthPostfix != null)
			{
				if (_iPtzType == 0 || _iPtzType == 1)
				{
					strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix+"&-step=");
				}
				else if (_iPtzType == 2)
				{
					// Style 2 sends the move once without credentials before the authenticated
					// copy is built and sent below.
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix+"&-chn=");
				}
			}
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = true;
		}
		return bRet;
	}


	/**
	 * Sends a stop for styles 1 and 2 only; style 0 sends nothing. Returns true in every case.
	 */
	@Override
	public boolean panKeyUp(PanDirection value) 
	{
		String strUrl=null;
		
		if (_iPtzType == 1)
		{
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";			
			if (_strAuthPostfix != null)
			{
				strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix+"&-step=");
			}
		}
		else if (_iPtzType == 2)
		{
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzstop.cgi?&-chn=0&-speed=31";

			if (_strAuthPostfix != null)
			{
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix+"&-chn=");
			}
		}
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);		
		}
		
		return true;
	}

	/**
	 * Styles 0 and 1 share the ptzctrl zoomin/zoomout commands with -step=1, while style 2 uses
	 * zoomadd/zoomsub at speed 30. Credential handling matches panKeyDown.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM value) 
	{
		
		String strUrl=null;
		boolean bRet = false;
		if (_iPtzType == 0 || _iPtzType == 1)
		{
			switch (value)
			{
			case IN: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=zoomin";break;
			case OUT: strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=zoomout"; break;
			}
		}
		else if (_iPtzType == 2)
		{
			switch (value)
			{
			case IN: strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?&-chn=0&-act=zoomadd&-speed=30";break;
			case OUT: strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?&-chn=0&-act=zoomsub&-speed=30";break;
			}
		}
		
		if (strUrl != null)
		{
			if (_strAuthPostfix != null)
			{
				if (_iPtzType == 0 || _iPtzType == 1)
				{
					strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix+"&-step=");
				}
				else if (_iPtzType == 2)
				{	
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix+"&-chn=");
					
				}
			}
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Unlike panKeyUp, styles 0 and 1 both send the stop command here. Style 2 sends ptzstop at
	 * speed 30, first without and then with credentials. Returns true regardless.
	 */
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM value) 
	{
		
		String strUrl=null;
		if (_iPtzType == 0 || _iPtzType == 1)
		{
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";			
			if (_strAuthPostfix != null)
			{
				strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix+"&-step=");
			}
		}
		else if (_iPtzType == 2)
		{
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzstop.cgi?&-chn=0&-speed=30"; 
			
			if (_strAuthPostfix != null)
			{
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix+"&-chn=");
				
			}
		}
		
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}
		
		return true;
		
	}

	/**
	 * Tries two relay interfaces and sends both requests every time. The first carries credentials
	 * in the query and counts as success on HTTP 200; the second, on /param.cgi, succeeds when the
	 * reply contains [Succeed]. Returns true if either worked.
	 */
	@Override
	public boolean setRelay(int iRelay, boolean value) 
	{
		// URL encoding follows Base64 because Base64 output can contain +, / and =, which have
		// meaning inside a query string.
		String strEncodedUsername = EncodingUtils.base64Encode(getUsername().getBytes());
		strEncodedUsername = EncodingUtils.urlEncode(strEncodedUsername);
		
		String strEncodedPassword = EncodingUtils.base64Encode(getPassword().getBytes());
		strEncodedPassword = EncodingUtils.urlEncode(strEncodedPassword);
		
		String strUrl = _strRealUrlRoot + String.format("/web/cgi-bin/hi3510/param.cgi?cmd=setioalmdoattr&-checkname=%1$s&-checkpasswd=%2$s&-aoactivemode=%3$d", strEncodedUsername, strEncodedPassword, value ? 1 : 0);
		
		boolean b1 = (200 == WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword()));		
		
		String strUrl2 = _strRealUrlRoot + "/param.cgi?cmd=relayctrl&-act=" + (value?"on":"off");
		String strHtml2 = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
		boolean b2 = StringUtils.contains(strHtml2, "[Succeed]");		
		
		return b1 || b2;		
		
	}

	/**
	 * Looks up the main button at index iButton in g_extraLabels via ExtraButtons.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) 
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}
	
	/**
	 * Returns the submenu for LIGHT_OPTIONS, PATROL_OPTIONS or MOTION_OPTIONS, matched by label
	 * text; any other name gives null.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strButtonName) 
	{
		ExtraButtons.EXTRA_LABEL[] extraLabels = null;
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strButtonName))
		{
			extraLabels = g_extraLabelsLight;
		}
		else if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strButtonName))
		{
			extraLabels = g_extraLabelsPatrol;
		}
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strButtonName))
		{
			extraLabels = ExtraButtons.g_extraLabelsMotion;
		}
		return extraLabels;		
	}


	/**
	 * Builds one URL per button and sends it, returning true whenever a URL was built, regardless
	 * of the reply; buttons without a case return false. Focus and iris use /web ptzctrl commands
	 * for styles 0 and 1 and /cgi-bin commands at speed 64 for style 2. Light, patrol, stop and
	 * motion commands use the /web path for every style.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL value) 
	{
		String strUrl=null;
		String strUrlLightFix = null;
		boolean bRet = false;
		switch (value)
		{
		case FOCUS_DECR:
			if (_iPtzType == 0 || _iPtzType == 1)
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=focusout";
			else if (_iPtzType == 2)
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?&-chn=0&-act=foucessub&-speed=64";
			break;

		case FOCUS_INCR:
			if (_iPtzType == 0 || _iPtzType == 1)
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=focusin";
			else if (_iPtzType == 2)
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?&-chn=0&-act=foucesadd&-speed=64";
			break;

		case IRIS_DECR:
			if (_iPtzType == 0 || _iPtzType == 1)
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=apertureout";
			else if (_iPtzType == 2)
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?&-chn=0&-act=aperturesub&-speed=64";
			break;

		case IRIS_INCR:
			if (_iPtzType == 0 || _iPtzType == 1)
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=aperturein";
			else if (_iPtzType == 2)
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?&-chn=0&-act=apertureadd&-speed=64";
			break;			

		case LIGHT_OFF:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=close";
			break;
			
		case LIGHT_ON:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=open";
			break;
	
		case LIGHT_AUTO:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=auto";
			break;			

		case PAN_HORZ:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-act=hscan";
			break;

		case PAN_VERT:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-act=vscan";
			break;			

		case STOP:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
			break;			

		case MOTION_OFF:
		case MOTION_ON:
			// MOTION_ON sends -enable=1 and MOTION_OFF sends -enable=0 to the same setmdattr
			// command.
			strUrl = _strRealUrlRoot + String.format("/web/cgi-bin/hi3510/param.cgi?cmd=setmdattr&-name=1&-enable=%1$d&-chn=1", (value == ExtraButtons.EXTRA_LABEL.MOTION_ON) ? 1 : 0);
			break;

		case REBOOT:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/reboot.cgi?" + _strAuthPostfix;
			break;			

		default:
			break;
			
		}
		
		if (strUrl != null)
		{
			if (_strAuthPostfix != null && (_iPtzType != 2))
			{
				strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix+"&-act=");
				strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix+"&-step=");
			}
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			bRet = true;
			
			// no answer to the light command: retry with the alternate infrared command
			if (StringUtils.isEmpty(strHtml))
			{
				// Keeps the same status word; for example, setinfra&-status=open becomes
				// setinfrared&-infraredstat=open under /cgi-bin instead of /web/cgi-bin.
				if (strUrl.contains("setinfra&-status="))
				{
					if (strUrl.contains("close"))
					{
						strUrlLightFix = _strRealUrlRoot + "/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=close";
					}
					else if (strUrl.contains("open"))
					{
						strUrlLightFix = _strRealUrlRoot + "/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=open";
					}
					else if (strUrl.contains("auto"))
					{
						strUrlLightFix = _strRealUrlRoot + "/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=auto";
					}						
				}
			}
			
			if (strUrlLightFix != null)
			{
				// The fallback reply is ignored and does not change the result.
				WebCamUtils.loadWebCamTextManual(strUrlLightFix, getUsername(), getPassword(), 15000);
			}
		}
		return bRet;
	}

	/**
	 * Only focus buttons on style 2 need a release action, a ptzstop at speed 64. Every other case
	 * sends nothing and returns false.
	 */
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL value) 
	{
		String strUrl=null;
		boolean bRet = false;
		switch (value)
		{
		case FOCUS_DECR:
		case FOCUS_INCR:
		{
			if (_iPtzType == 2)
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzstop.cgi?&-chn=0&-speed=64";
		}
			break;			

		default:
			break;

		}

		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = true;
		}
		return bRet;
	}	
	
	

}
