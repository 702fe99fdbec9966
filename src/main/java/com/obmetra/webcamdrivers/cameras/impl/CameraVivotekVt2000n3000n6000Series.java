/*
 * Drives a family of network cameras and their rebranded equivalents through HTTP CGI requests
 * made relative to m_strUrlRoot. Each control method builds one URL, sends it with the stored
 * username, password and a 15000 timeout through WebCamUtils.loadWebCamTextManual, and counts any
 * non-null response as success. Snapshots come from a fixed JPEG path, scaled down according to
 * the scale state. Preset names are fetched lazily on the first gotoPreset call and cached in
 * _presetNames, using a name source chosen in the constructor from the provider's make/model
 * string.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVivotekVt2000n3000n6000Series extends CameraInterface.Stub {

	public static final String CAMERA_VIVOTEK_236K = "Vivotek VT-2000/3000/6000 Series";
	public static final String CAMERA_4XEM_W_SERIES = "4XEM W Series";

	public static final String CAMERA_OVISLINK_OC = "OvisLink OC-600/800";

	public static final String CAMERA_LEVEL1_1030 = "LevelOne 1030/2030";
	public static final String CAMERA_LEVEL1_1040 = "LevelOne 1040/2040";
	public static final String CAMERA_LEVEL1_1060 = "LevelOne 1060/2060";
    public static final String CAMERA_LEVEL1_1070_2070 = "LevelOne 1070/2070";

	public static final String CAMERA_PLANEX_CS_WMV02 = "Planex CS-WMV02";

	public static final String CAMERA_ABUS_7204 = "ABUS Digi-Lan TV7204";

	public static final String CAMERA_TELEFONICA_71x7 = "Telefonica IP71x7";

	public static final String CAMERA_ABUS_7k = "ABUS Digi-Lan TV7230";
	public static final String CAMERA_EYSEO_7k = "Eyseo TV7230, TV7240";

	public static final String CAMERA_VIVOTEK_TC5331 = "Vivotek TC5331";

	public static final String CAMERA_VIVOTEK_713x = "Vivotek PT7131/PT7135/PT7137";

    /**
     * Both listed make/model pairs map onto the CAMERA_OVISLINK_OC driver model, so they get the
     * PUBINFO_CGI preset source in the constructor.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("OvisLink", "OvisLink OC80W", CAMERA_OVISLINK_OC),

                new CameraProviderInterface.CompatibleMakeModel("Otima", "Otima ANC-808G", CAMERA_OVISLINK_OC),
        };
    }

	static final String URL_PATH_IMAGE = "/cgi-bin/video.jpg";

	/**
	 * Capability flags handed to each CameraProvider built for this driver.
	 */
	static final int CAPABILITIES = 783;
	
	/**
	 * The order of this array is what ExtraButtons.getExtraButtonLabel indexes into, and each
	 * label here has a matching URL case in extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
		};
	
	/**
	 * Null until the first gotoPreset call; if the fetch yields null, the field stays null and the
	 * next gotoPreset fetches again.
	 */
	String[] _presetNames;
	/**
	 * Set once in the constructor and used only when the preset names are fetched.
	 */
	CameraUtils.PRESETNAMES_TYPE _presetsType;

	public CameraVivotekVt2000n3000n6000Series(
			CameraProviderInterface provider,
			String strUrlRoot,
			String strUsername,
			String strPassword) {
		super(provider, strUrlRoot,  strUsername, strPassword);
		
		// The model string is compared with equals on the constants, so a null or unlisted model
		// takes the LEFTMAIN_PZ_VSPX branch.
		String strMakeModel = provider.getCameraMakeModel();
		
		// these models list their presets in pubinfo.cgi
		if (
				CAMERA_VIVOTEK_713x.equals(strMakeModel)
				|| CAMERA_LEVEL1_1060.equals(strMakeModel)
				|| CAMERA_OVISLINK_OC.equals(strMakeModel)
				)
			_presetsType = CameraUtils.PRESETNAMES_TYPE.PUBINFO_CGI;
		else
			_presetsType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_PZ_VSPX;
			
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		
		// The scale-down factor depends on whether the view is visible and is passed straight to
		// the bitmap loader.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
			Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, 
					getUsername(), 
					getPassword(),
					iScaleDown);
		return output;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl;
		strUrl= m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=home";

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
                getUsername(), 
                getPassword(), 
                15000);

		// The response body is not inspected; only a null result counts as failure.
		return strHtml != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
	
		if (_presetNames == null)
		{
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, 
					getUsername(), 
					getPassword(), 
					_presetsType);
		}
		// Presets are numbered from 1, so preset 1 reads _presetNames[0]; when names are loaded,
		// iPreset must lie within 1.._presetNames.length.
		String strPresetName = (_presetNames == null) ? null : _presetNames[iPreset-1];
		
		// fall back to the preset number when no name is known
		if (strPresetName == null || strPresetName.length() == 0)
			strPresetName = (Integer.toString(iPreset));
		
		String strUrl= m_strUrlRoot + "/cgi-bin/recall.cgi?recall=" + strPresetName;

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, 
				getUsername(), 
				getPassword(), 
				15000);

		return strHtml != null;
	}

	
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess;
		String strUrl = null;
		
		// Any direction other than the four handled here leaves strUrl null, so the method returns
		// false without sending a request.
		switch (pan)
		{
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=down";
			break;
		}
		
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
                    getUsername(), 
                    getPassword(), 
                    15000);
			bSuccess = strHtml != null;
			
		}
		else
			bSuccess = false;

		return bSuccess;
	}
	
	
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess;
		String strUrl = null;
		
		// Only IN (tele) and OUT (wide) build a URL; any other value returns false without a
		// request.
		switch (dir)
		{
		case IN:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?zoom=tele";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?zoom=wide";
			break;
		}
		
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
                    getUsername(), 
                    getPassword(), 
                    15000);
			
			bSuccess = strHtml != null;
		}
		else
			bSuccess = false;

		return bSuccess;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// The URL is built only from value, with "h" for true and "l" for false.
		String strUrl = m_strUrlRoot + "/cgi-bin/setdo.cgi?do=" + (value ? "h" : "l");
		
		WebCamUtils.loadWebCamTextManual(strUrl, 
				getUsername(), 
				getPassword(), 
				15000);

		// The response is discarded, so this returns true even when the request fails.
		return true;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output;

		String strUrl = null;

		// Each of the six labels in g_extraLabels has a case here; any other label leaves strUrl
		// null and yields false.
		switch (extra)
		{
		case IRIS_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?iris=close";
			break;
		case IRIS_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?iris=open";
			break;
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?focus=near";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?focus=far";
			break;

		case PATROL:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=patrol";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=stop";
			break;

		}

		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
                    getUsername(), 
                    getPassword(), 
                    15000);
			output = strHtml != null;
		}
		else
			output = false;

		return output;
	}

	/**
	 * Registers a make and model with the fixed CAPABILITIES flags for this driver.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

	}

}
