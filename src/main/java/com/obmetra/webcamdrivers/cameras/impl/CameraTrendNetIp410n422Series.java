/*
 * Drives a family of network cameras over HTTP CGI URLs built on m_strUrlRoot. getBitmap gets
 * frames either as one JPEG per request or from a persistent MJPEG stream, and lostFocus tears
 * that stream down. The stream socket, its input stream and the frame end marker are fields shared
 * by these two methods. Pan, preset, alarm-output and extra-button methods each send one request,
 * with extra-button submenus resolved through getExtraButtonList before extraButtonKeyDown acts on
 * a chosen label.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraTrendNetIp410n422Series extends CameraInterface.Stub {

	/**
	 * ============================================================================================================================================ 
	 *                                CameraProvider implementation
	 * ============================================================================================================================================ 
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		/**
		 * Registers the provider's category and model together with this class's fixed capability
		 * mask.
		 */
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
		    // Fixed advice text returned for every model this provider is created with.
		    return "Select Prefer Quality over Speed in more options if camera disconnects.";
		}
	}

	public static final String CAMERA_ICAM_ACTIVA_2800_3100= "Activa ACT-2800/3100";
	public static final String CAMERA_7LINKS_ROBOCAMIII = "7Links RoboCam III";
	public static final String CAMERA_TRENDNET_212 = "TRENDnet TV-IP212 Series";
	public static final String CAMERA_TRENDNET_312 = "TRENDnet TV-IP312 Series";
	public static final String CAMERA_DIGITUS_DN16025 = "Digitus DN-16025";
	public static final String CAMERA_TRENDNET_121 = "TRENDnet TV-IP121";
	public static final String CAMERA_TRENDNET_252 = "TRENDnet TV-IP252 Series";
	public static final String CAMERA_TRENDNET_410 = "TRENDnet TV-IP410 Series";
	public static final String CAMERA_TRENDNET_422 = "TRENDnet TV-IP422 Series";
	public static final String CAMERA_ENCORE_ENVCWI_G_PTG = "Encore ENVCWI-Gx/PTGx";
	public static final String CAMERA_ROSEWILL_RSCM12002 = "Rosewill RSCM-12002";
	public static final String CAMERA_IPUX1310 = "IPUX ICS-1310";
	public static final String CAMERA_AIRLINK_777 = "Airlink SkyIPCam 777 Series";
	public static final String CAMERA_IPUX2330 = "IPUX ICS-2330";
	public static final String CAMERA_QNAP1013 = "QNAP ICS-1013";
	public static final String CAMERA_ZYXEL_CAM5525 = "ZyXEL CAM5525";
	
	
	/**
	 * Capability bitmask handed to the provider constructor.
	 */
	static final int CAPABILITIES = 53775;

	public CameraTrendNetIp410n422Series(CameraProviderInterface cgi, String strUrlRoot, String strUsername, String strPassword) {
		super(cgi, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Relative paths appended to m_strUrlRoot for single-JPEG and MJPEG capture.
	 */
	static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpg.cgi";
	
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }
    
	/**
	 * Tri-state frame mode: -1 undecided, 0 single JPEG per call, 1 MJPEG stream; once any
	 * fallback sets it to 0 it stays 0 for the life of this object.
	 */
	int m_iUseMjpeg = -1;
	/**
	 * _s, _is and endMarker are non-null only while a stream is open; lostFocus clears the socket
	 * and stream so the next getBitmap reconnects.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte [] endMarker;
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		
		
		// Decided lazily on the first call: option 32 set selects single JPEG, otherwise MJPEG.
		if (m_iUseMjpeg < 0) {
            m_iUseMjpeg = isOptionSet(32L)? 0: 1;
		}
		if (m_iUseMjpeg == 0) {
			// Releases any stream still open, for example after falling back from MJPEG
			// mid-session.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(),iScaleDown);
		}
		else {
			boolean bNewConn = false;
			// A stream is opened only when none exists; later calls reuse it and read the next
			// frame.
			if (_is == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl,getUsername(),getPassword(),null,WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// The frame end marker comes from the response headers, with END_MARKER as the
					// value passed in as the default.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception e) {
					Log.d(TAG,"create mjpeg connection failed",e);
					// If opening fails before _is is set, this call returns null and later calls
					// take the single-JPEG path.
					m_iUseMjpeg = 0;
				}
			}
			
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// Read errors are swallowed, leaving bm null so the checks below close or fall
					// back.
					bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) { }
				
				// Closing on a hidden view, a missing frame or an interrupt means no socket is
				// held while idle and the next call starts a fresh connection.
				if (!bIsVisible || bm == null || Thread.currentThread().isInterrupted())
					lostFocus();
				
				// a fresh mjpeg connection that yields nothing falls back to single jpeg
				if (bNewConn && bm == null) {
					m_iUseMjpeg = 0;
					// Because m_iUseMjpeg is now 0, the recursive call takes the single-JPEG
					// branch, so recursion is only one level deep.
					if (!Thread.currentThread().isInterrupted())
						bm = getBitmap(iScreenWidth,iScreenHeight,bIsVisible);
				}
			}
		}
		
		return bm;	
	}
	
	@Override
	public void lostFocus() {
		// The stream is closed before its socket, and both are nulled so getBitmap sees no open
		// connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	/**
	 * ============================================================================================================================================ 
	 *                                                       MY OVERRIDDEN METHODS
	 * ============================================================================================================================================ 
	 */	
	/**
	 * Panning Methods. 
	 */
	@Override
	public boolean gotoHomePosition() {
		// Returns true whatever the camera answers, including a failed request.
		String strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=h";
		WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		return true;
	}

	@Override
    public boolean gotoPreset(int iPreset) {
        // Callers number presets from 1 and the camera from 0, so preset 1 sends move=p0.
        String strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=p" + (iPreset-1);
        WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
        return true;
    }
    @Override
    public boolean setPreset(int iPreset) {
        // Stores slot iPreset-1 named with the 1-based number, for example preset 3 sends
        // position=2&positionname=3.
        String strUrl = m_strUrlRoot + "/users/ptctl.cgi?position=" + (iPreset-1) + "&positionname=" + iPreset;
        WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
        return true;
    }
    
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bDidSomething = false;
		String strUrl = null;
		// Directions not listed leave strUrl null, so no request is sent and false is returned.
		switch (pan) {
		case Left: strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=left"; break;
		case Right: strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=right"; break;
		case Up: strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=up"; break;
		case Down: strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=down"; break;
		}
		if (strUrl != null) {
			bDidSomething = true;
			WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		}
		return bDidSomething;
	}
	
	/**
	 * @param iRelay unused; value switches the alarm output on or off
	 */
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		String strHtml;
		// The path segment is "admin" only for the exact username admin, any other user maps to
		// "users"; for example user viewer turning the alarm on requests
		// /users/trigger.cgi?alarm=1. Success means a non-null response body.
		String strUser = StringUtils.equals(getUsername(), "admin")? "admin": "users";
		String strUrl = m_strUrlRoot + "/" + strUser + "/trigger.cgi?alarm=" + (value? 1: 0);
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		return strHtml != null;
	}				


	@Override
	public AudioStub createAudio() {
		return new AudioTrendNet422Series(m_strUrlRoot,getUsername(),getPassword());
	}

	
	/**
	 * ============================================================================================================================================ 
	 *                                                       EXTRA BUTTON IMPLEMENTATION
	 * ============================================================================================================================================ 
	 */	
	static final EXTRA_LABEL [] g_extraLabels = new EXTRA_LABEL[]{
		EXTRA_LABEL.PATROL,
		EXTRA_LABEL.STOP,
		EXTRA_LABEL.AC_MODE_OPTIONS,
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.MOTION_OPTIONS,
		};	
	
    /**
     * Submenu returned for the AC_MODE_OPTIONS button.
     */
    static final EXTRA_LABEL [] g_extraLabelsAcMode = new EXTRA_LABEL[]{
        EXTRA_LABEL.DAY_MODE,
        EXTRA_LABEL.NIGHT_MODE,
    };    

    @Override
    public EXTRA_LABEL getExtraButtonLabel(int i) {
        // Index i selects from the top-level list of five labels.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels,i);
    }
    
    @Override
    public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        // Labels without a submenu, such as PATROL, yield null.
        EXTRA_LABEL[] ret = null;
        if (EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel)) {
            ret = g_extraLabelsAcMode;
        }
        else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
            ret = ExtraButtons.g_extraLabelsLight;
        }
        else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
            ret = ExtraButtons.g_extraLabelsMotion;
        }
        return ret;
    }
    
    /**
     * Chooses the motion-detection URL format: 1 uses /config/motion.cgi with yes/no, and any
     * other value, including the int default 0, uses md.cgi with a numeric flag.
     */
    int _iMdOnOffType;
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean bDidSomething = false;
		String strUrl = null;
		String strHtml;
		// Same admin/users path choice as setRelay, used for patrol, stop and day/night.
		String strUser = StringUtils.equals(getUsername(), "admin")? "admin": "users";
		switch (extra) {
        case LIGHT_OFF:
        case LIGHT_ON:              
            // The flag is inverted relative to the label: LIGHT_ON sends irled=0 and LIGHT_OFF
            // irled=1, with a schedule spanning 00:01 to 23:59; this request always uses the admin
            // path.
            strUrl = String.format("/admin/system.cgi?irled=%d&start_hr=00&start_min=01&end_hr=23&end_min=59",extra == EXTRA_LABEL.LIGHT_ON? 0: 1);
            strUrl = m_strUrlRoot + strUrl;
            break;
		case PATROL: strUrl = m_strUrlRoot + "/" + strUser + "/ptctl.cgi?move=" + "patrol"; break;
		case STOP: strUrl = m_strUrlRoot + "/" + strUser + "/ptctl.cgi?move=" + "stop"; break;
        case DAY_MODE: 
        case NIGHT_MODE: {
            boolean bNightMode = extra == EXTRA_LABEL.NIGHT_MODE? true: false;            
            // NIGHT_MODE sends night=1 and DAY_MODE night=0.
            strUrl = m_strUrlRoot + "/" + strUser + "/trigger.cgi?night="+(bNightMode? "1": "0");
            break;
        }
        case MOTION_ON: 
        case MOTION_OFF: {
            if (_iMdOnOffType==1) {
                boolean bOn = extra == EXTRA_LABEL.MOTION_ON? true: false;
                String strTemp = "/config/motion.cgi?enable=%1$s";
                strUrl = String.format(strTemp,bOn? "yes": "no");
                strUrl = m_strUrlRoot + strUrl;
            }
            else {
                boolean bOn = extra == EXTRA_LABEL.MOTION_ON? true: false;
                int iNotifyId = 0;
                // Positional specifiers put the id before enable in the URL, so MOTION_ON gives
                // action=update&id=0&enable=1.
                String strTemp = "/cgi/motion/md.cgi?action=update&id=%2$d&enable=%1$d";
                strUrl = String.format(strTemp,bOn? 1: 0,iNotifyId);
                strUrl = m_strUrlRoot + strUrl;
            }
            break;
        }
		}
		// Labels with no case here, such as the submenu openers, leave strUrl null and return
		// false; otherwise true only when the camera returns a body.
		if (strUrl != null) {
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			if (strHtml != null)
				bDidSomething = true;
		}
		return bDidSomething;
	}
}
