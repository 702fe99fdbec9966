/*
 * Drives a family of network cameras over HTTP CGI paths: it loads JPEG snapshots and sends home,
 * preset, pan, zoom, relay, focus, iris and auto-motion commands. getBitmap follows any HTTP 302
 * redirect from the configured root once and stores the result in _strRealUrlRoot. Every control
 * method appends its CGI path to that stored root, so an image load must succeed before commands
 * reach the right host. Each command counts as successful when its text request returns non-null,
 * and the camera model picks how preset names are read.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * One class serves every model name listed below; only the preset-name parsing differs between
 * them, and that is chosen in the constructor.
 */
public class CameraDlinkDcs2kTo5kSeries extends CameraInterface.Stub
{
	public static final String		CAMERA_HAWKING_HNC720G = "Hawking Tech HNC720G";
	public static final String		CAMERA_LEVELONE_1010_2010 = "LevelOne 1010/2010";

	public static final String		CAMERA_2000 = "DLink DCS-2000 Series";
	public static final String		CAMERA_2100 = "DLink DCS-2100 Series";
	public static final String		CAMERA_2120 = "DLink DCS-2120 Series";
	public static final String		CAMERA_301 = "DLink DVS-301 Series";
	public static final String		CAMERA_3220 = "DLink DCS-3220 Series";
	public static final String		CAMERA_3420 = "DLink DCS-3420 Series";
	public static final String		CAMERA_5220_V2 = "DLink DCS-5220 v2";
	public static final String		CAMERA_5300 = "DLink DCS-5300 Series";
	public static final String		CAMERA_6620 = "DLink DCS-6620 Series";

	public static final String	CAMERA_VIVOTEK_PT3122 = "Vivotek PT3122";
	public static final String	CAMERA_VIVOTEK_FD6122V = "Vivotek FD6122V";

	/**
	 * Registers one category/model pair with the shared CAPABILITIES mask, so every listed model
	 * advertises the same features.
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
			return "Sometimes, this camera only works with a blank username/password.";
		}
	}

	static final int	CAPABILITIES = 0x0000030f;
	static final String	URL_PATH_IMAGE = "/cgi-bin/video.jpg?size=2";


	/**
	 * The provider's make/model string decides which page layout CameraUtils parses for preset
	 * names.
	 */
	public CameraDlinkDcs2kTo5kSeries(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		String	strMakeModel = cameraProvider.getCameraMakeModel();

		// Exact string match against the constants: for example, "DLink DCS-2100 Series" matches
		// neither branch and gets LEFTMAIN_VSPX.
		if (CAMERA_5300.equals(strMakeModel))
		{
			this._presetType = CameraUtils.PRESETNAMES_TYPE.MAIN_HTML;
		}
		else
		if (CAMERA_VIVOTEK_PT3122.equals(strMakeModel))
		{
			this._presetType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_HTML;
		}
		else
		{
			this._presetType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_VSPX;
		}
	}
	// url root after following an HTTP 302 redirect, resolved on first image load
	String	_strRealUrlRoot;
	/**
	 * Filled lazily by the first gotoPreset; if the lookup returns null it stays null and is
	 * retried on the next call.
	 */
	String[]	_presetNames;
	CameraUtils.PRESETNAMES_TYPE _presetType;


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Resolution is retried on every frame until it yields a non-null root, then cached for
		// this object's lifetime.
		if (_strRealUrlRoot == null)
		{
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}

		// No usable root means no image; callers get null rather than a request to an unresolved
		// host.
		if (_strRealUrlRoot == null)
		{
			return(null);
		}

		StringBuilder sb = new StringBuilder();
		sb.append(_strRealUrlRoot);
		sb.append(URL_PATH_IMAGE);
		String strUrlSmallImage = sb.toString();


		// The scale-down factor depends on whether the view is visible.
		int	iScale = getScaleState().getScaleDown(bIsVisible);

		Bitmap	bm = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScale);
		return(bm);
	}

	@Override
	public boolean gotoHomePosition()
	{
		StringBuilder	sb = new StringBuilder();
		sb.append(_strRealUrlRoot);
		sb.append("/cgi-bin/camctrl.cgi?move=home");
		String	strUrl = sb.toString();

		String	strTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		// Only a non-null reply matters; the returned text itself is not inspected.
		return(strTxt != null);
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// Uses the root stored by getBitmap, so preset names can only be fetched after an image
		// has loaded.
		if (_presetNames == null)
		{
			_presetNames = CameraUtils.getPresetNames(_strRealUrlRoot, getUsername(), getPassword(), _presetType);
		}

		// Presets are 1-based: iPreset 3 reads _presetNames[2].
		String	strPresetName = _presetNames == null ? null : _presetNames[iPreset-1];

		// With no list, or an empty or null name, the preset number itself is sent; for example
		// iPreset 3 produces recall=3.
		if (strPresetName == null || strPresetName.length() == 0)
		{
			strPresetName = Integer.toString(iPreset);
		}

		StringBuilder	sb = new StringBuilder();
		sb.append(_strRealUrlRoot);
		// The name is appended as-is, with no URL encoding.
		sb.append("/cgi-bin/recall.cgi?recall=");
		sb.append(strPresetName);
		String	strUrl = sb.toString();

		String	strTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return(strTxt != null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		String	strUrl = null;
		StringBuilder	sb;
		boolean output = false;
		
		// Any direction without a case leaves strUrl null, so no request is made and false is
		// returned.
		switch (pan)
		{
			case Up:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?move=up");
				strUrl = sb.toString();
				break;
			case Down:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?move=down");
				strUrl = sb.toString();
				break;
			case Left:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?move=left");
				strUrl = sb.toString();
				break;
			case Right:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?move=right");
				strUrl = sb.toString();
				break;
		}

		// Each request uses a 15000 timeout value, as do all other commands here.
		if (strUrl != null)
		{
			String	strTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (strTxt != null);
		}

		return(output);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		String	strUrl = null;
		StringBuilder	sb;
		boolean output = false;
		
		switch (dir)
		{
			// IN maps to zoom=tele and OUT to zoom=wide; other values send nothing.
			case IN:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?zoom=tele");
				strUrl = sb.toString();
				break;
			case OUT:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?zoom=wide");
				strUrl = sb.toString();
				break;
		}

		if (strUrl != null)
		{
			String	strTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (strTxt != null);
		}

		return(output);
	}

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		StringBuilder	sb = new StringBuilder();
		sb.append(this._strRealUrlRoot);
		sb.append("/cgi-bin/setdo.cgi?do=");
		// true switches the output high ("h") and false switches it low ("l").
		sb.append(value ? "h" : "l");
		String	strUrl = sb.toString();

		String strTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return(strTxt != null);
	}	

	/**
	 * The order of this array is the order of the extra buttons; index i in getExtraButtonLabel
	 * picks from it.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]
	{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,

		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,

		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i)
	{
		// Lookup by index is delegated to ExtraButtons, which handles indices past the seven
		// entries.
		return(ExtraButtons.getExtraButtonLabel(g_extraLabels, i));
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		String	strUrl = null;
		StringBuilder	sb;
		boolean	output = false;
		
		// Focus and iris map to near/far and close/open. PAN_HORZ, PATROL and STOP all use the
		// auto parameter, so STOP ends whichever automatic motion is running.
		switch (extra)
		{
			case FOCUS_DECR:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?focus=near");
				strUrl = sb.toString();
				break;
			case FOCUS_INCR:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?focus=far");
				strUrl = sb.toString();
				break;
			case IRIS_DECR:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?iris=close");
				strUrl = sb.toString();
				break;
			case IRIS_INCR:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?iris=open");
				strUrl = sb.toString();
				break;

			case PATROL:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?auto=patrol");
				strUrl = sb.toString();
				break;
			case PAN_HORZ:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?auto=pan");
				strUrl = sb.toString();
				break;
			case STOP:
				sb = new StringBuilder();
				sb.append(_strRealUrlRoot);
				sb.append("/cgi-bin/camctrl.cgi?auto=stop");
				strUrl = sb.toString();
				break;
		}

		// A label outside these seven cases builds no URL and reports false.
		if (strUrl != null)
		{
			String	strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (strHtml != null);
		}

		return(output);
	}
	
}
