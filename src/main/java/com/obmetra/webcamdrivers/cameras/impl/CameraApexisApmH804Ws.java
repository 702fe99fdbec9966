/*
 * Drives a family of network cameras that share one CGI command set: snapshot and MJPEG stream
 * URLs, pan/tilt, zoom, presets, a relay, and extra buttons for focus, iris, patrol, stop and
 * motion detection. Each command appends a path to m_strUrlRoot, fills the URL-encoded username
 * and password into the %1$s and %2$s placeholders with String.format, and sends it through
 * WebCamUtils.loadWebCamTextManual with a 15000 ms timeout. Success means only that a non-null
 * reply came back. Pan and zoom key-down requests are bracketed by downCmdStart and downCmdEnd,
 * while key-up calls upCmdStart(100) and then sends the stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraApexisApmH804Ws extends CameraStubMjpeg {
	final static String TAG = CameraApexisApmH804Ws.class.getSimpleName();

	/**
	 * Placeholder %1$s takes the encoded username and %2$s the encoded password, filled by
	 * String.format in getJpegUrl and getMjpegUrl.
	 */
	final static String URL_PATH_IMAGE = "/cgi-bin/video_snapshot.cgi?user=%1$s&pwd=%2$s";
	final static String URL_PATH_MJPEG =  "/cgi-bin/videostream.cgi?user=%1$s&pwd=%2$s"; 
	
	public static final String CAMERA_APEXIS_H_SERIES = "Apexis H Series";
	public static final String CAMERA_LOFTEK_AEGIS = "Loftek Aegis";
	public static final String CAMERA_APEXIS_APM_H804_WS = "Apexis APM-H804-WS";
	public final static String CAMERA_X10_AIRSIGHT_XX39 = "X10 AirSight XX39";
	public final static String CAMERA_X10_XX69A = "X10 AirSight XX69A";
	
	public final static String CAMERA_HOOTOO_HT_IP306 ="HooToo HT-IP306";
	public final static String CAMERA_ALLNET_ALL2212 = "Allnet ALL2212";

	/**
	 * Capability mask handed to the provider stub by CameraProvider.
	 */
	static final int CAPABILITIES = 33551;
	
	public final static String CAMERA_SUMMPLE_S610 = "Sumpple S610";

	public final static String CAMERA_APEXIS_AH9063CW = "Apexis AH9063CW";
	public final static String CAMERA_7LINKS_IPC770HD = "7Links IPC-770HD";
	public final static String CAMERA_LOGILINK_WC0048 = "Logilink WC0048";
	public CameraApexisApmH804Ws(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Each entry pairs another brand and model with one of the model-name constants above, given
	 * as the third argument.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel[] out =
		{
				new CameraProviderInterface.CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Dvrcamx",CAMERA_HOOTOO_HT_IP306),
				new CameraProviderInterface.CompatibleMakeModel("TMEZON", "TMEZON 720P Onvif",CAMERA_HOOTOO_HT_IP306),
				new CameraProviderInterface.CompatibleMakeModel("Pyle", "Pyle PIPCAM8",CAMERA_ALLNET_ALL2212),
				new CameraProviderInterface.CompatibleMakeModel("Apexis", "Apexis AH8034BW",CAMERA_APEXIS_AH9063CW),
new CameraProviderInterface.CompatibleMakeModel("Mi Casa Verde", "Mi Casa Verde Vistacam HD",CAMERA_7LINKS_IPC770HD), 

		};
		return (out);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Screen size and visibility are ignored, so the URL is the same for every caller.
		String strUrl = m_strUrlRoot;
		strUrl += String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		return (strUrl);
	}//getJpegUrl
	
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot;
		strUrl += String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		return (strUrl);
	}//getMjpegUrl
	
	
	@Override
	public boolean gotoHomePosition() 
	{
		String strUrl = m_strUrlRoot;
		// cmd=11 is the home-position command, the same code path as the other type=0 motion
		// commands.
		strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=11&user=%1$s&pwd=%2$s";
		strUrl = String.format(strUrl, getUsernameUrlEncoded(),getPasswordUrlEncoded());
		String strText = WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(), 
				15000);
		return (strText != null);
	}//gotoHomePosition

	@Override
	public boolean gotoPreset(int iPreset) 
	{
		String strUrl = m_strUrlRoot;
		// Callers number presets from 1 while the camera expects 0-based codes, so preset 1 sends
		// cmd=0 and preset 3 sends cmd=2; type=2 recalls a preset.
		strUrl += "/cgi-bin/decoder_control.cgi?type=2&cmd=" + (iPreset-1) + "&user=%1$s&pwd=%2$s";
		strUrl = String.format(strUrl, getUsernameUrlEncoded(),getPasswordUrlEncoded());
		String strText = WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(), 
				15000);
		return (strText != null);
	}
	
	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot;
		// Same 1-based to 0-based shift as gotoPreset, but type=1 stores the current position into
		// the preset.
		strUrl += "/cgi-bin/decoder_control.cgi?type=1&cmd=" + (iPreset-1) + "&user=%1$s&pwd=%2$s";
		strUrl = String.format(strUrl, getUsernameUrlEncoded(),getPasswordUrlEncoded());
		String strText = WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(), 
				15000);
		return (strText != null);
	}//setPreset
	
	@Override
	public boolean panKeyDown(PanDirection pan) 
	{
		// A direction not handled by the switch leaves strUrl null, so no request is sent and
		// false is returned.
		boolean bIsOk = false;
		String strUrl = null;
		switch(pan)
		{
			case Left:
			{
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=2&user=%1$s&pwd=%2$s";
			}break;
			case Right:
			{
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=3&user=%1$s&pwd=%2$s";
			}break;
			case Up:
			{
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=0&user=%1$s&pwd=%2$s";
			}break;
			case Down:
			{
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=1&user=%1$s&pwd=%2$s";
			}break;
		}//pan
		if(strUrl != null)
		{
			// Formatting happens after concatenation because the credential placeholders sit in
			// the appended path.
			strUrl = String.format(strUrl, getUsernameUrlEncoded(),getPasswordUrlEncoded());
			// downCmdStart runs before the request and downCmdEnd gets the request outcome, so the
			// two always pair up once a URL was chosen.
			downCmdStart();
			String strText = WebCamUtils.loadWebCamTextManual(
					strUrl, getUsername(), getPassword(), 
					15000);
			bIsOk = (strText != null);
			downCmdEnd(bIsOk);
		}
		return (bIsOk);
	}//panKeyDown

	@Override
	public boolean panKeyUp(PanDirection pan) 
	{
		// upCmdStart(100) runs before the stop request and its result is not checked.
		upCmdStart(100);
		String strUrl = m_strUrlRoot;
		// cmd=10 stops motion regardless of which direction was pressed; zoomKeyUp sends the same
		// command.
		strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=10&user=%1$s&pwd=%2$s";
		strUrl = String.format(strUrl, getUsernameUrlEncoded(),getPasswordUrlEncoded());
		String strText = WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(), 
				15000);
		return (strText != null);
	}//panKeyUp
	

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) 
	{
		boolean bIsOk = false;
		// The make/model string comes from the provider, so the zoom swap below depends on how the
		// provider was configured.
		String strMakeModel = getProvider().getCameraMakeModel();
		// this model has its zoom directions reversed
		if(CAMERA_SUMMPLE_S610.equals(strMakeModel))
		{
			if(dir == CameraInterface.ZOOM.IN)
			{
				dir = CameraInterface.ZOOM.OUT;
			}
			else 
			{
				dir = CameraInterface.ZOOM.IN;
			}
		}
		String strUrl = null;
		switch(dir)
		{
			case IN:
			{
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=7&user=%1$s&pwd=%2$s";
			}break;
			case OUT:
			{
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=6&user=%1$s&pwd=%2$s";
			}break;
		}//zoom
		// Stays null only if dir matched neither case, in which case nothing is sent and false is
		// returned.
		if(strUrl != null)
		{
			strUrl = String.format(strUrl, getUsernameUrlEncoded(),getPasswordUrlEncoded());
			downCmdStart();
			String strText = WebCamUtils.loadWebCamTextManual(
					strUrl, getUsername(), getPassword(), 
					15000);
			bIsOk = (strText != null);
			downCmdEnd(bIsOk);
		}//strUrl
		return (bIsOk);
	}//zoomKeyDown
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) 
	{
		upCmdStart(100);
		String strUrl = m_strUrlRoot;
		strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=10&user=%1$s&pwd=%2$s";
		strUrl = String.format(strUrl, getUsernameUrlEncoded(),getPasswordUrlEncoded());
		String strText = WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(), 
				15000);
		return (strText != null);
	}//zoomKeyUp
	
	
	@Override
	public boolean setRelay(int iRelay, boolean value) 
	{
		
		String strUrl = m_strUrlRoot;
		// iRelay is not used, so every call drives the same output; value true sends cmd=1 and
		// false sends cmd=0.
		strUrl += "/cgi-bin/decoder_control.cgi?type=3&cmd=" + (value ? 1 : 0) + "&user=%1$s&pwd=%2$s";
		strUrl = String.format(strUrl, getUsernameUrlEncoded(),getPasswordUrlEncoded());
		String strText = WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(), 
				15000);
		return (strText != null);
	}//setRelay

	/**
	 * Array order fixes the button indices resolved through ExtraButtons: index 0 is FOCUS_DECR
	 * and index 8 is MOTION_ON.
	 */
	static final EXTRA_LABEL[] g_extraLabels = 
	{
			EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.FOCUS_INCR,
			EXTRA_LABEL.IRIS_DECR, EXTRA_LABEL.IRIS_INCR,
			EXTRA_LABEL.PAN_HORZ, EXTRA_LABEL.PAN_VERT,
			EXTRA_LABEL.STOP,
			EXTRA_LABEL.MOTION_OFF, EXTRA_LABEL.MOTION_ON
			
			
	};//g_extraLabels
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) 
	{
		return (ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex));
	}
	
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) 
	{
		boolean bIsOk = false;
		// strUrl2 is set only for STOP, which needs two requests.
		String strUrl = null, strUrl2 = null;
		switch(extra)
		{
			case FOCUS_DECR:
			{
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=4&user=%1$s&pwd=%2$s";
			}break;
			case FOCUS_INCR:
			{
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=5&user=%1$s&pwd=%2$s";
			}break;
			case IRIS_DECR:
			{
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=8&user=%1$s&pwd=%2$s";
			}break;
			case IRIS_INCR:
			{
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=9&user=%1$s&pwd=%2$s";
			}break;
			case PAN_HORZ:
			{
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=17&user=%1$s&pwd=%2$s";
			}break;
			case PAN_VERT:
			{
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=18&user=%1$s&pwd=%2$s";
			}break;
			case STOP:
			{
				// STOP sends cmd=19 and then cmd=20 through the second URL.
				strUrl = m_strUrlRoot;
				strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=19&user=%1$s&pwd=%2$s";
				
				strUrl2 = m_strUrlRoot;
				strUrl2 += "/cgi-bin/decoder_control.cgi?type=0&cmd=20&user=%1$s&pwd=%2$s";
			}break;
			case MOTION_OFF:
			case MOTION_ON:
			{
				// read the current motion settings; if present, use the extended setter and keep the other values
				strUrl = m_strUrlRoot;
				// This read request is formatted with credentials and sent at once, separately
				// from the shared send step below.
				strUrl += String.format("/cgi-bin/get_params.cgi?type=16&user=%1$s&pwd=%2$s", getUsernameUrlEncoded(),getPasswordUrlEncoded());
				String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
				
				String byMotionSensitive = StringUtils.getValueBetween(strText, "byMotionSensitive=", ";");
				// When a sensitivity value is found, the extended setter is used and the other
				// settings read back are copied into it so they keep their current values.
				// Detection region 0 is fixed to 0,0 to 320,240, and regions 1 and 2 are set to
				// zero.
				if(!StringUtils.isEmpty(byMotionSensitive))
				{
					String mtimeout = StringUtils.getValueBetween(strText, "mtimeout=", ";");
					String msdrec_enable = StringUtils.getValueBetween(strText, "msdrec_enable=", ";");
					String mmail_enable = StringUtils.getValueBetween(strText, "mmail_enable=", ";");
					String mftp_enable = StringUtils.getValueBetween(strText, "mftp_enable=", ";");
					String mcloud_enable = StringUtils.getValueBetween(strText, "mcloud_enable=", ";");
					String malarmout_enable = StringUtils.getValueBetween(strText, "malarmout_enable=", ";");
					
					// %1$d takes 1 for MOTION_ON and 0 for MOTION_OFF, and %2$s to %8$s take the
					// values just read, so credentials cannot be filled in this call.
					strUrl = String.format("/cgi-bin/hisi_set_motion_alarm.cgi?motion_enable=%1$d&motion_level=%2$s&start_x0=0&start_y0=0&end_x0=320&end_y0=240&start_x1=0&start_y1=0&end_x1=0&end_y1=0&start_x2=0&start_y2=0&end_x2=0&end_y2=0&mtimeout=%3$s&msdrec_enable=%4$s&mmail_enable=%5$s&mftp_enable=%6$s&mcloud_enable=%7$s&malarmout_enable=%8$s",
												((extra == EXTRA_LABEL.MOTION_ON) ? 1 : 0),
												byMotionSensitive,
												mtimeout,
												msdrec_enable,
												mmail_enable,
												mftp_enable,
												mcloud_enable,
												malarmout_enable
										 );
					// The credential placeholders are appended after that first format so that the
					// shared format step below fills them. The five trigger levels are fixed
					// values.
					strUrl = m_strUrlRoot + strUrl + "&user=%1$s&pwd=%2$s&motion_trigger_0=120&motion_trigger_1=90&motion_trigger_2=60&motion_trigger_3=30&motion_trigger_4=10";
				}
				else
				{
					strUrl = m_strUrlRoot;
					// Fallback when no sensitivity value was read: only the enable flag is sent,
					// through the basic setter.
					strUrl += "/cgi-bin/set_motion_alarm.cgi?motion_enable=" + ((extra == EXTRA_LABEL.MOTION_ON) ? "1" : "0") + "&user=%1$s&pwd=%2$s";
				}
			}break;
		}//extra
		if(strUrl != null)
		{
			// In the motion path this is a second format over the whole URL, including the values
			// read back from the camera.
			strUrl = String.format(strUrl, getUsernameUrlEncoded(),getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(
					strUrl, getUsername(), getPassword(), 
					15000); 
			bIsOk = (strHtml != null);
		}
		// The second request is sent even if the first failed, and bIsOk then reflects only this
		// second reply.
		if(strUrl2 != null)
		{
			strUrl2 = String.format(strUrl2, getUsernameUrlEncoded(),getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(
					strUrl2, getUsername(), getPassword(), 
					15000); 
			bIsOk = (strHtml != null);
		}
		return (bIsOk);
	}//extraButtonKeyDown
	
    /**
     * Provider entry for this driver.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strCategory, String strModel)
    	{
    		// Every instance passes the class-wide CAPABILITIES mask along with its category and
    		// model.
    		super(strCategory, strModel,CAPABILITIES);
    	}
    	
    }//class CameraProvider
	
}//CameraApexisApmH804Ws
