/*
 * Drives a family of network cameras over HTTP. getBitmap picks how to fetch a frame: a
 * single-image request, a persistent MJPEG socket, or a backup snapshot URL. It falls back to the
 * snapshot URL once when a frame can't be read. The open socket `_s` and its `endMarker` are kept
 * between calls until lostFocus closes them. PTZ, focus, light, brightness and relay commands are
 * each one CGI request, and their success is whether a response body came back. Flip and image
 * settings are read once from the camera settings page, cached in fields, and reused when building
 * later requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraCompro extends CameraInterface.Stub
{
	public static final String CAMERA_COMPRO_IP550 = "Compro IP550";
	public static final String CAMERA_COMPRO_IP540 = "Compro IP540";
	public static final String CAMERA_COMPRO_IP530 = "Compro IP530";
	public static final String CAMERA_COMPRO_IP570 = "Compro IP570";
	public static final String CAMERA_COMPRO_IP55_60 = "Compro IP55/60";
	public static final String CAMERA_COMPRO_IP50_70 = "Compro IP50/70";
	public static final String CAMERA_COMPRO_IP350 = "Compro IP350";
	public static final String CAMERA_COMPRO_TN500 = "Compro TN500";
	public static final String CAMERA_COMPRO_TN50 = "Compro TN50";	
	public static final String CAMERA_COMPRO_NC150_420_500 = "Compro NC150/420/500";	
	public static final String CAMERA_ZYXEL_IPC2605N = "ZyXEL IPC2605N";
	public static final String CAMERA_ZYXEL_IPC36XX_46XX = "ZyXEL IPC36xx/46xx";
	public static final String CAMERA_PROCCTV_P_SERIES = "PROCCTV CamView P Series";
	
	/**
	 * Maps other vendors' model names onto this driver's model constants, so those cameras use
	 * this class.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel[] output = 
			{
			new CameraProviderInterface.CompatibleMakeModel("APER", "APER IP60/70/540", CAMERA_COMPRO_IP50_70),
			new CameraProviderInterface.CompatibleMakeModel("SecureForLess", "SecureForLess SFL1818", CAMERA_COMPRO_IP350),
			};
		return output;
	}
	
	final static int CAPABILITIES = 21279;
	
	static final String URL_PATH_IMAGE_MJPEG_MODE = "/mjpegStreamer.cgi";
	static final String URL_PATH_STREAM2_MJPEG = "/cgi-bin/push_mjpeg.cgi";
	static final String URL_PATH_IMAGE_H264_MODE = "/snapshot.jpg";
	
    public CameraCompro(CameraProviderInterface provider, String strUrlRoot,
    		String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }
    
    /**
     * Bit 32 is re-read on every call, so this resets any backup mode that getBitmap switched on
     * by itself.
     */
    @Override
    public void setBitOptions(long bitOptions)
    {
        super.setBitOptions(bitOptions);
        
        // option bit 32: use the backup (snapshot) url
        _bUseBackupUrl = isOptionSet(32L);
    }
	
	/**
	 * Set by option bit 32, or by getBitmap after a failed primary fetch; once true it stays true
	 * until setBitOptions runs again.
	 */
	boolean _bUseBackupUrl = false;

	@Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
                            boolean bIsVisible)
    {		
		// A frame from the audio/ffmpeg path takes priority; the HTTP paths below run only when
		// that yields null.
		Bitmap output = getLastFrameFromAudioFfmpeg();
		
		if (output == null)
		{
	        // m_strCamInstance selects the stream, and a value that doesn't parse counts as 1.
	        // Stream 1 is fetched as one image per request; any other number uses the streaming
	        // socket below.
	        int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
	        // When not visible, always use stream 1, so the background path never holds a socket
	        // open.
	        if (bIsVisible == false)
	            iCamInstance = 1;
	        
			String strPath = (iCamInstance == 1) ? URL_PATH_IMAGE_MJPEG_MODE :
				URL_PATH_STREAM2_MJPEG;
			boolean bIsJpeg = (iCamInstance == 1) ? true : false;
			
			String strUrl = m_strUrlRoot + strPath;
			
			if (_bUseBackupUrl != false)
			{
				strUrl = m_strUrlRoot + URL_PATH_IMAGE_H264_MODE;
				bIsJpeg = true;
				
				// In backup mode the settings page is fetched before the snapshot; if it returns
				// nothing, no snapshot is tried.
				String strUpdateUrl = m_strUrlRoot + "/cgi-bin/view/ss.cgi";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUpdateUrl,
					getUsername(), getPassword(),
					15000);
					
				if (strHtml == null)
					return null;
			}
		    
			if (bIsJpeg != false)
			{
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, 
						getUsername(), getPassword(), iScaleDown);
			}
			else
			{
		        // open socket, send http header and read header
		        if (_s == null)
		        {
		            try
		            {
		            	_s = WebCamUtils.createSocketResponse(strUrl,
								                    getUsername(), getPassword(),
								                    null, WebCamUtils.READ_TIMEOUT,
								                    null, true);
	
		            	List<Header> headers = _s.getResponseHeadersMap();
		            	// The frame delimiter comes from the response headers, with
		            	// END_MARKER_BINARY as the default. Any exception leaves `_s` null, and
		            	// this call then yields no frame.
		            	endMarker = CameraUtils.getEndMarkerFromHeaders(headers, 
		            			END_MARKER_BINARY);
		            }
		            catch (Exception e)
		            {
		            }
		        }
		        
		        if (_s != null)
		        {
					final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					
		        	try
		        	{
		        		InputStream is = _s.getInputStream();
		        		
		        		output = WebCamUtils.readBitmapFromInputStreamMjpeg
			            (is, false, iScaleDown, endMarker, null, 0);
		        	}
		        	catch (Exception e)
		        	{
		        		
		        	}
		        	
		            // Drops the socket after a failed read or an interrupt, so the next call
		            // reconnects from scratch.
		            if (output == null || 
		                Thread.currentThread().isInterrupted())
		                lostFocus();
		        }	
			}
				
			// Retries once through the snapshot URL. The recursive call sees `_bUseBackupUrl` true
			// and cannot recurse again. A failure in backup mode simply returns null.
			if (output == null && _bUseBackupUrl == false &&
				Thread.currentThread().isInterrupted() == false)
			{
				_bUseBackupUrl = true;
				
				output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
    	
		return output;
	}
	byte[] endMarker;
	
	/**
	 * Closes and clears the held stream, so the next getBitmap opens a fresh socket.
	 */
	@Override
	public void lostFocus()
    {
    	WebCamUtils.close(_s);
    	_s = null;
    }

	@Override
	public boolean gotoHomePosition()
	{
    	String strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=home";
		String text = WebCamUtils.loadWebCamTextManual(strUrl,
			getUsername(), getPassword(),
			15000);
		return text != null;
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
    	String strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?gotoPresetPoint=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl,
			getUsername(), getPassword(),
			15000);
		return text != null;
	}
		
	@Override
	public boolean panKeyDown(final PanDirection dir)
	{
		boolean output = false;
		
    	String strUrl = null;
    	
		// Only the four listed directions have a URL; any other direction leaves strUrl null and
		// returns false without a request.
		switch (dir)
		{
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=left";
    		break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=down";
			break;
		}

    	if (strUrl != null)
    	{			
			String text = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(),
				15000);
			output = (text != null);
    	}
    	
    	return output;   
    }
	
	@Override
	public boolean zoomKeyDown(final ZOOM dir)
	{
		boolean output = false;
		
        String strUrl = null;

        // Any value other than IN or OUT sends nothing and returns false.
        switch (dir)
        {
        case IN:
            strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=rZoomIn";
        	break;
        case OUT:
            strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=rZoomOut";
            break;
        }

        if (strUrl != null)
        {			
			String text = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(),
				15000);
			output = (text != null);
        }

        return output;   
    }
	
	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// Only device 0 is addressed; value true sends Enable=1, false sends Enable=0.
		String strUrl = m_strUrlRoot + "/cgi-bin/view/digitalio.cgi?device=0&Enable=" +
			(value ? "1" : "0");
		String text = WebCamUtils.loadWebCamTextManual(strUrl,
			getUsername(), getPassword(),
			15000);
		
		return text != null;
	}

	WebCamUtils.CreateSocketResponse _s;
	
    @Override
    public AudioStub createAudio()
    {
        String strUrlRecord = m_strUrlRoot + "/cgi-bin/fifo.cgi";
        AudioStub output = new AudioComproIpSeries(m_strUrlRoot,
            strUrlRecord, getUsername(), getPassword());
        
        return output;
    }
    
    /**
     * -1 means not yet read. Once set to 0 or 1 by either reader below, neither method fetches the
     * settings page again.
     */
    int _iFlipMode = -1;
    
    /**
     * Returns "flip=0\r\n" when the page showed the flip box checked, else "". It is added to POST
     * bodies so they carry the camera's flip state.
     */
    String getFlipModeAppend()
    {
    	String output = "";
    	
    	if (_iFlipMode < 0)
    	{
    		String strUrl = m_strUrlRoot + "/cgi-bin/camera/camera.cgi";
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
                getUsername(), getPassword(), 15000);     

            String strFlip = StringUtils.getValueBetween(strHtml,
            	"flip\" type=\"checkbox\" value=\"0\" ", "/>");
            // Any text other than exactly "checked" between the markers, including none, counts as
            // not flipped (0).
            _iFlipMode = StringUtils.equals(strFlip, "checked") ?  1 : 0;
    	}
    	
        if (_iFlipMode == 1)
        	output = "flip=0\r\n";
    	
    	return output;
    }
    
    /**
     * Cached settings-page values; -1 means missing or unparsable, and those keys are left out of
     * the query.
     */
    int _iBrig = -1;
    int _iShar = -1;
    int _iCont = -1;
    int _iSatu = -1;

    /**
     * Builds an "&"-joined query from the cached values. The settings page is read only while
     * `_iFlipMode` is still -1. If getFlipModeAppend already set it, these four values stay -1 and
     * are left out.
     */
    String getTn500GetString(int iBrigOffset, int iLight)
    {
    	StringBuilder output = new StringBuilder();
    	// get defaults
    	if (_iFlipMode < 0)
    	{
    		String strUrl = m_strUrlRoot + "/cgi-bin/camera/camera.cgi";
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
                getUsername(), getPassword(), 15000);
            
            String strFlip = StringUtils.getValueBetween(strHtml, 
            	"flip\" type=\"checkbox\" value=\"0\" ", "/>");
            _iFlipMode = StringUtils.equals(strFlip, "checked") ?  1 : 0;
            _iBrig = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"brig\" size=\"2\" value=\"", "\""), -1);
            _iShar = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"shar\" size=\"2\" value=\"", "\""), -1);
            _iCont = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"cont\" size=\"2\" value=\"", "\""), -1);
            _iSatu = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"satu\" size=\"2\" value=\"", "\""), -1);
    	}
    	
    	if (_iBrig >= 0)
    	{
    		// The offset is stored back into `_iBrig`, so repeated presses accumulate. Example: 95
    		// plus 10 gives 105, clamped to 100, giving "brig=100".
    		_iBrig += iBrigOffset;
    		_iBrig = Math.max(0, Math.min(100, _iBrig));
    		
    		StringUtils.appendWithSeparator(output, "&", "brig=" + _iBrig);
    	}

    	if (_iShar >= 0)
    		StringUtils.appendWithSeparator(output, "&", "shar=" + _iShar);
    	
    	if (_iCont >= 0)
    		StringUtils.appendWithSeparator(output, "&", "cont=" + _iCont);
    	
    	if (_iSatu >= 0)
    		StringUtils.appendWithSeparator(output, "&", "satu=" + _iSatu);
    	
        if (_iFlipMode == 1)
        	StringUtils.appendWithSeparator(output, "&", "flip=0");
        
        // iLight -1 leaves ir_control out. Example: brig=50, shar=5, no cont or satu, flip 1 and
        // light 2 give "brig=50&shar=5&flip=0&ir_control=2".
        if (iLight >= 0)
        	StringUtils.appendWithSeparator(output, "&", "ir_control=" + iLight);

    	return output.toString();
    }

	/**
	 * The order here is the buttonIndex order used by getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.PATROL,
	};

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight =
	{
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	/**
	 * Only the light-options label opens a submenu; every other label returns null.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] output = null;

		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsLight;

		return output;
	}
	
	/**
	 * Local brightness for non-TN500 models, sent as "b=". It never drops below 10 and has no
	 * upper limit here.
	 */
	int m_iBrightness = 10;
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		
		String strPath = null;
		String strPost = null;
		int iOffset = 0;
		boolean bSendBrightness = false;
		
		switch (extra)
		{
		// Falls through on purpose: INCR sets +10, then the shared block sets -10 only for DECR.
		// Example: 10 goes to 20 on INCR, while DECR from 10 gives max(10, 0) = 10.
		case BRIGHTNESS_INCR:
			iOffset = 10;
		case BRIGHTNESS_DECR:
		{
			if (extra == ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR)
				iOffset = -10;
			
			String strMakeModel = getProvider().getCameraMakeModel();
		    if (CAMERA_COMPRO_TN500.equals(strMakeModel))
		    {
		    	strPath = "/cgi-bin/camera/camera_setting.cgi?" +
					getTn500GetString(iOffset, -1);
		    }
		    else
		    {
		    	m_iBrightness = Math.max(10, m_iBrightness + iOffset);
		    	bSendBrightness = true;
			}
	    	break;
		}
		case FOCUS_DECR:
			strPath = "/cgi-bin/view/cammove.cgi?move=nFocus";
			break;
		case FOCUS_INCR:
			strPath = "/cgi-bin/view/cammove.cgi?move=fFocus";
			break;
		case LIGHT_OFF:  // 0
		case LIGHT_ON: // 1
		case LIGHT_AUTO: // 2
		{
			// Light codes sent to the camera: off is 0, on is 1, auto is 2.
			int iLight = 0;
			if (extra == ExtraButtons.EXTRA_LABEL.LIGHT_AUTO)
				iLight = 2;
			else if (extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON)
				iLight = 1;
			
			String strMakeModel = getProvider().getCameraMakeModel();
		    if (CAMERA_COMPRO_TN500.equals(strMakeModel))
		    {
		    	strPath = "/cgi-bin/camera/camera_setting.cgi?" +
						getTn500GetString(0, iLight);
		    }
		    else
		    {
		    	// Other models take the light setting as a POST body. Example: on with flip
		    	// checked gives "ir_control=1\r\nflip=0\r\n".
		    	strPost = "ir_control=" + iLight + "\r\n" + getFlipModeAppend();
		    }
			break;
		}
		case PATROL:
			strPath = "/cgi-bin/view/cammove.cgi?move=patrol";
			break;
		}
		
		// At most one request is sent, chosen in this order: the brightness URL, then the GET
		// path, then the POST body. A label with none of these returns false.
		if (bSendBrightness != false)
		{
			String strUrl = m_strUrlRoot + "/cgi-bin/view/bright.cgi?b=" + m_iBrightness;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
						
			output = strHtml != null;
		}
		else
		if (strPath != null)
		{
			String strUrl = m_strUrlRoot + strPath;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}
		else if (strPost != null)
		{
			String strUrl = m_strUrlRoot + "/cgi-bin/camera/camera_setting.cgi";
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl,
				getUsername(), getPassword(),
				15000, strPost);
			output = strHtml != null;
		}
		
		return output;
	}
	
	/**
	 * Returns true because a hidden camera is forced to stream 1, so background and foreground
	 * fetches differ.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
	
	public static class CameraProvider
	extends CameraProviderInterface.ClassStub
	{	
		/**
		 * Registers the model under the CAPABILITIES bit set shared by every provider of this
		 * class.
		 */
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override 
		public String getComment()
		{
			return "Enter stream number in Ch.# field. Select g711u audio and set RTSP port to be same on LAN and WAN side.";
		}
	}
}
