/*
 * Camera driver for one family of network cameras, built on CameraApproLc74xx, that turns each
 * user action into HTTP CGI requests against m_strUrlRoot with the stored username and password.
 * The make/model string from the provider picks which URL form, default profile number or fallback
 * request each action uses. Two pieces of lazily loaded state are kept per instance: the
 * preset-name cache, which gotoPreset and setPreset share, and the pan/tilt step sizes, which
 * panKeyDown reads once. Most requests go through WebCamUtils.loadWebCamTextManual with a timeout
 * argument of 15000, and several actions send a primary request and then an alternate one in
 * sequence.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * 
--- DCS-2121 ---
URL: MJPG stream:
/video/mjpg.cgi?profileid=3

--- DCS-5222L ----
URL: MJPG stream:
/ipcam/stream.cgi?nowprofileid=2

--- internals ---

Relay control:
/vb.htm?language=ie&giooutalwayson=1:0

 */

public class CameraDlinkDcs2121Series extends CameraApproLc74xx
{
    /**
     * Display names for the supported models, which the methods below compare against the
     * provider's make/model string to choose URL variants.
     */
    public static final String CAMERA_DLINK_2102 = "DLink DCS-2102 Series";
    public static final String CAMERA_DLINK_1130 = "DLink DCS-1130 Series";
    public static final String CAMERA_DLINK_3410 = "DLink DCS-3410 Series";
    public static final String CAMERA_DLINK_2121 = "DLink DCS-2121 Series";
    public static final String CAMERA_DLINK_DCS8525 = "DLink DCS-8525";
    public static final String CAMERA_DLINK_5230 = "DLink DCS-5230 Series";
    public static final String CAMERA_TRENDNET_602 = "TRENDnet TV-IP602";
    public static final String CAMERA_SPARKLAN_673 = "SparkLan CS-673";
    public static final String CAMERA_TRENDNET_612 = "TRENDnet TV-IP612";
    public static final String CAMERA_DLINK_5009 = "DLink DCS-5009";
    public static final String CAMERA_TRENDNET_TVIP672 = "TRENDnet TV-IP672";
    public static final String CAMERA_DLINK_5029 = "DLink DCS-5029";
    public static final String CAMERA_DLINK_3430 = "DLink DCS-3430";
    public static final String CAMERA_TRENDNET_TVIP862 = "TRENDnet TV-IP862";
    public static final String CAMERA_TRENDNET_TVIP562 = "TRENDnet TV-IP562/572";
    public static final String CAMERA_TRENDNET_TVIP762 = "TRENDnet TV-IP762";
    public static final String CAMERA_DLINK_5635 = "DLink DCS-5635";
    public static final String CAMERA_DLINK_5605 = "DLink DCS-5605";
    public static final String CAMERA_TRENDNET_512 = "TRENDnet TV-IP512";
    public static final String CAMERA_DLINK_2630L = "DLink DCS-2630L";
    public static final String CAMERA_DLINK_5222L = "DLink DCS-5222L";
    public static final String CAMERA_DLINK_7010 = "DLink DCS-7010";
    public static final String CAMERA_DLINK_942 = "DLink DCS-942";
    public static final String CAMERA_DLINK_DCS936 = "DLink DCS-936L";
    public static final String CAMERA_DLINK_DVS310 = "DLink DVS-310";
    

    /**
     * Extra make/model names that reuse an existing model constant as their driver behaviour. Two
     * entries map onto the same constant, so those models take exactly the same code paths. A new
     * array is built on each call.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        CameraProviderInterface.CompatibleMakeModel[] array =
            { 
            new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-2112", CAMERA_DLINK_2102),
            new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-1100", CAMERA_DLINK_1130),
            new CameraProviderInterface.CompatibleMakeModel("TRENDnet", "TRENDnet TV-IP662", CAMERA_TRENDNET_TVIP672),
            new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-820L", CAMERA_DLINK_2102),
            new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-2670", CAMERA_DLINK_2630L),
            };
        return array;
    }
    
    /**
     * Provider stub that registers this driver and fixes the capability mask per model when it is
     * constructed.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        /**
         * The model test compares the constant against the argument, so a null model gets
         * CAPABILITIES rather than throwing.
         */
        public CameraProvider(String strMake, String strModel)
        {
            // DCS-5222L and DCS-2630L use a reduced capability set
            super(strMake, strModel, (CAMERA_DLINK_5222L.equals(strModel)||CAMERA_DLINK_2630L.equals(strModel))?(53791):(CAPABILITIES)
            );
        }

        /**
         * Returns false for every model, so the channel field is not treated as a recorder
         * channel; getComment asks for a stream number there instead.
         */
        @Override
        public boolean isDvr()
        {
        	return false;
        }
        
        @Override
        public String getComment()
        {
        	return "Enter stream number in Ch.# field.";
        }
    }
    
    /**
     * Capability mask passed to ClassStub for every model outside the two-model test in the
     * CameraProvider constructor.
     */
    final static int CAPABILITIES = 54047;
    
    /**
     * Each stream template has a %1$d slot that getMjpegUrl fills with the profile number.
     */
    static final String URL_PATH_MJPEG = "/video/mjpg.cgi?profileid=%1$d";
    static final String URL_PATH_MJPEG_DCS5222 = "/ipcam/stream.cgi?nowprofileid=%1$d";
    static final String URL_PATH_IMAGE = "/image/jpeg.cgi";
    
    public CameraDlinkDcs2121Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
    
	/**
	 * Ignores the screen size and visibility arguments and returns the same still-image path for
	 * every model.
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot+URL_PATH_IMAGE;
		return strUrl;
	}
	
	/**
	 * The two models from the constructor's capability test first try the alternate stream path
	 * with default profile 2, while all others use the standard path with default 3. For those two
	 * models this method makes a network request on every call to test the alternate path, and
	 * createAudio calls it too.
	 */
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
	    String strMakeModel = getProvider().getCameraMakeModel();
	    boolean bDcs5222 = StringUtils.equals(CAMERA_DLINK_5222L, strMakeModel)||StringUtils.equals(CAMERA_DLINK_2630L, strMakeModel);
	    
		// m_strCamInstance is used as the profile number, and toint returns the second argument
		// when it cannot use that value. With an unparseable instance on one of the two models,
		// this gives nowprofileid=2.
		int iCamInstance = StringUtils.toint(m_strCamInstance, bDcs5222?2:3);

		String strUrl = m_strUrlRoot+String.format(bDcs5222?URL_PATH_MJPEG_DCS5222:URL_PATH_MJPEG, iCamInstance);
		if (bDcs5222)
		{
		    // fall back to the standard stream path when the alternate one is missing
		    if (404 == WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword()))
		    {
		        // The default is re-read as 3 because the standard path's default profile differs
		        // from the alternate path's 2.
		        iCamInstance = StringUtils.toint(m_strCamInstance, 3);
		        strUrl = m_strUrlRoot+String.format(URL_PATH_MJPEG, iCamInstance);
		    }
		}
		return strUrl;
	}

    /**
     * Returns true whatever the request's response is.
     */
    @Override
    public boolean gotoHomePosition()
    {
        String strUrl = m_strUrlRoot+"/cgi/ptdc.cgi?command=go_home";
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
    }
    
    /**
     * Preset names read from the camera on first use and shared by gotoPreset and setPreset. While
     * the lookup returns null, each call tries again.
     */
    String[] _presetNames;
    @Override
    public boolean gotoPreset(int iPreset)
    {
        boolean bOk=false;
        
        if (_presetNames == null)
        {
            _presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.LIVEVIEW_CGI_XML);
        }

        // Named path: presets are addressed by name rather than by number.
        if (_presetNames != null)
        {
            bOk=true;
            // iPreset is 1-based, so preset 1 reads index 0.
            String strPresetName = _presetNames[iPreset-1]; 
            // An empty or missing name falls back to the preset number as text, so preset 4 is
            // sent as presetName=4.
            if (null == strPresetName || 0 == strPresetName.length())
            {
                strPresetName = Integer.toString(iPreset);
            }
            String strUrl = m_strUrlRoot+String.format("/cgi/ptdc.cgi?command=goto_preset_position&presetName=%1$s", strPresetName);
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        }
        else
        {
            // Numeric fallback used only when no names could be read; it applies to four models
            // and returns false for every other model.
            String strMakeModel = getProvider().getCameraMakeModel();
            if (CAMERA_TRENDNET_TVIP672.equals(strMakeModel)
                    || CAMERA_DLINK_5222L.equals(strMakeModel)
                    || CAMERA_DLINK_5029.equals(strMakeModel)
                    || CAMERA_DLINK_DVS310.equals(strMakeModel)
                )
            {
                {
                    // Zero-based id in both parameters: preset 3 sends presetId=2&index=2.
                    String strUrl = m_strUrlRoot+String.format("/cgi/ptdc.cgi?command=goto_preset_position&presetId=%1$d&index=%1$d", iPreset-1);
                    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                }
                
                {
                    // Second command form with the 1-based number, sent after the first. bOk
                    // becomes true without checking either response.
                    String strUrl = m_strUrlRoot+String.format("/cgi-bin/longcctvpst.cgi?action=goto&number=%1$d", iPreset);
                   String strEx = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                }
                bOk = true;
            }
        }

        return bOk;
    }

    /**
     * Mirrors gotoPreset: it stores a position under a name when names are available, and under a
     * number for the same four models otherwise.
     */
    @Override
    public boolean setPreset(int iPreset)
    {
        boolean bOk=false;
        
        if (_presetNames == null)
        {
            _presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.LIVEVIEW_CGI_XML);
        }
        
        if (null != _presetNames)
        {
            bOk=true;
            String strPresetName = _presetNames==null?null:_presetNames[iPreset-1]; 
            if (null == strPresetName || 0 == strPresetName.length())
            {
                strPresetName = Integer.toString(iPreset);
                // Writes the generated name back into the cache, so a later gotoPreset sends the
                // same name that was stored here.
                _presetNames[iPreset-1] = strPresetName;
            }
            // The store request uses a different CGI path from the goto request in gotoPreset.
            String strUrl = m_strUrlRoot+String.format("/eng/admin/cam_control.cgi?presetName=%1$s&command=add", strPresetName);
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        }
        else
        {
            String strMakeModel = getProvider().getCameraMakeModel();
            if (CAMERA_TRENDNET_TVIP672.equals(strMakeModel)
                    || CAMERA_DLINK_5222L.equals(strMakeModel)
                    || CAMERA_DLINK_5029.equals(strMakeModel)
                    || CAMERA_DLINK_DVS310.equals(strMakeModel)
                )
            {
                // The preset number is used as both name and number, so preset 2 sends
                // name=2&number=2.
                String strUrl = m_strUrlRoot+String.format("/cgi-bin/longcctvpst.cgi?action=add&name=%1$d&number=%2$d", iPreset, iPreset);
                WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                bOk = true;
            }
        }

        return bOk;
    }

    /**
     * A negative value means the step sizes are not loaded yet. panKeyDown fills both fields
     * together on its first call and never refreshes them, even when they came from the defaults.
     */
    int _iSpeedPan = -1;
    int _iSpeedTilt = -1;
    @Override
    public boolean panKeyDown(PanDirection pan)
    {
        boolean bOk=false;
        
        if (_iSpeedPan < 0)
        {
            String strMakeModel = getProvider().getCameraMakeModel();
            // Fallback step of 10 for the four listed models and 20 for all others, used when the
            // script does not yield a number.
            int iDefault = (CAMERA_DLINK_5222L.equals(strMakeModel)||CAMERA_TRENDNET_TVIP672.equals(strMakeModel)||CAMERA_DLINK_5635.equals(strMakeModel)||CAMERA_TRENDNET_612.equals(strMakeModel))?10:20; 
            // read the pan/tilt step sizes from the camera's ptz script
            String strUrl = m_strUrlRoot+"/ptz_dlink.js";
            // Both speeds are searched for only within the text that getValueBetween extracts here
            // after the marker.
            String strJs = StringUtils.getValueBetween(WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000), "%conttiltspeed%", null);

            String strTmp;
            // The value is the text between the quoted prefix and the next quote. A script
            // containing g_longpanspeed=parseInt(GV("15" would give a pan step of 15.
            strTmp = StringUtils.getValueBetween(strJs, "g_longpanspeed=parseInt(GV(\"", "\"");
            _iSpeedPan = StringUtils.toint(strTmp, iDefault);
            strTmp = StringUtils.getValueBetween(strJs, "g_longtiltspeed=parseInt(GV(\"", "\"");
            _iSpeedTilt = StringUtils.toint(strTmp, iDefault);
        }
        
        String strUrl = null;

        switch (pan)
        {
        // Left and Down add a minus sign in the format string, so a pan step of 20 gives posX=-20,
        // Right gives posX=20, and the other axis is sent as 0.
        case Left: strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=-%1$d&posY=0", _iSpeedPan); break;
        case Right: strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=%1$d&posY=0", _iSpeedPan); break;
        case Up: strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=%1$d", _iSpeedTilt); break;
        case Down: strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=-%1$d", _iSpeedTilt); break;
        // Any other direction leaves strUrl null, so no request is made and false is returned.
        default: break;
        }
        
        if (null!=strUrl)
        {
            String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            // Any non-null response counts as success; the body is not checked.
            if (null!=strResponse) bOk = true;
        }

        return bOk;
    }
    
    /**
     * Each press moves by a fixed relative zoom of 0.3 in or out. The result is true once a URL is
     * built, whatever the response.
     */
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir)
    {
        boolean bOk=false;
        
        String strUrl = null;

        switch (dir)
        {
        case IN: strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=0.3"); break;
        case OUT: strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=-0.3"); break;
        default: break;
        }
        
        if (null!=strUrl)
        {
            String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bOk = true;
        }
        
        return bOk;
    }
    
    @Override
    public boolean setRelay(int iRelay, boolean value)
    {
        String strMakeModel = getProvider().getCameraMakeModel();

        // The four listed models first try the vb.htm form: value true sends giooutalwayson=1:1,
        // and false sends 1:0.
        if (CAMERA_TRENDNET_TVIP672.equals(strMakeModel)
                || CAMERA_DLINK_5222L.equals(strMakeModel)
                || CAMERA_DLINK_5029.equals(strMakeModel)
                || CAMERA_DLINK_DVS310.equals(strMakeModel)
            )
        {
            boolean bOk = false;
            String strUrl = m_strUrlRoot+"/vb.htm?language=ie&giooutalwayson=1:";
            strUrl += (value?"1":"0");
            String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
            // Only a response beginning with "OK" counts as success for the vb.htm request.
            if (null!=strResponse && strResponse.startsWith("OK")) bOk = true;
            
            // The gpioCtrl request is also sent when the vb.htm request fails, and for one model
            // always. In both cases the method then reports true.
            if (!bOk || CAMERA_DLINK_5222L.equals(strMakeModel))
            {
                String strUrl2 = m_strUrlRoot+"/dev/gpioCtrl.cgi?out1="+(value?"1":"0");        
                String strResponse2 = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
                return true;
            }
            else
            {
                return bOk;
            }
        }
        else
        {
            // Every other model uses only the gpioCtrl form and reports true whatever the
            // response.
            String strUrl = m_strUrlRoot+"/dev/gpioCtrl.cgi?out1="+(value?"1":"0");        
            String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            return true;
        }
    }

	/**
	 * Chooses how audio is carried. When audio arrives inside the video stream, a block-based G711
	 * handler is used. Otherwise the CGI audio endpoints are used, after their digest cache
	 * entries are filled in.
	 */
	@Override
	public AudioStub createAudio()
	{
        String strAudioUrlPlayback = m_strUrlRoot+"/audio/ACAS.cgi";
        
        String strAudioUrlRecord= m_strUrlRoot+"/dev/speaker.cgi";
        String strAudioUrlRecordAlternate= m_strUrlRoot+"/ipcam/speakstream.cgi";
        
        final AudioStub audioStub;
        if (_bHasAudioInVideoStream)
        {
            audioStub = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 2048);
        }
        else
        {
            // The cache key is looked up for a GET on the stream URL. getMjpegUrl may issue its
            // own probe request for the two alternate-path models.
            String strKeyDigest = DigestAuthUtils.getDigestCacheKeyMethod(getMjpegUrl(640, 480, true), getUsername(), getPassword(), "GET");
            // no digest cached for the video url, try the still image url
            if (null == strKeyDigest)
            {
                strKeyDigest = DigestAuthUtils.getDigestCacheKeyMethod(getJpegUrl(640, 480, false), getUsername(), getPassword(), "GET");
            }
            String strHeaderValue = DigestAuthUtils.getDigestCache(strKeyDigest);
            if (null!=strHeaderValue)
            {
                // reuse the cached digest challenge for the audio urls
                String strFakeResponseHeader = "WWW-Authenticate: Digest " + strHeaderValue + "\r\n\r\n";
                DigestAuthUtils.storeDigestCacheForResponse(strAudioUrlPlayback, getUsername(), getPassword(), "POST", strFakeResponseHeader);
                DigestAuthUtils.storeDigestCacheForResponse(strAudioUrlRecord, getUsername(), getPassword(), "POST", strFakeResponseHeader);
                DigestAuthUtils.storeDigestCacheForResponse(strAudioUrlRecordAlternate, getUsername(), getPassword(), "POST", strFakeResponseHeader);
            }
            audioStub = new AudioDlinkAcasSeries(strAudioUrlPlayback, strAudioUrlRecord, strAudioUrlRecordAlternate, getUsername(), getPassword());
        }

		return audioStub;
	}
    
    /**
     * Top-level extra buttons. getExtraButtonLabel maps a button index onto this array, and each
     * entry's label opens a submenu in getExtraButtonList.
     */
    final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = 
        {
            ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
            ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
            ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS,
            ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
        };
    /**
     * Patrol submenu; each entry is handled in extraButtonKeyDown.
     */
    final static ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = 
        {
            ExtraButtons.EXTRA_LABEL.PAN_HORZ,
            ExtraButtons.EXTRA_LABEL.PATROL,
            ExtraButtons.EXTRA_LABEL.STOP,
        };

    /**
     * Day/night mode submenu, sent through the irMode and alternate requests in
     * extraButtonKeyDown.
     */
    final static ExtraButtons.EXTRA_LABEL g_extraLabelsAcMode[] = 
        {
            ExtraButtons.EXTRA_LABEL.MODE_DEFAULT,
            ExtraButtons.EXTRA_LABEL.DAY_MODE,
            ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
        };

	
	/**
	 * Maps a top-level label to its submenu. The light and motion lists come from ExtraButtons,
	 * and any other label returns null.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] labels = null;
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
		{
			labels = g_extraLabelsPatrol;
		}
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
		{
			labels = ExtraButtons.g_extraLabelsLight;
		}
		else if (ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel))
		{
			labels = g_extraLabelsAcMode;
		}
        else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
        {
            labels = ExtraButtons.g_extraLabelsMotion;
        }
		return labels;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	/**
	 * Builds a primary URL and, for some cases, an alternate URL, then sends them in that order.
	 * The result is true whenever a primary URL exists, whatever either response says. Labels with
	 * no case here, such as the top-level option labels, send nothing and return false.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean bOk=false;

		String strMakeModel = getProvider().getCameraMakeModel();
		// Models in this group use different patrol commands for the alternate request of PAN_HORZ
		// and PATROL.
		boolean b5Series = CAMERA_DLINK_5605.equals(strMakeModel)
                || CAMERA_TRENDNET_612.equals(strMakeModel)
                || CAMERA_TRENDNET_602.equals(strMakeModel)
                || CAMERA_DLINK_5222L.equals(strMakeModel)
            ;

		String strUrl = null;
		String strAltUrl = null;
		switch (extra)
		{
		case PAN_HORZ:
			strUrl = m_strUrlRoot+"/cgi/ptdc.cgi?command=single_pan";
			if (b5Series)
			{
				strAltUrl = m_strUrlRoot+"/cgi/ptdc.cgi?command=pan_patrol";
			}
			else
			{
				strAltUrl = m_strUrlRoot+"/cgi/ptdc.cgi?command=pan-pan";
			}
			break;
		case PATROL:
			strUrl = m_strUrlRoot+"/cgi/ptdc.cgi?command=single_patrol";
			if (b5Series)
			{
				strAltUrl = m_strUrlRoot+"/cgi/ptdc.cgi?command=user_patrol";
			}
			else
			{
				strAltUrl = m_strUrlRoot+"/cgi/ptdc.cgi?command=pan_patrol";
			}
			break;
		case STOP:
			strUrl = m_strUrlRoot+"/cgi/ptdc.cgi?command=stop";
			break;
		case MOTION_OFF:
		case MOTION_ON:
			// Motion detection and the PIR setting are always switched together to the same value.
			boolean bOn = ExtraButtons.EXTRA_LABEL.MOTION_ON.equals(extra);
            if (CAMERA_DLINK_5222L.equals(getProvider().getCameraMakeModel())
                    || CAMERA_DLINK_5029.equals(getProvider().getCameraMakeModel())
                    || CAMERA_DLINK_2630L.equals(getProvider().getCameraMakeModel())
                    || CAMERA_DLINK_DVS310.equals(getProvider().getCameraMakeModel())
                )
            {
                // The four listed models set motion through vb.htm, and all others use the
                // mot_detect CGI. Turning motion on sends motionenable=1&pirenable=1.
                strUrl = m_strUrlRoot+String.format("/vb.htm?motionenable=%1$d&pirenable=%2$d", bOn?1:0, bOn?1:0);
            }
            else
            {
                strUrl = m_strUrlRoot+String.format("/eng/admin/mot_detect.cgi?enable=%1$d&pirEnable=%2$d", bOn?1:0, bOn?1:0);
            }
			break;
        case LIGHT_ON:
            strUrl = m_strUrlRoot+"/dev/ir_ctrl.cgi?ir=1";
            // Only the four listed models get an extra vb.htm IR request; the others send just the
            // ir_ctrl request.
            if (CAMERA_DLINK_5222L.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_5029.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_2630L.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_DVS310.equals(getProvider().getCameraMakeModel())
            )
            {
                strAltUrl = m_strUrlRoot+"/vb.htm?irledmode=1";
            }
            break;
        case LIGHT_OFF:
            strUrl = m_strUrlRoot+"/dev/ir_ctrl.cgi?ir=0";
            if (CAMERA_DLINK_5222L.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_5029.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_2630L.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_DVS310.equals(getProvider().getCameraMakeModel())
            )
            {
                strAltUrl = m_strUrlRoot+"/vb.htm?irledmode=0";
            }
            break;
        // Each mode pairs an irMode value with an alternate request. On a model outside the
        // four-model group, MODE_DEFAULT sends irMode=0 and then ICRMode=0.
        case MODE_DEFAULT:
            strUrl = m_strUrlRoot+"/eng/admin/adv_audiovideo.cgi?irMode=0";
            if (CAMERA_DLINK_5222L.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_5029.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_2630L.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_DVS310.equals(getProvider().getCameraMakeModel())             
            )
            {
                strAltUrl = m_strUrlRoot+"/vb.htm?dncontrolmode=0&irledmode=2";
            }
            else
            {
                strAltUrl = m_strUrlRoot+"/eng/admin/adv_icr.cgi?ICRMode=0";
            }
            break;
        case DAY_MODE:
            strUrl = m_strUrlRoot+"/eng/admin/adv_audiovideo.cgi?irMode=2";
            if (CAMERA_DLINK_5222L.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_5029.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_2630L.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_DVS310.equals(getProvider().getCameraMakeModel())             
            )
            {
                strAltUrl = m_strUrlRoot+"/vb.htm?dncontrolmode=1";
            }
            else
            {
                strAltUrl = m_strUrlRoot+"/eng/admin/adv_icr.cgi?ICRMode=1";
            }
            break;
        // On a model outside the four-model group, NIGHT_MODE sends irMode=3 and then ICRMode=2.
        // The four listed models send dncontrolmode=2 as the alternate instead.
        case NIGHT_MODE:
            strUrl = m_strUrlRoot+"/eng/admin/adv_audiovideo.cgi?irMode=3";
            if (CAMERA_DLINK_5222L.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_5029.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_2630L.equals(getProvider().getCameraMakeModel())
                || CAMERA_DLINK_DVS310.equals(getProvider().getCameraMakeModel())             
            )
            {
                strAltUrl = m_strUrlRoot+"/vb.htm?dncontrolmode=2";
            }
            else
            {
                strAltUrl = m_strUrlRoot+"/eng/admin/adv_icr.cgi?ICRMode=2";
            }
            break;
        default:
            break;
		}

		if (null!=strUrl)
		{
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// The alternate request is sent after the primary one even when the primary succeeded,
			// so both command forms reach the camera.
			if (null != strAltUrl)
			{
	            strResponse = WebCamUtils.loadWebCamTextManual(strAltUrl, getUsername(), getPassword(), 15000);
			}
			bOk = true;
		}
		
		return bOk;
	}

}
