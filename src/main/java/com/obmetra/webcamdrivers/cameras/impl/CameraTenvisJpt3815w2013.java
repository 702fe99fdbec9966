/*
 * Drives one family of network cameras over HTTP. It follows a redirect once to find the camera's
 * real URL root, caches it, and builds every stream, pan, preset, light and motion-detection
 * request on that cached root. getMjpegUrl therefore has to run before the command methods, since
 * they all prefix _strRealUrlRoot. Pan keys send a start code on press and a stop code on release.
 * Extra buttons map top-level menus to sub-lists and send one or two GET requests. Motion
 * detection reads the alarm page and posts its settings back with only the on/off flag changed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraTenvisJpt3815w2013 extends CameraStubMjpeg
{
	public static final String CAMERA_MUSTCAM_H80x = "Mustcam H80x";
	public static final String CAMERA_TENVIS_JPT3815W_2013 = "Tenvis JPT3815W 2013";

	/**
	 * Passed unchanged to ClassStub by CameraProvider.
	 */
	static final int CAPABILITIES = 32781;

	final static String TAG = CameraTenvisJpt3815w2013.class.getSimpleName();
	
	/**
	 * Appended to the resolved root, not to m_strUrlRoot, to form the stream URL.
	 */
	final static String URL_PATH_MJPEG = "/media/?action=stream";
	
	/**
	 * Top-level extra buttons; getExtraButtonList maps each one to its sub-list.
	 */
	final static EXTRA_LABEL g_extraLabels[] =
	{
		EXTRA_LABEL.PATROL_OPTIONS,
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.MOTION_OPTIONS
	};
	/**
	 * Sub-list for PATROL_OPTIONS; extraButtonKeyDown sends a start command for each pan and stops
	 * both of them for STOP.
	 */
	final static EXTRA_LABEL g_extraLabelsPatrol[] =
	{
		EXTRA_LABEL.PAN_HORZ,
		EXTRA_LABEL.PAN_VERT,
		EXTRA_LABEL.STOP,
	};
	
	/**
	 * Root found after following an HTTP 302 redirect. It stays null until getMjpegUrl resolves
	 * it, and every command method prefixes it.
	 */
	String _strRealUrlRoot;

	/**
	 * Maps reported make and model pairs to the name this driver uses; the Mustcam name later
	 * turns on single-image closing in getMjpegUrl.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[]
		{
			new CompatibleMakeModel("OmniVision", "OmniVision OV9712", CAMERA_MUSTCAM_H80x),
			new CompatibleMakeModel(" Unknown Brand", "Spy Module CM332C", CAMERA_TENVIS_JPT3815W_2013),
			new CompatibleMakeModel("FREDI", "FREDI Mini WLAN Kamera", CAMERA_TENVIS_JPT3815W_2013),
		};
	}
	
	public CameraTenvisJpt3815w2013(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Resolved lazily and cached; a failed lookup leaves it null, so the next call tries
		// again.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot == null)
			return null;
		
		final String strMakeModel = getProvider().getCameraMakeModel();
		// Only the Mustcam model has the stream closed when it delivers a single image.
		if (CAMERA_MUSTCAM_H80x.equals(strMakeModel))
			setCloseMjpegIfSingleImage(true);

		return _strRealUrlRoot + URL_PATH_MJPEG;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// Code 13 with the preset number recalls a preset, while setPreset uses code 11 to store
		// one. Success means only that a response body came back.
		final String strCmd = String.format("/media/?action=cmd&code=13&value=%1$d", iPreset);
		final String strUrl = _strRealUrlRoot + strCmd;
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		final String strUrl = _strRealUrlRoot + String.format("/media/?action=cmd&code=11&value=%1$d", iPreset);
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	boolean internalPanKey(PanDirection panDirection, boolean bOnDown)
	{
		boolean bFound = true;
		// A key press sends code 2 and a release sends code 3, so the same direction value both
		// starts and stops the motion; for example, Left down gives code=2&value=4.
		final int iCmd = bOnDown ? 2 : 3;
		String strFmt = null;
		switch (panDirection)
		{
			case Left:
				strFmt = "/media/?action=cmd&code=%1$d&value=4";
				break;
			case Right:
				strFmt = "/media/?action=cmd&code=%1$d&value=3";
				break;
			case Up:
				strFmt = "/media/?action=cmd&code=%1$d&value=1";
				break;
			case Down:
				strFmt = "/media/?action=cmd&code=%1$d&value=2";
				break;
			default:
				// Other directions send nothing and report false.
				bFound = false;
				break;
		}
		if (bFound)
		{
			final String strCmd = String.format(strFmt, iCmd);
			final String strUrl = _strRealUrlRoot + strCmd;
			final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bFound = strHtml != null;
		}

		return bFound;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		return internalPanKey(panDirection, true);
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
		return internalPanKey(panDirection, false);
	}
	
	@Override
	public void playbackFailed()
	{
		super.playbackFailed();
		// Flags the host, keyed by URL root and class, only once; a value already set is left
		// untouched.
		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if (hostInfo._miscData == null)
			hostInfo._miscData = Boolean.TRUE;
	}
	
	/**
	 * Turns motion detection on or off, according to bNewState.
	 * @param bNewState If true, turns on motion detection. If false, turns it off.
	 * @return true if already in the requested state or the new state was sent successfully.
	 */
	static boolean turnMotionDetectionOnOff(String strRealUrlRoot, String strUsername, String strPassword, boolean bNewState)
	{
		boolean bOk = false;
		
		final String strUrlState = strRealUrlRoot + "/alarm_cfg.asp";
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrlState, strUsername, strPassword, 15000);
		// Reads the current mode from the alarm page script. A missing or unparsable value gives
		// -1, and the method then returns false without sending anything.
		final int iValue = StringUtils.toint(StringUtils.getValueBetween(strHtml, 
			"var mv_det =", ";"), -1);
		if (iValue >= 0)
		{
			// Mode 2 counts as on, and any other non-negative value as off.
			final boolean bCurrState = iValue == 2;
			if (bNewState == bCurrState)
				// already in correct state
				bOk = true;
			else
			{
				// The set form replaces the whole alarm configuration, so each other field is
				// copied from the page to keep its current value.
				final String strMvDetLev = StringUtils.getValueBetween(strHtml, 
						"var mvdet_lev_cur = ", ";");
				
				final String ALARM_EMAIL = "name=\"alm_email\"";
				String strAlmEmail = StringUtils.getValueBetween(strHtml, 
					ALARM_EMAIL, ">");
				// The checkbox becomes on or off depending on whether its input tag contains
				// checked.
				strAlmEmail = strAlmEmail.contains("checked") ? "on" : "off";
				
				final String ALARM_PTZ_POS = "<select name=\"almptz_pos\"";
				final String ALARM_PTZ_SEL = "</select>";
				String strAlmPtzPos = StringUtils.getValueBetween(strHtml, 
					ALARM_PTZ_POS, ALARM_PTZ_SEL);
				final String OPTION_SELECTED = "selected"; 
				int iIndex = strAlmPtzPos.indexOf(OPTION_SELECTED);
				// Takes the 12 characters just before the selected marker; for an option written
				// as value="3" selected, the slice ends with value="3" and a space, and the next
				// line extracts 3.
				strAlmPtzPos = strAlmPtzPos.substring(iIndex - 12, iIndex);
				strAlmPtzPos = StringUtils.getValueBetween(strAlmPtzPos, "value=\"", "\"");
				
				final String ALARM_INTERVAL = "name=\"alm_interval\"";
				String strAlmInterval = StringUtils.getValueBetween(strHtml, ALARM_INTERVAL, ">");
				strAlmInterval = StringUtils.getValueBetween(strAlmInterval, "value=\"", "\"");
				// An empty interval falls back to 15.
				if (StringUtils.isEmpty(strAlmInterval))
					strAlmInterval = "15";
				
				final String SCH_VALUE = "var alm_sch_vlu ='";
				final String strAlmSchValue = StringUtils.getValueBetween(strHtml, SCH_VALUE, "'");
				
				// Sends 2 to turn detection on and 0 to turn it off, matching the mode values read
				// above.
				final String strCmd = String.format(
						"/goform/formSetAlarmCfg?" + 
						"chkmove_det=%1$d&" +
						"mvdet_level=%2$s&" + 
						"alm_email=%3$s&" +
						"almptz_pos=%4$s&" +
						"alm_interval=%5$s&" +
						"sch_value=%6$s", 
						bNewState ? 2 : 0,
						strMvDetLev,
						strAlmEmail,
						strAlmPtzPos,
						strAlmInterval,
						strAlmSchValue);
				final String strUrl = strRealUrlRoot + strCmd;
				final String strHtmlSet = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
				bOk = strHtmlSet != null;
			}
		}
		return bOk;
	}	

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String label)
	{
		EXTRA_LABEL extraLabels[] = null;
		// Any unknown label gives null.
		if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(label))
			extraLabels = g_extraLabelsPatrol;
		else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label))
			extraLabels = ExtraButtons.g_extraLabelsLight;
		else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(label))
			extraLabels = ExtraButtons.g_extraLabelsMotion;
		return extraLabels;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL label)
	{
		boolean bFound = true;
		String strFmt1 = null;
		String strFmt2 = null;
		
		switch (label)
		{
			case LIGHT_OFF:
			case LIGHT_ON:
				{
					// Both light states use code 16: LIGHT_ON sends value 3 and LIGHT_OFF sends
					// value 4.
					final boolean bOn = label == EXTRA_LABEL.LIGHT_ON;
					strFmt1 = "/media/?action=cmd&code=16&value=%1$d";
					final int iValue = bOn ? 3 : 4;
					final String strCmd = String.format(strFmt1, iValue);
					strFmt1 = _strRealUrlRoot + strCmd;
				}
				break;
				
			case PAN_HORZ:
				// Code 2 is the start code used by pan keys; value 9 is used here for PAN_HORZ and
				// value 10 for PAN_VERT.
				strFmt1 = _strRealUrlRoot + "/media/?action=cmd&code=2&value=9";
				break;
				
			case PAN_VERT:
				strFmt1 = _strRealUrlRoot + "/media/?action=cmd&code=2&value=10";
				break;
				
			case STOP:
				// Sends the release code 3 for both patrol values, so whichever patrol is running
				// is halted.
				strFmt1 = _strRealUrlRoot + "/media/?action=cmd&code=3&value=9";
				strFmt2 = _strRealUrlRoot + "/media/?action=cmd&code=3&value=10";
				break;
				
			case MOTION_OFF:
			case MOTION_ON:
				{
					final boolean bNewState = label == EXTRA_LABEL.MOTION_ON;
					// Motion toggling makes its own requests and leaves strFmt1 null, so the
					// shared request block below is skipped.
					bFound = turnMotionDetectionOnOff(_strRealUrlRoot,
						getUsername(), getPassword(), bNewState);
				}
				break;
	
			default:
				bFound = false;
				break;
		}
		
		if (bFound && strFmt1 != null)
		{
			final String strUrl1 = strFmt1;
			final String strHtml1 = WebCamUtils.loadWebCamTextManual(strUrl1, getUsername(), getPassword(), 15000);
			bFound = strHtml1 != null;
			// When a second URL is set, the result reflects only the second request.
			if (strFmt2 != null)
			{
				final String strUrl2 = strFmt2;
				final String strHtml2 = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
				bFound = strHtml2 != null;
			}
		}
		return bFound;
	}

	public static class CameraProvider extends ClassStub
	{

		public CameraProvider(String cameraMake, String cameraModel)
		{
			// Registers the make and model with the fixed CAPABILITIES value.
			super(cameraMake, cameraModel, CAPABILITIES);
		}

	}

}
