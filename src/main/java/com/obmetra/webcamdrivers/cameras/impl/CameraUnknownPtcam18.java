/*
 * Drives a family of network cameras. Snapshots and an MJPEG stream come from fixed paths under
 * the root URL. Pan, zoom, focus, iris, light, patrol and relay commands are HTTP requests to CGI
 * scripts on the camera. Each control method builds one command URL from m_strUrlRoot and sends it
 * through WebCamUtils.loadWebCamTextManual with the stored username, password and a 15000 ms
 * timeout. Most methods count a non-null reply as success. Extra buttons have two levels:
 * PATROL_OPTIONS and LIGHT_OPTIONS in the top row open sub-lists from getExtraButtonList, and each
 * chosen label goes to extraButtonKeyDown.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraUnknownPtcam18 extends CameraStubMjpeg {
	public static final String CAMERA_PTCAM18="PTCam-18";
	public static final String CAMERA_LEVELONE_WCS6020="LevelOne WCS-6020/6050";
	public static final String AFREEY_ANC_SERIES="Afreey ANC Series";
	public static final String HIQVIEW_AFREEY="hiQview HIQ-A series";
	public static final String CAMERA_TCLINK_ANC808_818="TCLINK ANC-808/818";
	public static final String CAMERA_TCLINK_ADC3008_3018="TCLINK ADC-3008/3018";
	public static final String CAMERA_OVISLINK_OC700="OvisLink OC-700";
	public static final String EDIMAX_MD111E="Edimax MD-111E";
	/**
	 * Returns two entries, each pairing a make and a listing name with one of the model-name
	 * constants above.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { return new CameraProviderInterface.CompatibleMakeModel[] {new CameraProviderInterface.CompatibleMakeModel("GTC", "GTC x82", CAMERA_PTCAM18), new CameraProviderInterface.CompatibleMakeModel("LevelOne", "LevelOne FCS-1041/4101", CAMERA_LEVELONE_WCS6020) };  }
    
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		/**
		 * Every provider made here carries the same CAPABILITIES value, whatever category and
		 * model it is given.
		 */
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES); }
	}
	static final int CAPABILITIES=783;
	static final String URL_PATH_IMAGE="/imagep/picture.jpg";
	static final String URL_PATH_MJPEG="/video4.mjpg";
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The size and visibility arguments are not read, so a root of R always yields
		// R/imagep/picture.jpg.
		String strUrl=m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}
	
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl=m_strUrlRoot +URL_PATH_MJPEG;
		return strUrl;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl=m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=3";
		// A null reply means the request failed, so any non-null text counts as success.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// iPreset is appended with no range check, so preset 2 sends recall=2.
		String strUrl=m_strUrlRoot + "/cgi-bin/camctrl.cgi?recall="+iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl=null;
		// Only the four listed directions set a URL. Any other PanDirection leaves strUrl null and
		// returns false without sending a request.
		switch (pan) {
		case Left:
			strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?move=2";
			break;
		case Right:
			strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?move=4";
			break;
		case Up:
			strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?move=1";
			break;
		case Down:
			strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?move=5";
			break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return strHtml != null;
		}
		
		return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl=null;
		switch (dir) {
		case IN:
			// Zoom goes to ccdctrl.cgi rather than camctrl.cgi, which carries pan, home and
			// presets.
			strUrl=m_strUrlRoot+"/cgi-bin/ccdctrl.cgi?move=1";
			break;
		case OUT:
			strUrl=m_strUrlRoot+"/cgi-bin/ccdctrl.cgi?move=2";
			break;
		}
		if (strUrl != null) {
			// The reply is not checked here, so once a URL is built this returns true even if the
			// request fails, unlike the pan and preset methods.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}
		
		return false;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// value true sends Digital=14 and false sends Digital=15.
		String strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?Digital="+(value?"14" : "15");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	/**
	 * The array order sets each button's index, so reordering it moves the buttons.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_IRIS, ExtraButtons.EXTRA_LABEL.IRIS_INCR, ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS };
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = {ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP };
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsLight[] = {ExtraButtons.EXTRA_LABEL.LIGHT_AUTO, ExtraButtons.EXTRA_LABEL.LIGHT_ON, ExtraButtons.EXTRA_LABEL.LIGHT_OFF };
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Any label other than the two option groups, including null, returns null.
		ExtraButtons.EXTRA_LABEL output[]=null;
		
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			output=g_extraLabelsPatrol;
		}
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			output=g_extraLabelsLight;
		}
		
		return output;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl=null;
		// Labels with no case, such as the two option groups, leave strUrl null and return false.
		switch (extra) {
		case AUTO_FOCUS:
			strUrl=m_strUrlRoot+"/cgi-bin/ccdctrl.cgi?move=7";
			break;
		case AUTO_IRIS:
			strUrl=m_strUrlRoot+"/cgi-bin/ccdctrl.cgi?move=8";
			break;
		case FOCUS_DECR:
			strUrl=m_strUrlRoot+"/cgi-bin/ccdctrl.cgi?move=3";
			break;
		case FOCUS_INCR:
			strUrl=m_strUrlRoot+"/cgi-bin/ccdctrl.cgi?move=4";
			break;
		case IRIS_DECR:
			strUrl=m_strUrlRoot+"/cgi-bin/ccdctrl.cgi?move=6";
			break;
		case IRIS_INCR:
			strUrl=m_strUrlRoot+"/cgi-bin/ccdctrl.cgi?move=5";
			break;
			
		case LIGHT_OFF:
			// On and off force manual infrared mode and set the LED and dark modes together. Auto
			// only switches infrared mode back to automatic.
			strUrl=m_strUrlRoot+"/cgi-bin/setaudvid.cgi?ir-mode=manual&led-mode=off&dark-mode=off";
			break;
		case LIGHT_ON:
			strUrl=m_strUrlRoot+"/cgi-bin/setaudvid.cgi?ir-mode=manual&led-mode=on&dark-mode=on";
			break;
		case LIGHT_AUTO:
			strUrl=m_strUrlRoot+"/cgi-bin/setaudvid.cgi?ir-mode=auto";
			break;
		
		
		case PAN_HORZ:
			// Patrol commands use the auto parameter: 6 for horizontal pan, 8 for patrol and 7 to
			// stop.
			strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?auto=6";
			break;
		case PATROL:
			strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?auto=8";
			break;
		case STOP:
			strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?auto=7";
			break;
		}
		
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * All four arguments go to CameraStubMjpeg, which holds the URL root and credentials used
	 * above.
	 */
	public CameraUnknownPtcam18(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) { super(provider, strUrlRoot, strUsername, strPassword); }
	
}
