/*
 * Drives an HTTP camera family by issuing GET requests. Stills come from an image CGI keyed by a
 * zero-based stream number. Pan, presets, relay, IR light, motion detection and reboot are each a
 * single request through WebCamUtils with a 15000 limit, and a non-null reply counts as success.
 * getBitmap uses the last audio-ffmpeg frame when there is one; otherwise it probes streams and
 * remembers the first that answers in _iSnapType, so later calls request it directly. Extra
 * buttons form a three-entry top menu whose labels getExtraButtonList resolves to submenus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraZavioB7210 extends CameraInterface.Stub
{
    public static final String CAMERA_ZAVIO_V1100 = "Zavio V1100";
    public static final String CAMERA_ZAVIO_F3110 = "Zavio F3110";
    public static final String CAMERA_ZAVIO_B7210 = "Zavio B7210";
    public static final String CAMERA_ZAVIO_F3206 = "Zavio F3206";
    public static final String CAMERA_AIRLIVE_BU720 = "AirLive BU/DM-720";
    public static final String CAMERA_BEWARD_N500 = "Beward N500";
    public static final String CAMERA_ZAVIO_F3210 = "Zavio F3210";

	/**
	 * Each entry pairs a make and model with one of this class's model constants; for example
	 * "Zavio F3201" is paired with CAMERA_ZAVIO_F3206.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels( ) 
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Zavio", "Zavio F3201", CAMERA_ZAVIO_F3206),
				new CameraProviderInterface.CompatibleMakeModel("Zavio", "Zavio F3115", CAMERA_ZAVIO_F3110),
		};
	}

	public CameraZavioB7210(
    		CameraProviderInterface provider,
    		String urlRoot, String strUsername, String strPassword)
    {
		super(provider, urlRoot, strUsername, strPassword);
	}

    /**
     * Each top-level button is a submenu label that getExtraButtonList matches by its label text.
     */
    static final ExtraButtons.EXTRA_LABEL [] g_extraLabels = {
        ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
        ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
        ExtraButtons.EXTRA_LABEL.MORE_OPTIONS,
    };
    static final ExtraButtons.EXTRA_LABEL [] g_extraLabelsMore = {
        ExtraButtons.EXTRA_LABEL.REBOOT,
    };
    static final ExtraButtons.EXTRA_LABEL [] g_extraLabelsLight = {
        ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
        ExtraButtons.EXTRA_LABEL.LIGHT_ON,
        ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
    };
    
    static final int CAPABILITIES = 527;


    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Default is stream 4.";
		}

		public boolean isDvr() {
			return false;
		}
    }

    static final String URL_PATH_IMAGE = "/cgi-bin/view/image?pro_%1$d";
    static final String URL_PATH_RTSP = "/video.pro%1$s";

    /**
     * Builds the URL from the stream index, so iType 3 gives ".../image?pro_3", and scales down
     * according to visibility. _iSnapType is recorded only on a successful load, so a failed probe
     * does not overwrite it.
     */
    Bitmap getSnapshot(int iType, boolean bIsVisible)
    {
        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iType);
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        if (bmp != null) _iSnapType = iType;
    	return bmp;
    }
    
    /**
     * Holds -1 until a stream is chosen, and getBitmap probes while it is -1. It is set by a
     * successful getSnapshot and by the configured-instance branch of getBitmap.
     */
    int _iSnapType = -1;
    
	public Bitmap getBitmap(int width, int height, boolean bIsVisible) 
	{
		// An audio-ffmpeg frame, when available, skips the HTTP snapshot entirely.
		Bitmap bmp = getLastFrameFromAudioFfmpeg();
		if (bmp == null)
		{
	        if (_iSnapType == -1)
	        {
	        	if (!StringUtils.isEmpty(m_strCamInstance))
	        	{
	                // The index is stored before the fetch, so a configured stream is requested
	                // again on later calls even if this first snapshot returns null.
	                _iSnapType = getRealCamInstance(bIsVisible);
	                bmp = getSnapshot(_iSnapType, bIsVisible);
	        	}
	        	else if (!bIsVisible)
		        {
	        		// Not visible: try the streams from the highest down until one returns an image.
	        		int iStart = 3; 
	        		// The loop stops at the first non-null image. If stream 3 fails and 2 works,
	        		// indices 3 and then 2 are tried, and getSnapshot records 2.
	        		for (int i = iStart; i >= 0 && bmp == null; i--)
	        		{
	        			bmp = getSnapshot(i, bIsVisible);
	        		}	        	
		        }
	        	else
	        	{
	        		// Visible: try the streams in preferred order; the first that works is kept.
	                int [] channels = {2,1,0,3,};
	
	                // When visible, streams are tried in the order 2, 1, 0, 3. The first success
	                // is cached by getSnapshot, so later calls skip the probing.
	                for (int i = 0; i < channels.length && bmp == null; i++)
	                {
	                    bmp = getSnapshot(channels[i], bIsVisible);
	                }
	        	}
	        }
	        else
	        {
	            bmp = getSnapshot(_iSnapType, bIsVisible);
	        }
		}
        return bmp;
	}
	
    /**
     * Turns the one-based channel text into a zero-based index. For Beward N500 and Zavio F3210,
     * "3" gives 2 and the fallback is 2 - 1 = 1. For the other models, "1" gives 0, "3" gives 2
     * and is then raised to 3, and empty text keeps 3.
     */
    int getRealCamInstance(boolean bIsVisible)
    {
        final String strMakeModel = getProvider().getCameraMakeModel();
        int iCamInstance;
        if (CAMERA_BEWARD_N500.equals(strMakeModel) || CAMERA_ZAVIO_F3210.equals(strMakeModel))
        {
            iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;
        }
        else
        {
        	// Default is stream 4.
        	iCamInstance = 3;
        	if (!StringUtils.isEmpty(m_strCamInstance))
        	{
	            iCamInstance = StringUtils.toint(m_strCamInstance, 4) - 1;
	            // Stream 3 is mapped to stream 4.
	            if (iCamInstance == 2) iCamInstance = 3;
        	}
        }
        return iCamInstance;
    }

	
	/**
	 * Every PTZ command shares this prefix, including stream=2, and appends its action after the
	 * "&".
	 */
	static final String URL_PATH_PTZ = "/cgi-bin/view/ptzset?stream=2&";
	
	public boolean gotoHomePosition()
	{
        String strUrl = m_strUrlRoot + URL_PATH_PTZ + "move=home";
        // Only the presence of a reply is checked; its content is not inspected.
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	public boolean gotoPreset(int iPreset)
	{
        String strUrl = m_strUrlRoot + URL_PATH_PTZ + "gotoserverpresetno=" + iPreset;
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}
	
	/**
	 * Only Right, Left, Up and Down build a URL; any other direction sends nothing and returns
	 * false. The repeating move continues until panKeyUp sends move=stop.
	 */
	public boolean panKeyDown(PanDirection direction)
	{
		boolean b = false;
        String strUrl = null;
        switch (direction)
        {
        case Right: strUrl = m_strUrlRoot + URL_PATH_PTZ + "move=right&move=repeat"; break;
        case Left: strUrl = m_strUrlRoot + URL_PATH_PTZ + "move=left&move=repeat"; break;
        case Up: strUrl = m_strUrlRoot + URL_PATH_PTZ + "move=up&move=repeat"; break;
        case Down: strUrl = m_strUrlRoot + URL_PATH_PTZ + "move=down&move=repeat"; break;
        }
        if (strUrl != null)
        {
        	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        	b = strHtml != null;
        }
        return b;
	}

	/**
	 * Stop is sent whatever the direction, so it ends any move that panKeyDown started.
	 */
	public boolean panKeyUp(PanDirection direction)
	{
        String strUrl = m_strUrlRoot + URL_PATH_PTZ + "move=stop";
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}
	
	static final String URL_PATH_RELAY = "/cgi-bin/operator/param?action=update&Output.O0.DO=";

	/**
	 * Drives output O0 whatever relay number is passed: true sends H and false sends L.
	 */
	public boolean setRelay(int relay, boolean value)
	{
	    String strUrl = m_strUrlRoot + URL_PATH_RELAY + (value ? "H" : "L");
	    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
   		return strHtml != null;
	}
    
    @Override
    public EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }
    
    /**
     * Returns null for a submenu that matches none of the three labels, including a null submenu.
     */
    @Override
    public EXTRA_LABEL[] getExtraButtonList(String submenu)
    {
        EXTRA_LABEL [] labels = null;
        if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(submenu))
        {
            labels = g_extraLabelsLight;
        }
        else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(submenu))
        {
            labels = ExtraButtons.g_extraLabelsMotion;
        }
        else if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(submenu))
        {
        	labels = g_extraLabelsMore;
        }
        return labels;
    }

    static final String URL_PATH_LIGHT_OFF =
         "/cgi-bin/operator/param?action=update&ImageSource.I0.IR.Type=off";
    static final String URL_PATH_LIGHT_ON =
         "/cgi-bin/operator/param?action=update&ImageSource.I0.IR.Type=on";
    static final String URL_PATH_LIGHT_AUTO =
         "/cgi-bin/operator/param?action=update&ImageSource.I0.IR.Type=auto";
    
    static final String URL_PATH_MORE = "/cgi-bin/admin/reboot";
	static final String URL_PATH_MOTION =
		"/cgi-bin/admin/param?action=update&Motion.M0.Enabled=%1$s";
	
    /**
     * MOTION_ON and MOTION_OFF share one template filled with "yes" or "no", and REBOOT uses the
     * admin reboot path. For any other label strUrl stays null, so nothing is sent and false is
     * returned.
     */
    public boolean extraButtonKeyDown(EXTRA_LABEL extra)
    {
        boolean b = false;
        String strUrl = null;
        switch (extra)
        {
        case LIGHT_OFF: strUrl = m_strUrlRoot + URL_PATH_LIGHT_OFF; break;
        case LIGHT_ON: strUrl = m_strUrlRoot + URL_PATH_LIGHT_ON; break;
        case LIGHT_AUTO: strUrl = m_strUrlRoot + URL_PATH_LIGHT_AUTO; break;
        case MOTION_ON:
        case MOTION_OFF:
            strUrl = m_strUrlRoot +
                String.format(URL_PATH_MOTION, extra == EXTRA_LABEL.MOTION_ON ? "yes" : "no");
            break;
        case REBOOT:
            strUrl = m_strUrlRoot + URL_PATH_MORE;
            break;
        }
        if (strUrl != null)
        {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            b = strHtml != null;
        }
        return b;
    }
}
