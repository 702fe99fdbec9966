/*
 * Drives a network camera over HTTP CGI requests, with the Atlantis A02-IPCAM5 registered as
 * compatible under the Gadspot N1000 model name. Each action builds a URL on m_strUrlRoot, sends
 * it with the stored credentials through WebCamUtils.loadWebCamTextManual with a 15-second
 * timeout, and reports success when any response text comes back. Presets are addressed by label,
 * so preset calls first list the camera's preset table to find the name. Brightness, saturation
 * and contrast are read from the camera once, then cached in fields and adjusted locally before
 * each update is sent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraGadspotN1000 extends CameraInterface.Stub
{
public static final String CAMERA_TPLINK_SC3130 = "TP-Link TL-SC3130";
public static final String CAMERA_TPLINK_SC3171 = "TP-Link TL-SC3171";
public static final String CAMERA_LEVELONE_FCS4000 = "LevelOne FCS-4000";
public static final String CAMERA_GADSPOT_N1000 = "Gadspot N1000";


/**
 * Maps the Atlantis make and model onto the CAMERA_GADSPOT_N1000 name so that model gets this
 * driver.
 */
public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
{
	CameraProviderInterface.CompatibleMakeModel[] ret = new CameraProviderInterface.CompatibleMakeModel[]
	{
		new CameraProviderInterface.CompatibleMakeModel("Atlantis", "Atlantis A02-IPCAM5", CAMERA_GADSPOT_N1000),
	};

	return ret;
}


static final int CAPABILITIES = 33551;


/**
 * Registers this driver's category and model with the fixed CAPABILITIES value passed to the base
 * provider.
 */
public static class CameraProvider extends CameraProviderInterface.ClassStub
{
	public CameraProvider(String strCategory, String strModel)
	{
		super(strCategory, strModel, CAPABILITIES);
	}
}


static final String URL_PATH_REFRESH = "/cgi-bin/jpg/image";
static final String URL_PATH_IMAGE = "/jpg/image.jpg";

/**
 * The order here fixes which label each extra button index gets in getExtraButtonLabel, and each
 * label has a matching case in extraButtonKeyDown.
 */
static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
{
	ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
	ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
	ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
	ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
	ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
	ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
	ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
	ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
};

public CameraGadspotN1000(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
{
	super(provider, strUrlRoot, strUsername, strPassword);
}


@Override
public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
{
	// A frame already decoded from the ffmpeg audio stream is preferred; HTTP polling happens only
	// when none is available.
	Bitmap output = getLastFrameFromAudioFfmpeg();
	if (output == null)
	{
		String strUrlRefresh = m_strUrlRoot+URL_PATH_REFRESH;

		String strUsername = getUsername();
		String strPassword = getPassword();
		// A null or whitespace-only username is replaced by a placeholder for both requests in
		// this method; the other commands pass getUsername() as is.
		if ((strUsername == null)||(strUsername.trim().length() == 0))
		{
			strUsername = "PASS_BLANK_USERNAME";
		}

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrlRefresh, strUsername, strPassword, 15000);
		// The JPEG is fetched only when the refresh CGI answered, so a failed refresh returns null
		// without a second request.
		if (strHtml != null)
		{
			String strUrlSmallImage = m_strUrlRoot+URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, strUsername, strPassword, iScaleDown);
		}
	}

	return output;
}


@Override
public boolean gotoHomePosition()
{
	String strUrl = m_strUrlRoot+"/cgi-bin/operator/ptzset?move=home";
	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	return strHtml != null;
}

/**
 * Preset numbers are 1-based but the camera's labels are 0-based: preset 3 reads the text after
 * "PresetPos.P2.Label=" up to the next newline. The label is trimmed and URL-escaped so it can go
 * straight into a query string.
 */
String getPresetName(int iPreset)
{
	String strUrl = m_strUrlRoot+"/cgi-bin/operator/param?action=list&group=PTZ.PresetPos";
	String strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

	String output = StringUtils.getValueBetween(strResults, String.format("PresetPos.P%1$d.Label=", (iPreset-1)), "\n");
	if (output != null)
	{
		output = EncodingUtils.urlEscape(output.trim());
	}

	return output;
}

@Override
public boolean gotoPreset(int iPreset)
{
	boolean output = false;

	String strName = getPresetName(iPreset);
	// With no label for this preset, no request is sent and false is returned.
	if (strName != null)
	{
		String strUrl = m_strUrlRoot+String.format("/cgi-bin/operator/ptzset?gotoserverpresetname=%1$s", strName);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		output = strHtml != null;
	}

	return output;
}

@Override
public boolean setPreset(int iPreset)
{
	boolean output = false;

	String strName = getPresetName(iPreset);
	if (strName != null)
	{
		String strUrl = m_strUrlRoot+String.format("/cgi-bin/operator/ptzconfig?setserverpresetname=%1$s", strName);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		output = strHtml != null;
	}

	return output;
}

@Override
public boolean panKeyDown(PanDirection pan)
{
	boolean output = false;
	String strUrl = null;

	switch (pan)
	{
		case Left : strUrl = m_strUrlRoot+"/cgi-bin/operator/ptzset?move=left"; break;
		case Right : strUrl = m_strUrlRoot+"/cgi-bin/operator/ptzset?move=right"; break;
		case Up : strUrl = m_strUrlRoot+"/cgi-bin/operator/ptzset?move=up"; break;
		case Down : strUrl = m_strUrlRoot+"/cgi-bin/operator/ptzset?move=down"; break;
	}

	// Directions without a case leave strUrl null, so nothing is sent and false is returned.
	if (strUrl != null)
	{
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		output = strHtml != null;
	}

	return output;
}

@Override
public boolean zoomKeyDown(CameraInterface.ZOOM dir)
{
	boolean output = false;
	String strUrl = null;

	switch (dir)
	{
		case IN : strUrl = m_strUrlRoot+"/cgi-bin/operator/ptzset?zoom=1"; break;
		case OUT : strUrl = m_strUrlRoot+"/cgi-bin/operator/ptzset?zoom=0"; break;
	}

	// Only IN and OUT build a request; any other value returns false without contacting the
	// camera.
	if (strUrl != null)
	{
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		output = strHtml != null;
	}

	return output;
}



@Override
public boolean setRelay(int iRelay, boolean value)
{
	// Writes digital output O0 as H for true or L for false.
	String strUrl = m_strUrlRoot+"/cgi-bin/operator/param?action=update&Output.O0.DO="+(value?"H":"L");
	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	return strHtml != null;
}


/**
 * Returns the trimmed text after the first occurrence of "key=", up to the next newline or the end
 * of the string, or null when no match is found after the first character. For
 * "ImageSource.I0.Sensor.Contrast=60\n" and key "Contrast" the result is "60".
 */
public static String getConfigValue(String strConfig, String strKey)
{
	String output = null;

	String strFind = strKey+"=";
	int iStart = strConfig.indexOf(strFind);
	if (iStart > 0)
	{
		iStart += strFind.length();
		int iEnd = strConfig.indexOf('\n', iStart);
		output = strConfig.substring(iStart, (iEnd < 0) ? strConfig.length() : iEnd).trim();
	}

	return output;
}


/**
 * Cached sensor levels shared across button presses; -1 means not yet read from the camera.
 */
int m_iBrightness = -1;
int m_iSaturation = -1;
int m_iContrast = -1;

@Override
public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
{
	return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
}

@Override
public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
{
	boolean output = false;

	// Contrast doubles as the loaded flag, so the camera is queried once per instance, and again
	// on each press while the query keeps failing.
	if (m_iContrast == -1)
	{
		String strUrl = m_strUrlRoot+"/cgi-bin/operator/param?action=list&group=ImageSource.I0";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
		{
			String strValue = getConfigValue(strHtml, "Brightness");
			// Each value falls back to 50 when its key is missing or not a number.
			m_iBrightness = StringUtils.toint(strValue, 50);

			strValue = getConfigValue(strHtml, "Saturation");
			m_iSaturation = StringUtils.toint(strValue, 50);

			strValue = getConfigValue(strHtml, "Contrast");
			m_iContrast = StringUtils.toint(strValue, 50);
		}

		// Still -1 only when the query got no response, so the press fails without sending an
		// update.
		if (m_iContrast == -1)
		{
			return false;
		}
	}

	String strPath = null;
	switch (extra)
	{
	case BRIGHTNESS_DECR:
		// Steps of 10 clamped to 0 to 100: brightness 5 goes to 0, and 95 goes to 100 on increase.
		// The cached value changes before the request, so it stays changed even if the update
		// fails.
		m_iBrightness = Math.max(0, m_iBrightness-10);
		strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Brightness="+m_iBrightness;
		break;

	case BRIGHTNESS_INCR:
		m_iBrightness = Math.min(100, m_iBrightness+10);
		strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Brightness="+m_iBrightness;
		break;

	case CONTRAST_DECR:
		m_iContrast = Math.max(0, m_iContrast-10);
		strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Contrast="+m_iContrast;
		break;

	case CONTRAST_INCR:
		m_iContrast = Math.min(100, m_iContrast+10);
		strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Contrast="+m_iContrast;
		break;

	case SATURATION_DECR:
		m_iSaturation = Math.max(0, m_iSaturation-10);
		strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Saturation="+m_iSaturation;
		break;

	case SATURATION_INCR:
		m_iSaturation = Math.min(100, m_iSaturation+10);
		strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Saturation="+m_iSaturation;
		break;

	// Focus commands are sent directly and do not touch the cached levels.
	case FOCUS_DECR:
		strPath = "/cgi-bin/operator/ptzset?focus=0";
		break;

	case FOCUS_INCR:
		strPath = "/cgi-bin/operator/ptzset?focus=1";
		break;
	}

	if (strPath != null)
	{
		// The paths contain no format specifiers, so String.format leaves them unchanged.
		String strUrl = m_strUrlRoot+String.format(strPath, getUsername(), getPassword());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		output = strHtml != null;
	}

	return output;
}



}
