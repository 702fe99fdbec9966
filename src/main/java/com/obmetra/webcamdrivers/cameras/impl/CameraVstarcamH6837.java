/*
 * Controls a network camera through HTTP CGI requests sent with the stored username and password.
 * getBitmap prefers the last frame from the ffmpeg audio stream and otherwise fetches a snapshot,
 * scaled down according to visibility. Pan, preset, relay and extra-button actions each build a
 * decoder_control or camera_control URL and send it with the same helper and timeout. Brightness
 * and contrast steps depend on cached values that updateCustomState reads once from
 * get_params.cgi; each step stores its new value before sending the request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVstarcamH6837 extends CameraInterface.Stub {
	final static String TAG = CameraVstarcamH6837.class.getSimpleName();

	public static final String CAMERA_VSTARCAM_H6837 = "H6837WI";
	public static final String CAMERA_VSTARCAM_F6836W = "Vstarcam F6836W";
	public static final String CAMERA_EASYSE_H3 = "EasySE H3";
	public static final String MICRONET_SP5220 = "Micronet SP5220";

	/**
	 * Both extra makes map to the CAMERA_EASYSE_H3 model name, and a new array is built on each
	 * call.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("SunEyes",
				"SunEyes SP-FJ01W", CAMERA_EASYSE_H3), new CameraProviderInterface.CompatibleMakeModel(
				"Ducki", "Ducki HAO/VAO/HPT/VPT", CAMERA_EASYSE_H3) };
	}

	//http://192.168.2.3/cgi-bin/snapshot.cgi?1
	final static int CAPABILITIES = 4621;
	
	/**
	 * Appended to m_strUrlRoot in getBitmap, and used only when no ffmpeg frame is available.
	 */
	final static String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?1";

	String _strUrlRtsp;

	/**
	 * Registers the category and model with the fixed CAPABILITIES value; getComment supplies the
	 * note shown for this model.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Audio requires RTSP port. Audio can take some time to start.";
		}
	}
	
	public CameraVstarcamH6837(CameraProviderInterface camera, String strUrlRoot, String strUsername, String strPassword) {
		super(camera, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The snapshot request is made only when this returns null, so a running audio stream
		// saves an HTTP round trip per frame.
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		if (bitmap == null) {
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			// The scale-down factor comes from the base class scale state and depends on whether
			// the view is visible.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}		
		return bitmap;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		// Success only means some reply arrived within the 15*1000 timeout; the reply body is not
		// checked.
		String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=15&sit=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return strHtml!=null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean ret = false;
		String strUrl = null;
		// Each direction maps to one decoder_control command with onestep=0. Any other direction
		// leaves strUrl null, so no request is sent and false is returned.
		switch(pan) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=3";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=6";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=1";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=2";
			break;
		}
		if (strUrl!=null) {			
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			ret = strHtml!=null;
		}
		return ret;
	}

	@Override
	public boolean setRelay(int iRelay, boolean state) {
		// The same URL is built for every iRelay value. Only state picks the command, 94 for true
		// and 95 for false, and only a reply starting with "ok" counts as success.
		String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=" + (state ? "94" : "95");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return strHtml != null && strHtml.startsWith("ok");
	}

	/**
	 * Indexed by getExtraButtonLabel. Its last two entries open the sublists returned by
	 * getExtraButtonList.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,	
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS,
		};

	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
		};

	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsAcMode = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.INDOOR_50HZ_MODE,
		ExtraButtons.EXTRA_LABEL.INDOOR_60HZ_MODE,
		ExtraButtons.EXTRA_LABEL.OUTDOOR_MODE,
		};
	
	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] aExtraLabels = null;
		// Matches on each option's label string. Any other label, including null, returns null.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			aExtraLabels = g_extraLabelsPatrol;
		} else if (ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel)) {
			aExtraLabels = g_extraLabelsAcMode;
		}
		return aExtraLabels;
	}
	
	/**
	 * Returns the text between "key=" and the next ';'. For example, with "var vbright=96;" and
	 * key vbright, i is 4, iStart is 12 and iEnd is 14, which gives "96". A match at index 0 is
	 * not accepted. If no ';' follows, iEnd is -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getConfigValue(String strConfig, String strKey) {
		String strValue = null;
		String strFind = strKey + "=";
		int i = strConfig.indexOf(strFind);
		if (i>0) {
			int iStart = i + strFind.length();
			int iEnd = strConfig.indexOf(';', iStart);
			strValue = strConfig.substring(iStart, iEnd);
		}
		return strValue;
	}
	
	//get_params.cgi
	/*	var mdstate=2;
	var Host_IP='192.168.2.3';
	var PPPOEEnabled=0;
	var IPMode=0;
	var TCPPort=80;
	var NATEnabled=2;
	var PlugStatus=0;
	var resolution=640*480*2*1;
	var ROLE=2;
	var UPNPEnabled=0;
	var SubnetMask='255.255.255.0';
	var CAMerror=0;
	var user1=0;
	var user2=0;
	var user3=0;
	var user4=0;
	var Gateway='192.168.2.1';
	var led_flicker=16777216;
	var audio_encode=40;
	var dnsmod=2;
	var WifiArg="SSID:;PW:;APMode:;Crypto:;HideSSIDEnabled:;Channel:;";
	var alarmZoneState=0;
	var vcontrast=96;
	var alarmEMail1='';
	var vflip=0;
	var mtenable=257;
	var mode=0;
	var alarmEMail2='';
	var vbright=96;
	var update_hours=0;
	var mirror=0;
	var vresolution=640*480*2*2;
	var flicker=0;
	var alarm_time=10;
	var DNSMode=0;
	var wifi=0;
	var ptz_center_onstart=1;
	var PlugedStatus=65280;
	var alarmTimeoutState=0;
	*/
	public boolean updateCustomState() {
		// m_iContrast set to -1 marks the values as not yet read. The request is therefore sent
		// only until one reply has been parsed, and a failed request returns false so the next
		// call tries again.
		boolean ret = false;
		if (m_iContrast == -1) {
			String strUrl = m_strUrlRoot + "/get_params.cgi";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			if (strHtml!=null) {
				String strValue = getConfigValue(strHtml, "vbright");
				// 96 is passed as the fallback for a missing or unparsable brightness or contrast
				// value, and 0 for mode.
				m_iBrightness = StringUtils.toint(strValue, 96);
				
				strValue = getConfigValue(strHtml, "vcontrast");
				m_iContrast = StringUtils.toint(strValue, 96);
				
				strValue = getConfigValue(strHtml, "mode");
				m_iMode = StringUtils.toint(strValue, 0);
			}
			if (m_iContrast == -1) {
				return ret;
			}
		}
		ret = true;
		return ret;
	}
	
	/**
	 * -1 means the value has not been read or set yet.
	 */
	int m_iMode = -1;
	int m_iBrightness = -1;
	int m_iContrast = -1;

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean ret = false;
		String strUrl = null;
		switch(extra) {
		case BRIGHTNESS_DECR:
			if (!updateCustomState()) return ret;
			// Brightness moves in steps of 0x10 within 0x10 to 0xf0. For example, 96 becomes 80,
			// and 16 stays at 16.
			m_iBrightness = Math.max(0x10, m_iBrightness - 0x10);
			strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=1&value=" + m_iBrightness;
			break;
		case BRIGHTNESS_INCR:
			if (!updateCustomState()) return ret;
			m_iBrightness = Math.min(0xf0, m_iBrightness + 0x10);
			strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=1&value=" + m_iBrightness;
			break;
		case CONTRAST_DECR:
			if (!updateCustomState()) return ret;
			// Contrast moves in steps of 0x10 within 0 to 0xf0. For example, 240 plus 16 stays at
			// 240.
			m_iContrast = Math.max(0x0, m_iContrast - 0x10);
			strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=2&value=" + m_iContrast;
			break;
		case CONTRAST_INCR:
			if (!updateCustomState()) return ret;
			m_iContrast = Math.min(0xf0, m_iContrast + 0x10);
			strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=2&value=" + m_iContrast;
			break;
		// Patrol and stop commands need no cached state, so updateCustomState is not called.
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=10";
			break;
		case PAN_VERT:
			strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=11";
			break;
		case PATROL:
			strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=12";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=0";
			break;
		case INDOOR_50HZ_MODE:
			// The mode is set directly to 0, 1 or 2 and sent as param=3, without reading the
			// current state first.
			m_iMode = 0;
			strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
			break;
		case INDOOR_60HZ_MODE:
			m_iMode = 1;
			strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
			break;
		case OUTDOOR_MODE:
			m_iMode = 2;
			strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
			break;			
		default:		
			break;
		}


		// Labels that fall through to default leave strUrl null, so false is returned without a
		// request.
		if (strUrl!=null) {			
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			ret = strHtml!=null;
		}
		return ret;
	}
}
