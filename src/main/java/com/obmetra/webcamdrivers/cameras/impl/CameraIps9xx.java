/*
 * Drives a family of network cameras through CGI endpoints under the configured URL root, adding
 * pan, zoom, focus, preset, IR and motion-detection controls to the image handling inherited from
 * CameraStubMjpeg. Still images come from one fixed JPEG path, while each movement command is a
 * form-encoded POST to cmd.cgi that differs mainly in its ptz_cmd number. Key-down handlers start
 * a movement and the matching key-up handlers send ptz_cmd=5 to halt it. The IR and motion toggles
 * first read the current settings and then write the full setting set back with one field changed,
 * skipping the write when the state already matches. Success throughout means the HTTP helper
 * returned non-null text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

// DBPOWER VA060K
// Xiaomi Ants Xiaoyi
// Dericam H201
// Digitus DN-16027
// Digitus DN-16036
public class CameraIps9xx extends CameraStubMjpeg
{
	///////////////////////////////////////////////////////////////////////////////////
	public final static String CAMERA_IPS_9XX = "IPS 9xx";
	public final static String CAMERA_DERICAM_H201 = "Dericam H201";
	public final static String CAMERA_DIGITUS_DN16027 = "Digitus DN-16027";
	public final static String CAMERA_DIGITUS_DN16036 = "Digitus DN-16036";
	public final static String CAMERA_IPCC_H0102 = "IPCC-H01/02";
	public final static String CAMERA_IPS_EYE01W = "IPS EYE01W";
	
	/**
	 * Both retail names map to CAMERA_IPS_9XX, so either one resolves to this driver; a new array
	 * is built on each call.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("DBPOWER", "DBPOWER VA060K", CAMERA_IPS_9XX),
				new CameraProviderInterface.CompatibleMakeModel("Xiaomi", "Xiaomi Ants Xiaoyi", CAMERA_IPS_9XX) 
		};
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	
	final static String URL_PATH_IMAGE = "/cgi-bin/net_jpeg.cgi?ch=0";
	
	///////////////////////////////////////////////////////////////////////////////////
	
	final static int CAPABILITIES = 33037;
	
	/**
	 * Passes the fixed CAPABILITIES mask to the stub, so every provider of this class reports the
	 * same feature set whatever category and model it is given.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraIps9xx(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected String getJpegUrl(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		// Screen size and visibility are ignored and channel 0 is always requested; a root "R"
		// yields "R/cgi-bin/net_jpeg.cgi?ch=0".
		final String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		
		return strUrl;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean gotoPreset(final int iPreset) {
		// Preset recall is ptz_cmd=16 with the preset number sent as data, so preset 3 ends the
		// body with data=3; iPreset is not range-checked and goes out as given.
		final String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		final String strPost = "opType=set&cmd=ptz&ptz_cmd=16&protocol=1&band=2400&speed=16&addr=1&data=" + iPreset;
		final String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
	
		return (null != strHtml);
	}
	
	@Override
	public boolean setPreset(final int iPreset) {
		final String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		// Identical to gotoPreset except for ptz_cmd=14, so the two requests differ only in that
		// number.
		final String strPost = "opType=set&cmd=ptz&ptz_cmd=14&protocol=1&band=2400&speed=16&addr=1&data=" + iPreset;
		final String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
	
		return (null != strHtml);
	}
	
	@Override
	public boolean panKeyDown(final PanDirection pan) {
		boolean output = false;
		
//		1:UP; 2:DOWN; 3:LEFT; 4:RIGHT; 5:STOP
		final String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		// strPost stays null for any direction other than the four handled, so such a direction
		// sends nothing, skips the down-command bookkeeping and returns false.
		String strPost = null;
		switch (pan) {
			case Left: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1", 3); break; // ensure speed=16 
			case Right: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1", 4); break; // ensure speed=16
			case Up: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1", 1); break; // ensure speed=16
			case Down: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1", 2); break; // ensure speed=16
			default: break;
		}
	
		if (null != strPost) {
			// downCmdStart and downCmdEnd bracket the POST, and downCmdEnd receives whether the
			// request returned text.
			downCmdStart();
			final String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			output = (null != strHtml);
			downCmdEnd(output);
		}
		
		return output;
	}
	
	@Override
	public boolean panKeyUp(final PanDirection pan) {
		// upCmdStart(100) runs before the stop request; the stop body has no data field and is the
		// same for every direction, so the released key does not matter.
		upCmdStart(100);
		
		final String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		final String strPost = "opType=set&cmd=ptz&ptz_cmd=5&protocol=1&band=2400&speed=16&addr=1"; // ensure speed=16
		
		final String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		return (null != strHtml);
	}
	
	@Override
	public boolean zoomKeyDown(final ZOOM dir) {
		boolean output = false;
		
//      10 - zoom out, 11 - zoom in
		final String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		String strPost = null;
		switch (dir) {
		// Zoom uses 11 for IN and 10 for OUT and, unlike the pan commands, appends data=1.
		case IN: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1", 11); break; // ensure speed=16
		case OUT: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1", 10); break; // ensure speed=16
		default: break;
		}
	
		if (null != strPost) {
			downCmdStart();
			final String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			output = (null != strHtml);
			downCmdEnd(output);
		}
		
		return output;
	}
	
	@Override
	public boolean zoomKeyUp(final ZOOM dir) {
		// Sends the same ptz_cmd=5 stop body as panKeyUp, whichever zoom direction is released.
		upCmdStart(100);
		
		final String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		final String strPost = "opType=set&cmd=ptz&ptz_cmd=5&protocol=1&band=2400&speed=16&addr=1"; // ensure speed=16
		final String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		return (null != strHtml);
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
	    	ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
	    	ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	    	ExtraButtons.EXTRA_LABEL.PAN_HORZ,
	    	ExtraButtons.EXTRA_LABEL.PAN_VERT,
	    	ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
	    	ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
	    };
	
	/**
	 * The order of g_extraLabels fixes the index mapping handed to ExtraButtons, so index 0 is
	 * FOCUS_DECR and index 5 is MOTION_OPTIONS.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(final int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(final String strLabel) {
		// Only LIGHT_OPTIONS and MOTION_OPTIONS open a sub-list; any other label, null included,
		// yields null.
		ExtraButtons.EXTRA_LABEL[] output = null;
		
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsLight;
		} else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsMotion;
		}
		
		return output;
	}
	
	@Override
	public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		
		// Focus and pan cases post to this cmd.cgi URL; the light and motion cases replace it,
		// first with a GET URL for reading and then with the URL they post to.
		String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		String strPost = null;
		switch (extra) {
			case LIGHT_ON:
			case LIGHT_OFF: {
				// The IR switch value is set to 1 for LIGHT_OFF and 0 for LIGHT_ON.
				final boolean bNew = ExtraButtons.EXTRA_LABEL.LIGHT_ON != extra;
				
				strUrl = m_strUrlRoot + "/cgi-bin/getcmos.cgi?opType=get";
				final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				
				// bCurr is true only when other_irswitch reads exactly "1"; any other or missing
				// value counts as off.
				final boolean bCurr = "1".equals(StringUtils.getValueBetween(strHtml, "other_irswitch:\"", "\""));
				
				// The write happens only when the read returned text and the state differs; with a
				// current "1" and LIGHT_OFF requested (bNew true), strPost stays null and the
				// method returns false although the camera is already in the wanted state.
				if (null != strHtml && bCurr != bNew) {
					// Each remaining CMOS setting is taken from the read response and resent as
					// read, so the set request differs from the current settings only in
					// other_irswitch.
					final String strOtherFlip = StringUtils.getValueBetween(strHtml, "other_flip:\"", "\"");
					final String strOtherPower = StringUtils.getValueBetween(strHtml, "other_power:\"", "\"");
					final String strOtherBrightness = StringUtils.getValueBetween(strHtml, "other_brightness:\"", "\"");
					final String strOtherContrast = StringUtils.getValueBetween(strHtml, "other_contrast:\"", "\"");
					final String strOtherSaturation = StringUtils.getValueBetween(strHtml, "other_saturation:\"", "\"");
					final String strOtherSaturationFine = StringUtils.getValueBetween(strHtml, "other_saturation_fine:\"", "\"");
					final String strOtherHue = StringUtils.getValueBetween(strHtml, "other_hue:\"", "\"");
					final String strOtherSharpness = StringUtils.getValueBetween(strHtml, "other_sharpness:\"", "\"");
					final String strOtherWdr = StringUtils.getValueBetween(strHtml, "other_wdr:\"", "\"");
					final String strOtherColorSwitch = StringUtils.getValueBetween(strHtml, "other_colorswitch:\"", "\"");
					final String strOtherIrSwitchLevel = StringUtils.getValueBetween(strHtml, "other_irswitchLevel:\"", "\"");
					
					strUrl = m_strUrlRoot + "/cgi-bin/getcmos.cgi";
					// %11$d is the only integer field, e.g. LIGHT_ON gives other_irswitch=0; every
					// other placeholder is a string copied from the read.
					strPost = String.format("opType=set&other_flip=%1$s&other_power=%2$s&other_brightness=%3$s&other_contrast=%4$s" +
							"&other_saturation=%5$s&other_saturation_fine=%6$s&other_hue=%7$s&other_sharpness=%8$s&other_wdr=%9$s" +
							"&other_colorswitch=%10$s&other_irswitch=%11$d&other_irswitchLevel=%12$s",
							strOtherFlip, strOtherPower, strOtherBrightness, strOtherContrast,
							strOtherSaturation, strOtherSaturationFine, strOtherHue, strOtherSharpness,
							strOtherWdr, strOtherColorSwitch, bNew ? 1 : 0, strOtherIrSwitchLevel);
				}
				
				break;
			}
			// Focus uses 8 and 9 with data=1, and keeps running until extraButtonKeyUp sends the
			// stop body.
			case FOCUS_DECR: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1", 8); break;
			case FOCUS_INCR: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1", 9); break;
			case MOTION_ON:
			case MOTION_OFF: {
				// Unlike the light case, the mapping is direct: MOTION_ON gives md_switch 1.
				final boolean bNew = ExtraButtons.EXTRA_LABEL.MOTION_ON == extra;
				
				strUrl = m_strUrlRoot + "/cgi-bin/getmd.cgi?opType=get";
				final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				
				final boolean bCurr = "1".equals(StringUtils.getValueBetween(strHtml, "md_switch:\"", "\""));
				
				if (null != strHtml && bCurr != bNew) {
					final String strMdLevel = StringUtils.getValueBetween(strHtml, "md_level:\"", "\"");
					final String strMdInterval = StringUtils.getValueBetween(strHtml, "md_interval:\"", "\"");
					
					strUrl = m_strUrlRoot + "/cgi-bin/getmd.cgi";
					// Only md_level and md_interval are carried over from the read, with dev_num=1
					// placed before opType.
					strPost = String.format("dev_num=1&opType=set&md_switch=%1$d&md_level=%2$s&md_interval=%3$s", bNew ? 1 : 0, strMdLevel, strMdInterval);
				}
				
				break;
			}
			// PAN_HORZ and PAN_VERT reuse codes 4 and 1 from the directional pan with data=1
			// added, and do not go through downCmdStart.
			case PAN_HORZ: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1", 4); break;
			case PAN_VERT: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1", 1); break;
			default: break;
		}
		
		// Only cases that built a body reach this POST; the toggles' reads do not count, so a
		// successful read with no change still returns false.
		if (null != strPost) {
			final String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			output = (null != strHtml);
		}
		
		return output;
	}
	
	@Override
	public boolean extraButtonKeyUp(final ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		
		// Only the focus buttons send a stop here; every other label, including PAN_HORZ, PAN_VERT
		// and the toggles, returns false without a request.
		String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		String strPost = null;
		switch (extra) {
			case FOCUS_DECR:
			case FOCUS_INCR: strPost = "opType=set&cmd=ptz&ptz_cmd=5&protocol=1&band=2400&speed=16&addr=1"; break; // ensure speed=16
			default: break;
		}
		
		if (null != strPost) {
			final String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			output = (null != strHtml);
		}
		
		return output;
	}
}
