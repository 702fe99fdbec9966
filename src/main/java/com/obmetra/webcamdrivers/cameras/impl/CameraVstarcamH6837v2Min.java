/*
 * Streams JPEG and MJPEG from a camera whose root URL may answer with an HTTP 302, and sends pan,
 * preset and relay commands to /cgi-bin/decoder_control.cgi. The constructor builds the login
 * query fragment once. getJpegUrl and getMjpegUrl lazily resolve the real root behind the redirect
 * and cache it in _strRealUrlRoot. The control methods read that cached field without resolving
 * it, so one of the URL getters must have succeeded before they are used.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVstarcamH6837v2Min extends CameraStubMjpeg {
	static final String TAG = CameraVstarcamH6837v2Min.class.getSimpleName();

	public static final String CAMERA_SIMPLEEYE = "SimpleEye";

    static final int CAPABILITIES = 525;

	/**
	 * Both paths are stored encoded. EncodingUtils.decodeVar decodes one on every call, and the
	 * result is appended to the resolved root.
	 */
	static final String URL_PATH_MJPEG = "_.-*Z2PMPcdVE3JH0BM1x/PjURLFciEiAWKVoPPiQRP1M9YzMEMw==";
	static final String URL_PATH_IMAGE = "_.-*i2FDDSRkYrNCIgRlMzMCt9A0Ih";
	
	/**
	 * Login query fragment shared by every control URL: the URL-encoded username and the Base64 of
	 * the password bytes.
	 */
	String strPostfix;
    /**
     * Root URL after following the 302 redirect. It stays null until resolution succeeds.
     */
    String _strRealUrlRoot;
	
	public static class CameraProvider extends ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraVstarcamH6837v2Min(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword );
		
		// login for PTZ commands
		strPostfix = String.format("loginuse=%1$s&loginpas=%2$s"
				, getUsernameUrlEncoded()
				, EncodingUtils.base64Encode(strPassword.getBytes()));
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // Resolution happens once per instance. A null result leaves the field null, so the next
        // call tries again and returns null meanwhile.
        if(_strRealUrlRoot == null) {
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        }
		return _strRealUrlRoot == null ? null : _strRealUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);

	}


	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        if(_strRealUrlRoot == null) {
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        }
        return _strRealUrlRoot == null ? null : _strRealUrlRoot + EncodingUtils.decodeVar(URL_PATH_MJPEG);
    }

	@Override
	public boolean gotoPreset(int iPreset) {
        // Preset recall is command 15 with the preset number in sit; for example, preset 3 gives
        // "...&command=15&sit=3".
        String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix
				+ "&command=" + 15
				+ "&sit=" + iPreset
				;

		// The response is not inspected, so this always reports success.
		WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000);

		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess = false;
		String strUrl = null;
		// Each direction maps to its own command number (Up 1, Down 2, Left 3, Right 6). Any other
		// PanDirection leaves strUrl null, sends nothing and returns false.
		switch(pan) {
		case Left:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=3";
			break;
		case Right:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=6";
			break;
		case Up:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=1";
			break;
		case Down:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=2";
			break;
		}
		if(strUrl != null) {
			WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000);
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bSuccess = false;
		
		// ok to stop all movement independent of pan dir
		String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=0";
		// The response is ignored, and the method returns true whatever happens.
		WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000);
		
		bSuccess = true;
		return bSuccess;
	}	
	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		
		// true sends command 94 and false sends command 95. The result is always true regardless
		// of the camera's reply.
		String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=" + (value ? 94 : 95 );
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
		return true;
	}

	

}
