/*
 * Axis camera driver that builds CGI URLs under m_strUrlRoot to fetch images and to send PTZ,
 * focus, iris, relay, trigger and audio-clip commands. When the view is not visible, each frame is
 * a single JPEG snapshot. When it is visible, a persistent MJPEG connection held in _s and _is is
 * opened lazily and read one frame per call, and lostFocus closes it. getBitmap probes resolution
 * types through getBitmapInternal until one yields an image, and that type is kept in
 * _iResolutionType. Sound-clip names are scraped once from the camera's view page and cached in
 * shared labels until discard clears them.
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
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraAxis extends CameraInterface.Stub
{
	/**
	 * Capability bits that the two-argument provider constructor passes to its superclass.
	 */
	static final int CAPABILITIES	= 54031;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{		
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		public CameraProvider(String strCategory, String strModel, int iCapabilities)
		{
			super(strCategory, strModel, iCapabilities);
		}
		@Override
		public String getComment()
		{
			return "For audio, select the g711 audio codec in camera's settings and password type to 'encrypted and unencrypted'.";
		}
	}
	
	public static final String CAMERA_AXIS_IP_CAM	= "Axis IP Camera";
	public static final String CAMERA_AXIS_WEB_CAM	= "Axis Web Cam";

	/**
	 * Each entry maps a make and model to the CAMERA_AXIS_IP_CAM driver name.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[]
		{
			new CompatibleMakeModel("Axis", "Axis P1346", CAMERA_AXIS_IP_CAM),
			new CompatibleMakeModel("Axis", "Axis P3314", CAMERA_AXIS_IP_CAM),
			new CompatibleMakeModel("Axis", "Axis P3344", CAMERA_AXIS_IP_CAM),
			new CompatibleMakeModel("Axis", "Axis 212", CAMERA_AXIS_IP_CAM),
			new CompatibleMakeModel("Axis", "Axis P3344", CAMERA_AXIS_IP_CAM),
			new CompatibleMakeModel("Axis", "Axis M3106", CAMERA_AXIS_IP_CAM),
		};
	}
	
	static final String URL_PATH_IMAGE 		= "/axis-cgi/jpg/image.cgi"; 
	static final String URL_PATH_MJPEG 		= "/axis-cgi/mjpg/video.cgi"; 
	
	/**
	 * Added only in the default resolution case, alongside a screen-sized resolution and fps=3.
	 */
	static final String DATE_CLOCK_PARAM	= "date=1&clock=1";

	/**
	 * Positional width and height, so format(RESOLUTION_PARAM, 640, 480) gives
	 * "resolution=640x480".
	 */
	static final String RESOLUTION_PARAM	= "resolution=%1$dx%2$d";
	
	@Override
	public void setBitOptions(long bitOptions)
	{
		super.setBitOptions(bitOptions);
		// Option bit 32 pins the resolution type to 6, so getBitmap skips probing and always
		// requests the camera's own resolution.
		if (isOptionSet(32L))
		{
			_iResolutionType	= 6;
		}
	}
	
	// returns null when the screen is too small for the requested resolution type
	String getJpegMjpegUrl(String strPath, int iType, int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl	= null;
		// Type 5 maps to 640x480 and 4 to 640x360. Type 3 maps to 800x600, and 1 and 2 map to
		// 1280x720 and 1280x1024, but these three need a screen at least that wide or null is
		// returned. Type 6 adds no query, and any other type, 0 included, asks for the screen
		// size. For example, type 0 on a 480x320 screen with the image path gives
		// "/axis-cgi/jpg/image.cgi?date=1&clock=1&resolution=480x320&fps=3".
		switch (iType)
		{
		case 5:
			{
				String strResolution	= String.format(RESOLUTION_PARAM, 640, 480);
				strPath	= String.format("%1$s?%2$s", strPath, strResolution);
			}
			break;
		case 4:
			{
				String strResolution	= String.format(RESOLUTION_PARAM, 640, 360);
				strPath	= String.format("%1$s?%2$s", strPath, strResolution);
			}
			break;
		case 3:
			{
				if (iScreenWidth < 800)
				{
					return strUrl;
				}
				String strResolution	= String.format(RESOLUTION_PARAM, 800, 600);
				strPath	= String.format("%1$s?%2$s", strPath, strResolution);
			}
			break;
		case 1:
			{
				if (iScreenWidth < 1280)
				{
					return strUrl;
				}
				String strResolution	= String.format(RESOLUTION_PARAM, 1280, 720);
				strPath	= String.format("%1$s?%2$s", strPath, strResolution);
			}
			break;
		case 2:
			{
				if (iScreenWidth < 1280)
				{
					return strUrl;
				}
				String strResolution	= String.format(RESOLUTION_PARAM, 1280, 1024);
				strPath	= String.format("%1$s?%2$s", strPath, strResolution);
			}
			break;
		case 6:
			{
				// camera's default resolution, scaled down locally
				getScaleState().setInitialScaleDown(1, 2);
			}
			break;
		default:
			{
				String strResolution	= String.format(RESOLUTION_PARAM, iScreenWidth, iScreenHeight);
				strPath	= String.format("%1$s?%2$s&%3$s&fps=3", strPath, DATE_CLOCK_PARAM, strResolution);
			}
			break;
		}
		
		strUrl	= m_strUrlRoot + strPath;
		return strUrl;
	}
	
	/**
	 * Open MJPEG socket and its stream, kept across calls while visible; both are null when no
	 * stream is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream			_is;
	/**
	 * Frame delimiter for the MJPEG stream, taken from the response headers when the stream opens.
	 */
	byte [] 			endMarker;
	
	/**
	 * -1 means no working type is known yet and getBitmap must probe; otherwise it is the last
	 * type that produced an image.
	 */
	int					_iResolutionType	= -1;
	
	/**
	 * Background calls first close any open stream through lostFocus and then fetch one JPEG.
	 * Foreground calls open the MJPEG stream only when none is open, then read one frame from it.
	 * A connection failure is logged and gives null. A successful image records iType as the
	 * working resolution type.
	 */
	public Bitmap getBitmapInternal(int iType, int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpOutput	= null;
		
		if (bIsVisible == false)
		{
			lostFocus();

			String strUrl	= getJpegMjpegUrl(URL_PATH_IMAGE, iType, iScreenWidth, iScreenHeight, bIsVisible);
			if (strUrl == null)
			{
				return null;
			}
			
			int iScaleDown	= getScaleState().getScaleDown(bIsVisible);
			bmpOutput	= WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else 
		{
			if (_is == null)
			{
				String strUrl	= getJpegMjpegUrl(URL_PATH_MJPEG, iType, iScreenWidth, iScreenHeight, bIsVisible);
				if (strUrl == null)
				{
					return null;
				}

				try
				{			
					_s	= WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is	= _s.getInputStream();
					
					List<Header> responseHeaders	= _s.getResponseHeadersMap();
					// The frame delimiter comes from CameraUtils, which receives the response
					// headers and END_MARKER.
					endMarker	= CameraUtils.getEndMarkerFromHeaders(responseHeaders, END_MARKER);
				}
				catch (Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			
			if (_is != null)
			{
				int iScaleDown	= getScaleState().getScaleDown(bIsVisible);

    			try
    			{
    				bmpOutput	= WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
    			}
    			catch (Exception e)
    			{
    				// a failed read is handled below by dropping the connection
    			}
    			
    			// Dropping the stream on a failed read or a thread interrupt makes the next
    			// visible call reconnect from scratch instead of reading a broken stream.
    			if (bmpOutput == null || Thread.currentThread().isInterrupted())
    			{
    				lostFocus();
    			}
			}

		}
		
		if (bmpOutput != null)
		{
			_iResolutionType	= iType;
		}
		return bmpOutput;
	}
	
    /**
     * Type 0 is tried first. If it fails and the thread is not cancelled, the type resets to -1
     * and every type from 0 to 6 is probed in order, type 0 included. A stored type other than 0
     * is reused with no fallback. For example, on a 1024-wide screen, if type 0 fails, types 1 and
     * 2 return null at once and the probe moves on to 800x600 at type 3.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
    	Bitmap bmpOutput	= null;
   		
    	if (_iResolutionType == 0)
    	{
    		bmpOutput	= getBitmapInternal(_iResolutionType, iScreenWidth, iScreenHeight, bIsVisible);
    		if (bmpOutput != null)
    		{
    			return bmpOutput;
    		}
    		else if (WebCamUtils.isThreadCancelled())
    		{
    			return bmpOutput;
    		}
    		
    		_iResolutionType	= -1;
    	}

    	// Probing stops at the first image or on cancellation. If none of the seven types works,
    	// null is returned and the type stays -1, so the next call probes again.
    	if (_iResolutionType == -1)
    	{
    		// try each resolution type until one yields an image
    		for (int i = 0; i <= 6; i++)
    		{
    			if (bmpOutput != null)
    			{
    				break;
    			}
    			else if (WebCamUtils.isThreadCancelled())
    			{
    				break;
    			}
    			
    			bmpOutput	= getBitmapInternal(i, iScreenWidth, iScreenHeight, bIsVisible);
    		}
    	}
    	else
    	{
    		bmpOutput	= getBitmapInternal(_iResolutionType, iScreenWidth, iScreenHeight, bIsVisible);
    	}
    	
		return bmpOutput;
    }
    
    /**
     * Playback and record endpoints are handed to AudioAxisSeries along with this camera's
     * credentials.
     */
    @Override
    public AudioStub createAudio()
	{
		String strUrlPlayback	= m_strUrlRoot + "/axis-cgi/audio/receive.cgi?httptype=singlepart";
		String strUrlRecord		= m_strUrlRoot + "/axis-cgi/audio/transmit.cgi";
		AudioStub	output	= new AudioAxisSeries(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		return output;
	}

    /**
     * Closing the stream and then the socket, and nulling both, is what lets getBitmapInternal
     * detect that it must reconnect.
     */
    @Override
    public void lostFocus()
    {
    	CloseUtils.close(_is);
    	_is	= null;

    	WebCamUtils.close(_s);
    	_s	= null;
    	
		super.lostFocus();
    }

	/**
	 * The response text is not checked, so true is returned even if the camera rejects the
	 * request.
	 */
	@Override 
    public boolean gotoHomePosition()
    {
		String strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=home";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    	return true;
    }

	@Override 
    public boolean gotoPreset(int iPreset)
    {
		// iPreset goes into the URL as is, so preset numbering follows the camera's server
		// presets.
		String strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?gotoserverpresetno=" + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    	return true;
    }
	
	@Override 
    public boolean setPreset(int iPreset)
    {
		String strUrl	= m_strUrlRoot + "/axis-cgi/com/ptzconfig.cgi?setserverpresetno=" + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    	return true;
    }
	
	/**
	 * Only the four handled directions send a move command; any other direction leaves the URL
	 * null and returns false.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean iReturn	= false;
		String strUrl	= null;
		switch (pan)
		{
		case Left:
			strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=left";
			break;
		case Right:
			strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=right";
			break;
		case Up:
			strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=up";
			break;
		case Down:
			strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=down";
			break;
		}
		
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			iReturn	= true;
		}
		return iReturn;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir)
	{
		boolean iReturn	= false;
		String strUrl	= null;
		switch (dir)
		{
		case IN:
			// Relative zoom steps of plus or minus 1000 per key press.
			strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=1000";
			break;
		case OUT:
			strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=-1000";
			break;
		}
		
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			iReturn	= true;
		}
		return iReturn;
	}
	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// The URL always targets output port 1, with "/" sent for true and "\" for false; success
		// means an HTTP 200 status.
		String strUrl	= m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:" + (value ? "/" : "\\");
		boolean output	= WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword()) == 200;
		return output;
	}

    /**
     * Top-level buttons; the last three open the sub-lists returned by getExtraButtonList.
     */
    static final ExtraButtons.EXTRA_LABEL [] g_extraLabels	= new ExtraButtons.EXTRA_LABEL []
    {
    	EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.AUTO_FOCUS, 
    	EXTRA_LABEL.FOCUS_INCR, EXTRA_LABEL.IRIS_DECR,
    	EXTRA_LABEL.AUTO_IRIS, EXTRA_LABEL.IRIS_INCR,
    	EXTRA_LABEL.LIGHT_OPTIONS, EXTRA_LABEL.TRIGGER_OPTIONS, 
    	EXTRA_LABEL.SOUND_OPTIONS
    };
	
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
    {
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    /**
     * Returns null for labels with no sub-list. The sound list may trigger a fetch of the camera's
     * view page on first use.
     */
    @Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) 
	{
    	ExtraButtons.EXTRA_LABEL[] output	= null;
    	if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
    	{
    		output	= ExtraButtons.g_extraLabelsLight;
    	}
    	else if (EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel))
    	{
    		output	= g_extraLabelsTrigger;
    	}
    	else if (EXTRA_LABEL.SOUND_OPTIONS.getLabel().equals(strLabel))
    	{
    		output	= getSoundLabels();
    	}
    	
		return output;
	}
    
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra)
	{
		String strUrl	= null;
    	switch (extra)
    	{
    	case FOCUS_DECR:
    		strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&rfocus=-2500";
    		break;
    	case AUTO_FOCUS:
    		strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&autofocus=on";
    		break; 
    	case FOCUS_INCR:
    		strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&rfocus=2500";
    		break;
    	case IRIS_DECR:
    		strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&riris=-250";
    		break;
    	case AUTO_IRIS:
    		strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&autoiris=on";
    		break; 
    	case IRIS_INCR:
    		strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&riris=250";
    		break;
    	case LIGHT_OFF:
			strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?backlight=off";
			break;
    	case LIGHT_ON:
    		strUrl	= m_strUrlRoot + "/axis-cgi/com/ptz.cgi?backlight=on";
    		break; 
    	case TRIGGER_OFF:
    		// Trigger buttons toggle virtual input 6 with the same "/" and "\" convention as
    		// setRelay.
    		strUrl	= m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:\\";
    		break;
    	case TRIGGER_ON:
    		strUrl	= m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:/";
    		break;
    	case SOUND1:
    	case SOUND2:
    	case SOUND3:
    	case SOUND4:
    	case SOUND5:
    	case SOUND6:
    	case SOUND7:
    	case SOUND8:
    	case SOUND9:
    		{
    			final String strLabel	= extra.getLabel();
    			// The label text after its first character is parsed as a number, defaulting to 1,
    			// and reduced by one, so a label whose remainder is "3" selects index 2 in
    			// _soundIds.
    			final int iSoundIndex	= StringUtils.toint(strLabel.substring(1), 1) - 1;
    			strUrl	= getSoundUrl(iSoundIndex);
    		}
    		break;
    		
    	}
    	
		// The command is sent and true returned without checking the response.
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
    static final ExtraButtons.EXTRA_LABEL [] g_extraLabelsTrigger	= new ExtraButtons.EXTRA_LABEL []
    {
    	EXTRA_LABEL.TRIGGER_OFF, EXTRA_LABEL.TRIGGER_ON,
    };
    
    /**
     * Parallel arrays: _soundIds[i] is the clip id for the button _soundLabels[i].
     */
    ExtraButtons.EXTRA_LABEL [] _soundLabels;
    int [] _soundIds;
    /**
     * The lookup runs only after "root_MediaClip_MaxGroups" is found past the page start. Each
     * following "root_MediaClip_M" entry gives a clip id, read up to the next underscore, and a
     * name, the quoted text after the next '="'. The scan then jumps past "_Type" for the next
     * entry, ending when no entry remains or 10 distinct ids are mapped. A repeated id overwrites
     * its earlier name. If nothing is found, the fields stay null and the next call fetches the
     * page again.
     */
    ExtraButtons.EXTRA_LABEL [] getSoundLabels()
    {
		if (_soundLabels == null)
		{
			String strUrl	= m_strUrlRoot + "/view/view.shtml";
			String strHtml	= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
			{
				int iStart	= StringUtils.indexOf(strHtml, "root_MediaClip_MaxGroups", 0, true);
				if (iStart > 0)
				{
					HashMap<Integer, String> mapIdsToNames	= new HashMap<Integer, String>();
					do
					{
						iStart	= StringUtils.indexOf(strHtml, "root_MediaClip_M", iStart, true);
						if (iStart < 0) break;
						
						int iEnd	= strHtml.indexOf("_", iStart);
						
						Integer soundId	= StringUtils.toInteger(strHtml.substring(iStart, iEnd), null);
						iStart	= StringUtils.indexOf(strHtml, "=\"", iEnd, true);
						iEnd	= strHtml.indexOf("\"", iStart);
						
						String strName	= strHtml.substring(iStart, iEnd);
						
						mapIdsToNames.put(soundId, strName);
						
						iStart	= strHtml.indexOf("_Type", iEnd);
					}
					while (mapIdsToNames.size() < 10)
					;
					
					if (mapIdsToNames.size() > 0)
					{
						ExtraButtons.EXTRA_LABEL [] defaultLabels	= ExtraButtons.g_extraLabelsSounds;
						
						_soundLabels	= new ExtraButtons.EXTRA_LABEL[mapIdsToNames.size()];
						_soundIds		= new int[mapIdsToNames.size()];
						int i = 0;
						// Labels are taken by position from the shared g_extraLabelsSounds and
						// renamed with clip names, in the HashMap's iteration order rather than
						// page order.
						for (Map.Entry<Integer, String>entry: mapIdsToNames.entrySet())
						{
							_soundLabels[i]	= defaultLabels[i];
							_soundLabels[i].setDescriptionOverride(entry.getValue());
							
							_soundIds[i] = entry.getKey();
							i++;
						}
					}
				}
			}
		}
		
    	return _soundLabels;
    }
    
    /**
     * Returns null when sounds were never loaded or the index is past the end of _soundIds.
     */
    String getSoundUrl(int iSoundIndex)
    {
    	String output	= null;
    	if (_soundIds != null && iSoundIndex < _soundIds.length)
    	{
    		int iSoundId	= _soundIds[iSoundIndex];
    		output	= m_strUrlRoot + "/axis-cgi/playclip.cgi?clip=" + iSoundId;
    	}
    	return output;
    }

	/**
	 * The sound labels are shared enum constants, so their description overrides are cleared
	 * before the cache is dropped; otherwise the clip names would outlive this camera.
	 */
	@Override
	public void discard() 
	{
		if (_soundLabels != null)
		{
			for (ExtraButtons.EXTRA_LABEL sound: _soundLabels)
			{
				sound.setDescriptionOverride(null);
			}
			_soundLabels	= null;
			_soundIds		= null;
		}
		super.discard();
	}
    
    public CameraAxis(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		// Initial scale state for the snapshot and stream paths; type 6 sets its own values in
		// getJpegMjpegUrl.
		getScaleState().setInitialScaleDown(1, 1);
	}

    /**
     * True because background frames come from single snapshots and foreground frames from the
     * MJPEG stream.
     */
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent()
    {
    	return true;
    }
}
