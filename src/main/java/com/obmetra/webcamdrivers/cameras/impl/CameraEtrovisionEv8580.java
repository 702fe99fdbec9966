/*
 * Drives a camera through CGI requests. The CameraStubMjpeg base fetches frames from the URL that
 * getJpegUrl builds from the root and the jpeg path. Pan, tilt, zoom, presets, the relay output
 * and the IR light each use one authenticated request, which counts as successful only when its
 * response is non-null. Key-down starts a continuous move, bracketed by downCmdStart and
 * downCmdEnd, and key-up sends an all-zero move after upCmdStart to stop it. CameraProvider
 * registers the models with a note that admin credentials may be needed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraEtrovisionEv8580 extends CameraStubMjpeg
{
	public static final String CAMERA_ETROVISION_EVxx8x= "Etrovision EVxx8x";
	public static final String CAMERA_ETROVISION_EV8580= "Etrovision EV8580";
	public static final String CAMERA_MICRONET_SP5711HDA_V3= "Micronet SP5711HDA V3";
	public static final String CAMERA_XTS_BU123= "XTS XTS-BU1/2/3 Cameras";
	public static final String CAMERA_XTS_MDI_MDVP= "XTS XTS-MDI/MDVP Series";

	static final String URL_PATH_IMAGE= "/config/jpeg.cgi";

	static final int CAPABILITIES= 781;


	public CameraEtrovisionEv8580(CameraProviderInterface host, String strUrlRoot, String strUsername, String strPassword)
	{
		super(host, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(4, 8);
	}

	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		String strUrl= 
			  m_strUrlRoot 
			+ String.format(
				URL_PATH_IMAGE
				, getUsername()
				, getPassword()
				)
			;

		return strUrl;
	}

    @Override
    public boolean gotoPreset(int iPreset)
    {
        // iPreset goes into the name parameter as its decimal text; for example, preset 3 gives
        // act=go&name=3.
        String strUrl= m_strUrlRoot + "/config/ptz_preset.cgi?act=go&name=" + iPreset;
        String text= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return text != null;
    }

	@Override
	public boolean panKeyDown(PanDirection pan) 
	{
		boolean output= false;
		String strUrl= null;

		switch (pan)
		{
		// Here p moves horizontally and t vertically by a step of 3, with the sign giving the
		// direction: Left sends p=-3 and Up sends t=3. Any other direction leaves strUrl null and
		// returns false without a request.
		case Left: strUrl= m_strUrlRoot + "/config/ptz_move_cont.cgi?p=-3&t=0&z=0"; break;
		case Right: strUrl= m_strUrlRoot + "/config/ptz_move_cont.cgi?p=3&t=0&z=0"; break;
		case Up: strUrl= m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=3&z=0"; break;
		case Down: strUrl= m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=-3&z=0"; break;
		}

		if (strUrl != null)
		{
			downCmdStart();
			String text= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output= text != null;
			downCmdEnd(output);
		}

		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) 
	{ 
		// Stops every axis at once with p, t and z all zero, so the same request ends any pan or
		// tilt.
		upCmdStart(200);
		String strUrl= m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0";
		String text= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) 
	{
		boolean output= false;
		String strUrl= null;
		
		switch (dir)
		{
		// Zoom uses the same move request with only z set, +3 for IN and -3 for OUT.
		case IN: strUrl= m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=3"; break;
		case OUT: strUrl= m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=-3"; break;
		}

		if (strUrl != null)
		{
			downCmdStart();
			String text= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output= text != null;
			downCmdEnd(output);
		}

		return output;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) 
	{ 
		// This is the same all-zero stop as panKeyUp, so releasing zoom also halts any pan still
		// running.
		upCmdStart(200);
		String strUrl= m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0";
		String text= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value)
    {
        // Only out1 is switched; iRelay is not read, so every relay index drives the same output.
        String strUrl= m_strUrlRoot + "/config/io.cgi?out1=" + (value ? "on" : "off");
        String text= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return text != null;
    }

	/**
	 * Button index 0 maps to LIGHT_OFF and index 1 to LIGHT_ON, which extraButtonKeyDown sends as
	 * led.cgi ir=off and ir=on.
	 */
	static final ExtraButtons.EXTRA_LABEL []g_extraLabels=
	{
          ExtraButtons.EXTRA_LABEL.LIGHT_OFF
        , ExtraButtons.EXTRA_LABEL.LIGHT_ON
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{ return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex); }

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) 
	{
		boolean output= false;
		String strUrl= null;

		switch (extra)
		{
        case LIGHT_OFF: strUrl= m_strUrlRoot + "/config/led.cgi?ir=off"; break;
        case LIGHT_ON: strUrl= m_strUrlRoot + "/config/led.cgi?ir=on"; break;
		}

		// Labels other than the two light ones leave strUrl null and return false with no request.
		if (strUrl != null)
		{
			String strHtml= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000); 
			output= strHtml != null;
		}

		return output;
	}



	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "May require admin username/password.";
		}
	}
}
