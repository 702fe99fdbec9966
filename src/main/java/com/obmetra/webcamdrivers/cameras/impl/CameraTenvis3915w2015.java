/*
 * Drives a Tenvis network camera whose root address answers with an HTTP 302 redirect: the
 * redirected root is looked up on the first getBitmap call and cached in _strRealUrlRoot. Snapshot
 * and MJPEG URLs are built from that root with the URL-encoded username and password in the query
 * string. Pan, preset, patrol and IR-light commands are text requests to control.cgi or
 * formSetMiscCfg, sent with the plain username and password. A command counts as successful when
 * the loaded text is non-null. Every URL starts from the cached root, so getBitmap must have
 * resolved it before the other methods are used.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraTenvis3915w2015 extends CameraStubMjpeg {
	public static final String CAMERA_TENVIS_JPT3815W_2015 = "Tenvis JPT3815W 2015";
	public static final String CAMERA_TENVIS_TR3818_P2P = "Tenvis TR3818-P2P";

	/**
	 * Capability mask handed to each CameraProvider through the ClassStub constructor.
	 */
	static final int CAPABILITIES = 32781;	
	static final String URL_PATH_IMAGE = "/snapshot.cgi?user=%1$s&pwd=%2$s";
	static final String URL_PATH_MJPEG = "/vjpeg.v?user=%1$s&pwd=%2$s";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);			
		}
	}
	
	static final String TAG = CameraTenvis3915w2015.class.getSimpleName();

	/**
	 * Stays null until getBitmap resolves the redirect; the lookup is retried on each getBitmap
	 * call while it is still null.
	 */
	String _strRealUrlRoot;
	
	public CameraTenvis3915w2015(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// %1$s and %2$s take the encoded username and password in that order; the screen size and
		// visibility arguments are ignored.
		String strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		return strUrl;
	}
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = _strRealUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		return strUrl;		
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// resolve the redirected url root once before fetching images
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);				
		}
		// A failed lookup makes getBitmap return null instead of fetching from the unresolved
		// root.
		if (_strRealUrlRoot == null) {
			return null;
		}
		return super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);		
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		// Code 13 with the preset number moves to a preset, while setPreset sends code 11 to store
		// one.
		String strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=13&value=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}		
	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=11&value=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	
	@Override
	public boolean panKeyDown(PanDirection eDirection) {
		boolean bRet = false;
		String strUrl = null;
		
		// Directions other than the four listed leave strUrl null, so the method returns false
		// without calling downCmdStart or downCmdEnd.
		switch(eDirection) {
		case Left:
			strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=2&value=4";
			break;
		case Right:
			strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=2&value=3";
			break;
		case Up:
			strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=2&value=1";
			break;
		case Down:
			strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=2&value=2";
			break;
		}
		if (strUrl != null) {
			// downCmdStart and downCmdEnd bracket the request, and downCmdEnd receives whether the
			// text load succeeded.
			downCmdStart();

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
				bRet = true;

			downCmdEnd(bRet);
		}
		return bRet;
	}

	@Override
	public boolean panKeyUp(PanDirection eDirection) {
		// The same stop command (code 3, value 8) is sent whatever the direction, and it matches
		// the STOP extra button.
		String strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=3&value=8";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}
	
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { 
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iNum) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iNum);
	}
	
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] aRet = null;
		// Returns the shared static array itself, or null when the label is neither patrol nor
		// light options.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			aRet = g_extraLabelsPatrol;
		}
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			aRet = ExtraButtons.g_extraLabelsLight;
		}		
		return aRet;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eType) {
		boolean bRet = false;
		String strUrl = null;
		switch(eType) {
		case LIGHT_ON:
		case LIGHT_OFF:
			boolean bOn = eType == ExtraButtons.EXTRA_LABEL.LIGHT_ON;
			// LIGHT_ON sends chkir=1 and LIGHT_OFF sends chkir=0; labels without a case leave
			// strUrl null and return false.
			strUrl = _strRealUrlRoot + "/goform/formSetMiscCfg?chkir=" + (bOn ? "1" : "0");
			break;			
		case PATROL:
			strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=2&value=10";
			break;
		case PAN_HORZ:
			strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=2&value=9";
			break;
		case STOP:
			strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=3&value=8";
			break;
		}
		
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
				bRet = true;
		}

		return bRet;
	}	

}
