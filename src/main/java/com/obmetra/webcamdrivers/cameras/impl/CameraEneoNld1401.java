/*
 * Drives a network PTZ camera over HTTP. Snapshot and MJPEG stream URLs, preset recall and save,
 * pan, zoom, focus, iris, tour and relay commands are all built by appending a fixed path and
 * query to m_strUrlRoot. Every command goes through WebCamUtils.loadWebCamTextManual with the
 * stored username and password and a 15000 timeout. Success means only that a non-null text body
 * came back. Press and release are separate calls: key-down handlers start motion and key-up
 * handlers send the matching stop query, with pan and zoom also calling the base class's
 * downCmdStart/downCmdEnd and upCmdStart hooks.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import java.util.Locale;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraEneoNld1401 extends CameraStubMjpeg {
	static final String TAG = CameraEneoNld1401.class.getSimpleName();
	public static final String CAMERA_ENEO_N_SERIES = "eneo NLD/NXC/NXD camera";
	public static final String CAMERA_VISTA_VK2_1080 = "Vista VK2-1080BIR37e";
	public static final String CAMERA_SPECO_TECH_VIP2PTZ12X = "Speco Tech VIP2PTZ12X";	
	/**
	 * Lists one make and model pair, which maps to the CAMERA_ENEO_N_SERIES name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel( "Norbain", "Norbain VK2-1080BIR37e", CAMERA_ENEO_N_SERIES ), };		}	
	
	static final String URL_PATH_MJPEG = "/api/mjpegvideo.cgi?InputNumber=1&StreamNumber=3";
	static final String URL_PATH_IMAGE = "/snapshot/1/snapshot.jpg";
	/**
	 * Passed unchanged to the provider stub by CameraProvider.
	 */
	static final int CAPABILITIES = 33549;

	/**
	 * Array position is the button index that getExtraButtonLabel uses, so index 0 is FOCUS_DECR
	 * and index 4 is PATROL; reordering changes which command each button sends.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR, ExtraButtons.EXTRA_LABEL.PATROL };
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}	
	
	public CameraEneoNld1401(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);		
	}
	
	/**
	 * Screen size and visibility are ignored, so every call returns the same snapshot path.
	 */
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;		
		return strUrl;
	}	
	
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}	

	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&preset=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text!=null;
	}	
	
	public boolean setPreset(int iPreset) {		
		String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&presetsave=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text!=null;
	}
	
	/**
	 * A null direction makes the switch throw NullPointerException. A direction outside the four
	 * cases leaves strUrl null, so no request is sent, the hooks are skipped and false is
	 * returned.
	 */
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;

		String strUrl = null;
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=down";
			break;
		default:
			break;
		}

		if ( strUrl != null ) {
			// downCmdEnd gets the request result, so each downCmdStart is closed whether or not
			// the request succeeded.
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null ? true : false;
			downCmdEnd(output);
		}
		return output;
	}

	public boolean panKeyUp(PanDirection pan) {
		// Sends the same stop query whichever direction was released, so one key-up halts any pan.
		upCmdStart(100);
		String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=stop";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text!=null;
	}	
	
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {	
		boolean output = false;

		String strUrl = null;
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=tele";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=wide";
			break;
		default:
			break;
		}

		if ( strUrl != null ) {
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null ? true : false;
			downCmdEnd(output);
		}
		return output;
	}
	
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		// Like pan release, this ignores dir and always sends zoom=stop.
		upCmdStart(100);
		String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=stop";					
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text!=null;
	}	
	
	public boolean setRelay(int iRelay, boolean value) {
		
		// Locale.US keeps the formatted relay number in ASCII digits, and the state digit is
		// appended right after it. For example, relay 2 set true gives make_trigger=21, and set
		// false gives make_trigger=20.
		String strUrl =m_strUrlRoot + String.format(Locale.US, "/event/trigger.php?app=set&make_trigger=%1$d", iRelay) + (value?1:0);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		return text!=null;
	}	
	
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}	
	
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		
		String strUrl = null;
				
		// There is no default branch, so labels not listed leave strUrl null and the method
		// returns false without sending a request.
		switch ( extra ) {
		
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=near";
			break;
			
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=far";
			break;
			
		case IRIS_DECR:
			strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=close";
			break;
			
		case IRIS_INCR:
			strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=open";
			break;
			
		// Tour 1 is started on press only; extraButtonKeyUp has no PATROL case, so releasing it
		// sends nothing and returns false.
		case PATROL:
			strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&tour=1";
			break;
		}
		
		if ( strUrl != null ) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}		

		return output;
	}

	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		
		String strUrl = null;
		
		// Both focus directions share focus=stop and both iris directions share iris=stop, so the
		// stop query does not depend on which way the motor was driven.
		switch ( extra ) {
			
			case FOCUS_DECR:			
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=stop";
				break;
				
			case FOCUS_INCR:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=stop";
				break;
				
			case IRIS_DECR:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=stop";
				break;
				
			case IRIS_INCR:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=stop";
				break;
		}
		
		if ( strUrl != null ) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}		

		return output;
	}		
}
