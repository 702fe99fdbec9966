/*
 * Controls a network camera over HTTP: each control method appends a CGI path to m_strUrlRoot,
 * sends it with the stored username and password through WebCamUtils.loadWebCamTextManual, and
 * reports success when any text comes back. Images come from getLastFrameFromAudioFfmpeg when it
 * yields a frame, otherwise from a JPEG snapshot. The extra buttons form a small menu:
 * getExtraButtonLabel gives the top-level entries, getExtraButtonList expands one into a sub-list,
 * and the key-down and key-up methods act on the chosen entry. Pan, zoom and focus start with a
 * repeat request on key down and need a separate stop request on key up.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraLorexLnz4001 extends CameraInterface.Stub
{
	public static final String CAMERA_LOREX_LNZ4001 = "Lorex LNZ4001";

	public static final String CAMERA_AIRLIVE_WL2600 = "AirLive WL-2600CAM";
	public static final String CAMERA_AIRLIVE_POE280HD = "AirLive POE-280HD";
	public static final String CAMERA_AIRLIVE_WL260 = "AirLive WL-260CAM";
	public static final String CAMERA_ZAVIO_P5110_5115 = "Zavio P5110/P5115";
	public static final String CAMERA_TPLINK_TLSC4171 = "TP-Link TL-SC4171";
	public static final String CAMERA_LOREX_LNE3003 = "Lorex LNE3003";
	public static final String CAMERA_TPLINK_TLSC3430 = "TP-Link TL-SC3430";
	public static final String CAMERA_TSM_IPZW400 = "TSM IPZW400";

	/**
	 * Capability value passed to every CameraProvider through the superclass constructor.
	 */
	static final int CAPABILITIES = 33551;
	
	/**
	 * Top-level menu entries; getExtraButtonList maps each of these three labels to its sub-list.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS, ExtraButtons.EXTRA_LABEL.MORE_OPTIONS };
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = { ExtraButtons.EXTRA_LABEL.REBOOT };
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON, ExtraButtons.EXTRA_LABEL.LIGHT_AUTO };

	static final String URL_PATH_IMAGE = "/jpg/image.jpg";

	
    /**
     * Provider that fixes the capability value to CAPABILITIES and supplies a usage hint for this
     * camera.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES); }
    	
    	@Override
    	public String getComment()
    	{
    		return "Lower resolution if audio stutters. Reboot camera if no audio.";
    	}
    }

    boolean m_bUseMjpeg = true;
    
	public CameraLorexLnz4001(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Both size arguments are ignored; only visibility affects the snapshot path.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = getLastFrameFromAudioFfmpeg();
		// The snapshot request is made only when no frame is available from the audio stream
		// decoder.
		if (output == null)
		{
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			// The scale-down factor depends on whether the view is visible and is passed to the
			// loader to reduce the decoded image.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		
		return output;
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=home";
		// A null result, meaning the request failed or returned nothing, is the only case reported
		// as false.
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// iPreset is appended as a decimal number with no range check; setPreset stores to the
		// same preset numbering through the ptzconfig path.
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?gotoserverpresetno=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}
	
	@Override
	public boolean setPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzconfig?setserverpresetno=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = null;
		// Any direction other than the four listed leaves strUrl null, so no request is sent and
		// false is returned.
		switch (pan)
		{
		case Left: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=left&move=repeat"; break;
		case Right: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=right&move=repeat"; break;
		case Up: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=up&move=repeat"; break;
		case Down: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=down&move=repeat"; break;
		default: break;
		}
		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (text != null);
		}
		
		return output; 
	}
	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// One stop request serves every direction, so the pan argument is not read.
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=stop";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;
		String strUrl = null;
		switch (dir)
		{
		case IN: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?zoom=in&zoom=repeat"; break;
		case OUT: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?zoom=out&zoom=repeat"; break;
		default: break;
		}
		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (text != null);
		}
		
		return output; 
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		// As with panning, a single stop request ends zooming in either direction.
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?zoom=stop";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = (text != null);
		return output; 
	}

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// true becomes DO=H and false becomes DO=L on output O0; iRelay does not change the URL.
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=update&Output.O0.DO=" + (value ? "H" : "L");
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] output = null;
		
		// The constant label is the receiver of equals, so a null strLabel does not throw; a null
		// or unmatched label returns null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
		{
			output = g_extraLabelsLight;
		}
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
		{
			output = ExtraButtons.g_extraLabelsMotion;
		}
		else if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
		{
			output = g_extraLabelsMore;
		}
		return output;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		
		String strUrl = null;
		// Focus moves use the operator path, while the light, motion and reboot settings use the
		// admin path.
		switch (extra)
		{
		case FOCUS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?focus=0&focus=repeat"; break;
		case FOCUS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?focus=1&focus=repeat"; break;
		case LIGHT_OFF: strUrl = m_strUrlRoot + "/cgi-bin/admin/param?action=update&ImageSource.I0.IR.Type=off"; break;
		case LIGHT_ON: strUrl = m_strUrlRoot + "/cgi-bin/admin/param?action=update&ImageSource.I0.IR.Type=on"; break;
		case LIGHT_AUTO: strUrl = m_strUrlRoot + "/cgi-bin/admin/param?action=update&ImageSource.I0.IR.Type=auto"; break;
		case MOTION_ON:
		case MOTION_OFF:
		{
			// MOTION_ON formats as Motion.M0.Enabled=yes and MOTION_OFF as Motion.M0.Enabled=no;
			// sharing one case keeps the URL built in one place.
			strUrl = m_strUrlRoot + String.format("/cgi-bin/admin/param?action=update&Motion.M0.Enabled=%1$s", (extra == ExtraButtons.EXTRA_LABEL.MOTION_ON) ? "yes" : "no");
			break;
		}
		case REBOOT: strUrl = m_strUrlRoot + "/cgi-bin/admin/reboot"; break;
		
		default: break;
		}
		if (strUrl != null)
		{
			// Success again means only that some text came back; the response body is not checked.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (strHtml != null);
		}
		
		return output;
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		
		String strUrl = null;
		// Only the focus buttons send anything on release, a focus=stop request; for every other
		// label this returns false without contacting the camera.
		switch (extra)
		{
		case FOCUS_DECR:
		case FOCUS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?focus=stop"; break;
		default: break;
		}
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (strHtml != null);
		}
		
		return output;
	}
	
}
