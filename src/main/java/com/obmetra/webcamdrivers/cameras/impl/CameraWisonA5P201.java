/*
 * Drives a family of MJPEG network cameras that take control commands through a /vb.htm page,
 * choosing one of five PTZ command sets (0 to 4) from the provider's make/model string. The
 * constructor fixes _iPtzType once, and every pan, zoom and extra-button handler then switches on
 * it to build a command URL under m_strUrlRoot. The handler sends that URL with
 * WebCamUtils.loadWebCamTextManual and reports success when the reply contains "OK". Motion begun
 * by a key-down handler is halted by the stop URL sent from the matching key-up handler, where
 * that set has one. getJpegUrl and getMjpegUrl supply the image and stream URLs, and the nested
 * CameraProvider registers the capabilities and a setup note.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraWisonA5P201 extends CameraStubMjpeg
{
	/**
	 * Make/model strings that the constructor compares against to pick the PTZ command set; any
	 * make/model not listed there falls to set 0.
	 */
	public static final String CAMERA_WISON_A5P201 = "WS-A5P201";
	public static final String CAMERA_IPCX_HD20M410 = "IPCX-HD20M410";
	public static final String CAMERA_ARLOTTO_AR = "arlotto AR series";
	public static final String CAMERA_PLANET_ICA_4130S = "Planet ICA-4130S";
	public static final String CAMERA_MILESIGHT_CAMERA = "Milesight Camera";
	public static final String CAMERA_SHANY_SNC218 = "Shany SNC-218";
	public static final String CAMERA_JETVIEW_M820T1A = "Jetview M820T1A";
	public static final String CAMERA_AMOVISION_AM_Q15324 = "Amovision AM-Q15324";

	/**
	 * Each entry pairs a make and display name with one of the make/model constants above. The
	 * Wision entry uses the constant that yields command set 0, and the Recovision entry uses the
	 * Milesight constant, which yields set 1.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Wision",
				"Wision WS-C5V12", CameraWisonA5P201.CAMERA_WISON_A5P201),
			new CameraProviderInterface.CompatibleMakeModel("Recovision",
				"Recovision Camera", CameraWisonA5P201.CAMERA_MILESIGHT_CAMERA),
		};
	}

	/**
	 * Passed unchanged to the ClassStub constructor by CameraProvider.
	 */
	static final int CAPABILITIES = 265;

	/**
	 * Appended to m_strUrlRoot by getMjpegUrl.
	 */
	static final String URL_PATH_MJPEG =
		"/ipcam/mjpeg.cgi?audiostream=0";

	/**
	 * Held in encoded form and passed through EncodingUtils.decodeVar on every getJpegUrl call
	 * before being appended to the root.
	 */
	static final String URL_PATH_IMAGE =
		"_.-*JfmudCZQUKHEkhIwhCGhQmOAcZGhZsOQgMBRcrJRJDFgMqdRUYFxc3OAMMGA==";

	/**
	 * Factory-side description of this camera, giving the base stub its category, model and the
	 * shared CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			// Setup note returned for display alongside the camera entry.
			return "Must select Tri-Stream in camera settings.";
		}
	}

	/**
	 * Order matters: getExtraButtonLabel maps a button index onto this array, so index 0 is focus
	 * decrease and index 3 is iris increase.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	};

	// PTZ command set, chosen from the make/model
	int _iPtzType;

	/**
	 * super runs first so that the provider and credentials are in place before the make/model
	 * lookup. For example, a provider reporting "Milesight Camera" gets _iPtzType 1, and
	 * "IPCX-HD20M410" gets 2.
	 */
	public CameraWisonA5P201(
		CameraProviderInterface provider,
		String strUrlRoot,
		String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		String strCameraMakeModel = provider.getCameraMakeModel();

		// Planet and Milesight models share one command set, which carries the credentials inside
		// the query string.
		if (CAMERA_PLANET_ICA_4130S.equals(strCameraMakeModel) ||
			CAMERA_MILESIGHT_CAMERA.equals(strCameraMakeModel))
		{
			_iPtzType = 1;
		}
		else if (CAMERA_IPCX_HD20M410.equals(strCameraMakeModel))
		{
			_iPtzType = 2;
		}
		else if (CAMERA_SHANY_SNC218.equals(strCameraMakeModel))
		{
			_iPtzType = 3;
		}
		else if (CAMERA_AMOVISION_AM_Q15324.equals(strCameraMakeModel))
		{
			_iPtzType = 4;
		}
		else
		{
			// Set 0 covers WS-A5P201, arlotto, Jetview and any other string. A null make/model
			// also lands here, because the constant's equals(null) returns false.
			_iPtzType = 0;
		}
	}

	/**
	 * The size and visibility arguments are ignored, so every call yields the same still-image
	 * URL.
	 */
	@Override
	protected String getJpegUrl(
		int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);

		return strUrl;
	}

	/**
	 * The size and visibility arguments are ignored here too, and the result is the root followed
	 * by the fixed stream path.
	 */
	@Override
	protected String getMjpegUrl(
		int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG,
			getUsername(), getPassword());

		return strUrl;
	}

	/**
	 * Builds the start-motion URL for the current command set and direction, then sends it. It
	 * returns true only when a URL was built and the reply contains "OK".
	 */
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = null;

		// There is no default branch, so a _iPtzType outside 0 to 4 leaves strUrl null, and
		// nothing is sent.
		switch (_iPtzType)
		{
			case 0:
			{
				switch (pan)
				{
					case Left:
						strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010004200025";
						break;
					case Right:
						strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010002200023";
						break;
					case Up:
						strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010008002029";
						break;
					case Down:
						strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010010002031";
						break;
				}
				break;
			}
			case 1:
			{
				switch (pan)
				{
					case Left:
						// In String.format "%%" yields a single '%', so this URL matches the
						// literal "%0" style of set 2. The credentials are URL-encoded because
						// they travel as query parameters.
						strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=left%%000.8407668485306203&user=%1$s&pwd=%2$s&",
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
						break;
					case Right:
						strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=right%%000.8407668485306203&user=%1$s&pwd=%2$s&",
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
						break;
					case Up:
						strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=up%%000.8407668485306203&user=%1$s&pwd=%2$s&",
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
						break;
					case Down:
						strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=down%%000.8407668485306203&user=%1$s&pwd=%2$s&",
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
						break;
				}
				break;
			}
			case 2:
			{
				switch (pan)
				{
					case Left:
						strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=pleft03000%000.7228703310247511";
						break;
					case Right:
						strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=right03000%000.5509865037599825";
						break;
					case Up:
						strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=ptzup03000%000.7110823638899615";
						break;
					case Down:
						strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=pdown03000%000.9663286704250091";
						break;
				}
				break;
			}
			case 3:
			{
				switch (pan)
				{
					case Left:
						// Set 3 selects the action by a numeric ipncptzcmd code. The "_" parameter
						// is a fixed literal, so repeated presses send identical URLs.
						strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=3&_=1428105619659";
						break;
					case Right:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=4&_=1428105619659";
						break;
					case Up:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=1&_=1428105619659";
						break;
					case Down:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=2&_=1428105619659";
						break;
				}
				break;
			}
			case 4:
			{
				switch (pan)
				{
					case Left:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF0100041C0021";
						break;
					case Right:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF0100021C001F";
						break;
					case Up:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010008001C25";
						break;
					case Down:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010010001C2D";
						break;
				}
				break;
			}
		}

		// A null URL means the set has no command for this direction, and the method returns false
		// without making a request.
		if (strUrl != null)
		{
			// downCmdStart and downCmdEnd bracket only the request, and downCmdEnd receives its
			// outcome.
			downCmdStart();
			String result = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(),
				15000);
			// Any reply containing the substring "OK" counts as success.
			output = (StringUtils.contains(result, "OK"));
			downCmdEnd(output);
		}

		return output;
	}

	/**
	 * Sends the command set's single stop URL whatever the direction, since stopping does not
	 * depend on which way the camera was moving.
	 */
	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		boolean output = false;
		// upCmdStart(100) is called before the URL is chosen, so it runs even when no stop request
		// follows.
		upCmdStart(100);
		String strUrl = null;

		switch (_iPtzType)
		{
			case 0:
			{
				strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010000000001";
				break;
			}
			case 1:
			{
				strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=stop&user=%1$s&pwd=%2$s&",
					getUsernameUrlEncoded(), getPasswordUrlEncoded());
				break;
			}
			case 2:
			{
				strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=pstop00000";
				break;
			}
			case 3:
			{
				strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=0&_=1428105620041";
				break;
			}
			case 4:
			{
				strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010000000001";
				break;
			}
		}

		if (strUrl != null)
		{
			String result = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(),
				15000);
			output = (StringUtils.contains(result, "OK"));
		}

		return output;
	}

	/**
	 * Same flow as panKeyDown: the command set and zoom direction pick the URL, and the request is
	 * bracketed by downCmdStart and downCmdEnd.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;
		String strUrl = null;

		switch (_iPtzType)
		{
			case 0:
			{
				switch (dir)
				{
					case OUT:
						strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010040000041";
						break;
					case IN:
						strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010020000021";
						break;
				}
				break;
			}
			case 1:
			{
				switch (dir)
				{
					case IN:
						strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=zoomin%%000.9450765401124954&user=%1$s&pwd=%2$s&",
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
						break;
					case OUT:
						strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=zoomout%%000.9450765401124954&user=%1$s&pwd=%2$s&",
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
						break;
				}
				break;
			}
			case 2:
			{
				switch (dir)
				{
					case IN:
						strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=zoomi00000%000.08688861893895572";
						break;
					case OUT:
						strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=zoomo00000%000.7006434608589847";
						break;
				}
				break;
			}
			case 3:
			{
				switch (dir)
				{
					case IN:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=11&_=1428106024330";
						break;
					case OUT:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=12&_=1428106024330";
						break;
				}
				break;
			}
			case 4:
			{
				switch (dir)
				{
					case IN:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010020000021";
						break;
					case OUT:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010040000041";
						break;
				}
				break;
			}
		}

		if (strUrl != null)
		{
			downCmdStart();
			String result = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(),
				15000);
			output = (StringUtils.contains(result, "OK"));
			downCmdEnd(output);
		}

		return output;
	}

	/**
	 * Uses the same stop URLs as panKeyUp for sets 0, 2, 3 and 4.
	 */
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		boolean output = false;
		upCmdStart(100);
		String strUrl = null;

		switch (_iPtzType)
		{
			case 0:
			{
				strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010000000001";
				break;
			}
			case 1:
			{
				// Set 1 has no zoom stop URL here, so for those cameras this method sends nothing
				// and returns false.
				break;
			}
			case 2:
			{
				strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=pstop00000";
				break;
			}
			case 3:
			{
				strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=0&_=1428105620041";
				break;
			}
			case 4:
			{
				strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010000000001";
				break;
			}
		}

		if (strUrl != null)
		{
			String result = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(),
				15000);
			output = (StringUtils.contains(result, "OK"));
		}

		return output;
	}

	/**
	 * Looks up buttonIndex in g_extraLabels through ExtraButtons.getExtraButtonLabel.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	/**
	 * Unlike the pan and zoom handlers, it makes no downCmdStart or downCmdEnd calls around the
	 * request.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;

		// In each set, iris and focus commands follow that set's own URL scheme, the same scheme
		// its pan and zoom commands use.
		switch (_iPtzType)
		{
			case 0:
			{
				switch (extra)
				{
					case IRIS_INCR:
						strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010200000003";
						break;
					case IRIS_DECR:
						strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010400000005";
						break;
					case FOCUS_INCR:
						strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010080000081";
						break;
					case FOCUS_DECR:
						strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010100000002";
						break;
				}
				break;
			}
			case 1:
			{
				switch (extra)
				{
					case IRIS_INCR:
						strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=irisin%%000.13413983047939837&user=%1$s&pwd=%2$s&",
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
						break;
					case IRIS_DECR:
						strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=irisout%%000.13413983047939837&user=%1$s&pwd=%2$s&",
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
						break;
					case FOCUS_INCR:
						strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=focusin%%000.13413983047939837&user=%1$s&pwd=%2$s&",
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
						break;
					case FOCUS_DECR:
						strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=focusout%%000.13413983047939837&user=%1$s&pwd=%2$s&",
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
						break;
				}
				break;
			}
			case 2:
			{
				switch (extra)
				{
					case IRIS_INCR:
						strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=apadd00000%000.8336788545362366";
						break;
					case IRIS_DECR:
						strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=apsub00000%000.5910507046674223";
						break;
					case FOCUS_INCR:
						strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=fcfar00000%000.007947531538914531";
						break;
					case FOCUS_DECR:
						strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=fnear00000%000.11842226044490606";
						break;
				}
				break;
			}
			case 3:
			{
				switch (extra)
				{
					case IRIS_INCR:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=14&_=1428106197532";
						break;
					case IRIS_DECR:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=13&_=1428106224683";
						break;
					case FOCUS_INCR:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=9&_=1428106135314";
						break;
					case FOCUS_DECR:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=10&_=1428106165155";
						break;
				}
				break;
			}
			case 4:
			{
				switch (extra)
				{
					case IRIS_INCR:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010200000003";
						break;
					case IRIS_DECR:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010400000005";
						break;
					case FOCUS_INCR:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010080000081";
						break;
					case FOCUS_DECR:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010100000002";
						break;
				}
				break;
			}
		}

		if (strUrl != null)
		{
			String result = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(),
				15000);
			output = (StringUtils.contains(result, "OK"));
		}

		return output;
	}

	/**
	 * Every label in a set maps to that set's one stop URL. No upCmdStart call is made here,
	 * unlike in the pan and zoom key-up handlers.
	 */
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;

		switch (_iPtzType)
		{
			case 0:
			{
				switch (extra)
				{
					case IRIS_INCR:
					case IRIS_DECR:
					case FOCUS_INCR:
					case FOCUS_DECR:
						strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010000000001";
						break;
				}
				break;
			}
			case 1:
			{
				// Set 1 sends no iris or focus stop request and returns false.
				break;
			}
			case 2:
			{
				switch (extra)
				{
					case IRIS_INCR:
					case IRIS_DECR:
					case FOCUS_INCR:
					case FOCUS_DECR:
						strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=pstop00000";
						break;
				}
				break;
			}
			case 3:
			{
				switch (extra)
				{
					case IRIS_INCR:
					case IRIS_DECR:
					case FOCUS_INCR:
					case FOCUS_DECR:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=0&_=1428105620041";
						break;
				}
				break;
			}
			case 4:
			{
				switch (extra)
				{
					case IRIS_INCR:
					case IRIS_DECR:
					case FOCUS_INCR:
					case FOCUS_DECR:
						strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010000000001";
						break;
				}
				break;
			}
		}

		if (strUrl != null)
		{
			String result = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(),
				15000);
			output = (StringUtils.contains(result, "OK"));
		}

		return output;
	}
}
