/*
 * Shows frames from a network camera over HTTP and drives its controls by POSTing form text to CGI
 * paths under the camera's root URL. getBitmap resolves that root once through a 302-redirect
 * lookup and caches it in _strRealUrlRoot. It then reads frames from a long-lived MJPEG stream, or
 * loads single JPEG stills when streaming is off or has failed. The stream state (_s, _is,
 * endMarker) persists across calls until lostFocus closes it. The control methods build on the
 * cached root, so they expect getBitmap to have run first; only createAudio falls back to the
 * unresolved root.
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
import java.net.Socket;
import java.util.List;

public class CameraTrendNetIp100n200Series extends CameraInterface.Stub {

    /**
     * Registers this driver for a category/model pair with the shared capability flags; getComment
     * supplies the note shown alongside the model.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        @Override
        public String getComment() {
            return "Might require admin account for audio and ptz control.";
        }
    }

    public CameraTrendNetIp100n200Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }
    
    public static final String CAMERA_AIRLINK_250 = "Airlink AIC250 Series";
    public static final String CAMERA_DLINK_DCS50X0 = "DLink DCS-50x0";
    public static final String CAMERA_DLINK_5030L = "DLink DCS-5030L";
    public static final String CAMERA_DLINK_5009L = "DLink DCS-5009L";
    public static final String CAMERA_SPARKLAN_370 = "SparkLan CAS-370";
    public static final String CAMERA_REPOTEC_370 = "Repotec RP-VP370";
    public static final String CAMERA_DLINK_930 = "DLink DCS-930"; 
    public static final String CAMERA_DLINK_932 = "DLink DCS-932"; 

    public static final String CAMERA_TRENDNET_100_200_400 = "TRENDnet TV-IP100/200/400 Series"; 
    public static final String CAMERA_TRENDNET_501 = "TRENDnet TV-IP501";
    public static final String CAMERA_TRENDNET_600 = "TRENDnet TV-IP600W";
    public static final String CAMERA_TRENDNET_TVIP651 = "TRENDnet TV-IP551/651";
    public static final String CAMERA_TRENDNET_TVIP751 = "TRENDnet TV-IP751";
    public static final String CAMERA_TRENDNET_TVIP851 = "TRENDnet TV-IP851";
    
    public static final String CAMERA_MARMITEK_ROBOCAM8 = "Marmitek IP RoboCam 8"; 

    /**
     * Capability flags handed to the provider's superclass; the value is kept as is.
     */
    static final int CAPABILITIES = 37391;
    
    /**
     * Extra make/model names that reuse one of the model constants above, so they share that
     * model's behaviour in setPreset and panKeyDown.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Pearl", "Pearl PE5808-1120", CAMERA_REPOTEC_370),
				new CameraProviderInterface.CompatibleMakeModel("Keebox", "Keebox IPC1000WI", CAMERA_REPOTEC_370),
				new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-5020", CAMERA_DLINK_DCS50X0),
				new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-5010", CAMERA_DLINK_DCS50X0),
				new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-933", CAMERA_DLINK_932),
				new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-5025", CAMERA_DLINK_DCS50X0),
		};
	}

    /**
     * Two alternative streaming paths and one still-image path, each appended to the resolved root
     * URL.
     */
    static final String URL_PATH_MJPEG1 = "/MJPEG.CGI";
    static final String URL_PATH_MJPEG2 = "/VIDEO.CGI";
    static final String URL_PATH_IMAGE = "/IMAGE.JPG";

    /**
     * Default frame boundary passed to getEndMarkerFromHeaders when the stream is opened.
     */
    static final byte[] END_MARKER = { '-', '-', 'v', 'i', 'd' };

    /**
     * Streaming mode switches: m_bUseMjpeg selects stream versus stills, and _iMjpegMethod picks
     * MJPEG1 (1) or MJPEG2 (2); getBitmap changes both as it falls back and retries.
     */
    boolean m_bUseMjpeg = true;
    int _iMjpegMethod = 1;
    
    /**
     * Null until the redirect lookup succeeds; it is looked up again on each getBitmap call while
     * it stays null.
     */
    String _strRealUrlRoot;
    /**
     * Open stream and its socket response, shared across getBitmap calls and released together by
     * lostFocus.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    
    byte[] endMarker;
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	Bitmap output = null;

		// If the lookup returns null, no request is made and the method returns null.
		if (_strRealUrlRoot==null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(this.m_strUrlRoot);

		if (_strRealUrlRoot!=null) {
			// Streaming is used only while visible; a hidden view takes the still branch, which
			// also closes any open stream.
			if (bIsVisible && m_bUseMjpeg) {

				boolean bNewConn = false;
				
				// A null socket means no stream is open, either on the first call or after
				// lostFocus, so one is opened here.
				if (_s==null) {
					bNewConn = true;
					
					String strUrl = _strRealUrlRoot + (_iMjpegMethod==1? URL_PATH_MJPEG1 : URL_PATH_MJPEG2);
					
					try {
						
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);

						_is = _s.getInputStream();
						
						List<Header> headers = _s.getResponseHeadersMap();
						
						// Computed once per connection and reused for every frame read from it.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
						
					}
					catch(Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
					}

				}

				if (_s!=null) {	
					int iDesiredScaledDown = getScaleState().getScaleDown(bIsVisible);
					

					try { output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iDesiredScaledDown, endMarker, null, 0); } catch(Exception e) { }

					// A failed read on an existing connection closes it without falling back; the
					// next call reopens the stream.
					if (output==null || Thread.currentThread().isInterrupted())
						lostFocus();
				}

				// a fresh mjpeg connection that yields nothing: fall back to still images
				if (bNewConn && output==null) {
					// The recursive call goes through the still branch, because m_bUseMjpeg is now
					// false, so it recurses at most one level.
					m_bUseMjpeg = false;
					
	    			if (!Thread.currentThread().isInterrupted())
	    				return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
			else {
			
				// Closes any stream left open from visible streaming, so hidden views do not hold
				// the socket.
				lostFocus();
				
				String strUrl = _strRealUrlRoot + URL_PATH_IMAGE;
	
				int iDesiredScaledDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iDesiredScaledDown);
				
				// still images work, so retry mjpeg once using the alternate path
				if (output!=null && !m_bUseMjpeg && _iMjpegMethod==1) {
					// Trace: MJPEG1 fails, so stills are used; a still succeeds, so mode 2
					// streaming is tried with MJPEG2. If that also fails, m_bUseMjpeg turns false
					// while _iMjpegMethod stays 2, so this retry never fires again and the view
					// keeps using stills.
					m_bUseMjpeg = true;
					_iMjpegMethod = 2;
				}
					
			}

		}

		return output;
    }


    @Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
    	String strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
    	
    	WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, "PanTiltPresetPositionMove=0");
    	
    	return true;
	}


    
	@Override
	public boolean gotoPreset(int iPreset) {

    	String strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
    	
    	WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, "PanTiltPresetPositionMove=" + iPreset);
    	
    	return true;
	}

	/**
	 * One model reads its current position and saves it under the preset number; every other model
	 * asks the camera to save its current position.
	 */
	@Override
	public boolean setPreset(int iPreset) {
		boolean output = false;
		
		String strMakeModel = this.getProvider().getCameraMakeModel();
		
		if (CAMERA_TRENDNET_TVIP651.equals(strMakeModel)) {
			
			Socket s = null;
			int x=-1, y=-1;
			
			// current pan/tilt position is read from the mjpeg frame header ("PT_x_y")
			try {
				
		    	String strUrl = _strRealUrlRoot + URL_PATH_MJPEG1;
		    	s = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, 15000, (String) null);
		    	InputStream is = s.getInputStream();
		    	
				WebCamUtils.readResponseHeaders(is);
				
				String strIndicator = WebCamUtils.readMjpegHeader(is);
				
				// If the text between "PT_" and "\r" is "120_45", the split yields "120" and "45",
				// so x=120 and y=45; unparsable parts become -1.
				strIndicator = StringUtils.getValueBetween(strIndicator, "PT_", "\r");
				
				String sx = StringUtils.getValueBetween(strIndicator, null, "_");
				String sy = StringUtils.getValueBetween(strIndicator, "_", null);
				
				x = StringUtils.toint(sx, -1);
				y = StringUtils.toint(sy, -1);
			}
			catch(Exception e) {
				
			}
			finally {
				CloseUtils.close(s);
			}
			
			// Returns false when the position could not be read, for example on a connect error or
			// a missing PT_ field.
			if (x>=0 && y>=0) {
		    	String strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
		    	
		    	String strPost = "PanTiltHorizontal=" + x + "&PanTiltVertical=" + y + "&SetName=" + iPreset + "&SetPosition=" + iPreset;
		    	
		    	WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		    	
		    	output = true;
			}
		}
		else {
	    	String strUrl = _strRealUrlRoot + "/setControlPanTilt";
	    	// For iPreset 3 this gives "SetCurrentPosition=3&SetName=3"; the same index is used
	    	// for both fields.
	    	String strPost = String.format("SetCurrentPosition=%1$d&SetName=%1$d", iPreset);
	    	WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
	    	
	    	output = true;
		}
    	
    	return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {

		boolean output = false;
		
		// Step size in degrees; the listed models use 5 instead of 1.
		int iMoveDegree = 1;
		
		String strMakeModel = this.getProvider().getCameraMakeModel();
		
		if (CAMERA_DLINK_DCS50X0.equals(strMakeModel) ||
			CAMERA_TRENDNET_TVIP651.equals(strMakeModel) ||
			CAMERA_DLINK_5009L.equals(strMakeModel)
			)
			iMoveDegree = 5;
		
    	String strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";

    	String strPostText = null;
    	
		// Direction codes 1, 7, 3 and 5 select up, down, left and right. Any other direction
		// leaves the text null, so nothing is sent and false is returned.
		switch(pan) {
		case Up: strPostText = String.format("PanSingleMoveDegree=%1$d&TiltSingleMoveDegree=%2$d&PanTiltSingleMove=1", iMoveDegree, iMoveDegree); break;
		case Down: strPostText = String.format("PanSingleMoveDegree=%1$d&TiltSingleMoveDegree=%2$d&PanTiltSingleMove=7", iMoveDegree, iMoveDegree); break;
		case Left: strPostText = String.format("PanSingleMoveDegree=%1$d&TiltSingleMoveDegree=%2$d&PanTiltSingleMove=3", iMoveDegree, iMoveDegree); break;
		case Right: strPostText = String.format("PanSingleMoveDegree=%1$d&TiltSingleMoveDegree=%2$d&PanTiltSingleMove=5", iMoveDegree, iMoveDegree); break;
		}
		
		if (strPostText!=null) {
	    	WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
			output = true;
		}
		
		return output;
	}

	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		
    	// Writes Trigger1 as 1 or 0 and reports success when the POST returned any text.
    	String strPostText = "Trigger1=" + (value? 1 : 0);
    	
    	String strUrl = _strRealUrlRoot + "/IOCONTROL.CGI";
    	String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);

    	return (text!=null);
	}
	
	@Override
	public AudioStub createAudio() {
		
    	// Uses the redirect-resolved root when getBitmap has already found it; otherwise it uses
    	// the configured root.
    	String strUrl = (_strRealUrlRoot != null ? _strRealUrlRoot : m_strUrlRoot) + "/audio.cgi";
    	
    	AudioWavePcm output = new AudioWavePcm(strUrl, getUsername(), getPassword());
    	
		return output;
	}
	





    

    /**
     * Order matters: getExtraButtonLabel maps a button index to this array through ExtraButtons.
     */
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { 
    					EXTRA_LABEL.PATROL_OPTIONS,
						EXTRA_LABEL.TRIGGER_OPTIONS,
						EXTRA_LABEL.LIGHT_OPTIONS,
    					EXTRA_LABEL.MOTION_OPTIONS
	};

    static final EXTRA_LABEL[] g_extraLabelsPatrol = {
    	EXTRA_LABEL.PATROL,
    	EXTRA_LABEL.STOP
    };

    static final EXTRA_LABEL[] g_extraLabelsTrigger = {
    	EXTRA_LABEL.TRIGGER_OFF,
    	EXTRA_LABEL.TRIGGER_ON
    };

    @Override
    public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    /**
     * Maps a top-level option label to its sub-buttons; unknown labels return null.
     */
    @Override
    public EXTRA_LABEL[] getExtraButtonList(String strLabel) {

        EXTRA_LABEL[] output = null;
        
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
            output = g_extraLabelsPatrol;
        }
        else if (ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel)) {
            output = g_extraLabelsTrigger;
        }
        else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
            output = ExtraButtons.g_extraLabelsLight;
        }
        else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
            output = ExtraButtons.g_extraLabelsMotion;
        }
        
        return output;
    }

    /**
     * Per-instance flag so the day/night switch to manual is POSTed only before the first light
     * command; it is set whether or not that POST succeeded.
     */
    boolean _bSetDayNightManual;
    
    @Override
    public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
    	
    	boolean bOutput = false;

    	String strUrl =null, strPostText = null;
    	
    	switch (extra) {
    	case LIGHT_OFF:
    	case LIGHT_ON:
    	{
    		// IR led can only be controlled once day/night mode is set to manual
    		if (!_bSetDayNightManual) {
		    	strUrl = _strRealUrlRoot + "/setDayNightMode";
		    	strPostText = "ReplySuccessPage=night.htm&ReplyErrorPage=errrnght.htm&DayNightMode=1&ConfigDayNightMode=Save";
		    	WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
		    	
		    	_bSetDayNightManual = true;
    		}
    		

    		strUrl = _strRealUrlRoot + "/nightmodecontrol.cgi";
    		strPostText = "IRLed=" + (extra==EXTRA_LABEL.LIGHT_ON? "1" : "0");
    		
    		break;
    	}
    	case PATROL:
    		strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
    		strPostText = "PanTiltSwingMode=2";
    		break;
    	
    	case STOP:
    		strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
    		strPostText = "PanTiltSwingMode=0";
    		break;
    		
        case TRIGGER_ON: {
        	strUrl = _strRealUrlRoot + "/IOCONTROL.CGI";
    		strPostText = "Trigger2=1";
    		break;
        }
        case TRIGGER_OFF: {
        	strUrl = _strRealUrlRoot + "/IOCONTROL.CGI";
    		strPostText = "Trigger2=0";
    		break;
        }

        case MOTION_OFF: 
        case MOTION_ON: {
        	strUrl = _strRealUrlRoot + "/setSystemMotion";
        	strPostText = String.format("MotionDetectionEnable=%1$d&ConfigSystemMotion=Save", (extra==EXTRA_LABEL.MOTION_ON? 1 : 0));
    		break;
        }

    	}
     	
    	// Labels without a case leave the text null and return false; otherwise true is returned
    	// without checking the camera's reply.
    	if (strPostText!=null) {
	    	WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
	    	bOutput = true;
    	}

    	return bOutput;
    }
}
