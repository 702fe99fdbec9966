/*
 * Drives a network camera over HTTP. Frames come from a motion JPEG stream that stays open across
 * getBitmap calls, and single snapshots are used instead when the stream cannot be opened or gives
 * no first frame. Pan, zoom, focus, preset, relay, patrol and image-tuning commands are each one
 * request, counted as a success only when the text response is non-null. getBitmap and lostFocus
 * share the open stream, its socket response and the end marker. Brightness, contrast and
 * saturation are read from the device once, then cached and changed locally.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraAlinkingAlcSeries extends CameraInterface.Stub {

	static final int CAPABILITIES = 33551;

	public static final String CAMERA_ASANTE_VOYAGER = "Asante Voyager I/II";
	public static final String CAMERA_3SVISION_N_SERIES = "3SVision N Series";
	public static final String CAMERA_VISIONXIP_9852W = "VISIONxIP 9852w";
	public static final String CAMERA_ALC_SERIES = "Alinking ALC Series";

	public static final String CAMERA_TELCA_TC9751 = "TELCA TC-9751";
	public static final String CAMERA_TELCA_TC9852 = "TELCA TC-9852";

	static final String URL_PATH_MJPEG = "/image.cgi?type=motion";
	static final String URL_PATH_IMAGE = "/image.cgi";

	
	/**
	 * Passed with the response headers to CameraUtils.getEndMarkerFromHeaders as the default end
	 * marker for the stream.
	 */
	static final byte[] END_MARKER = "--mj".getBytes();
		

	/**
	 * Several Alinking models share CAMERA_ALC_SERIES, and the 3svision N6071 maps to the TELCA
	 * TC-9751 model string. The VISIONxIP entry uses a literal equal to CAMERA_VISIONXIP_9852W.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] 
				{
				new CameraProviderInterface.CompatibleMakeModel("VISIONxIP", "VISIONxIP 9851w","VISIONxIP 9852w"), 
				new CameraProviderInterface.CompatibleMakeModel("Asante", "Asante Voyager SmartBot", CAMERA_ASANTE_VOYAGER),
				new CameraProviderInterface.CompatibleMakeModel("Alinking", "Alinking N9071", CAMERA_ALC_SERIES),
				new CameraProviderInterface.CompatibleMakeModel("Alinking", "Alinking N3071", CAMERA_ALC_SERIES),
				new CameraProviderInterface.CompatibleMakeModel("Alinking", "Alinking N1072", CAMERA_ALC_SERIES),
				new CameraProviderInterface.CompatibleMakeModel("3SVision", "3svision N6071", CAMERA_TELCA_TC9751)
				};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		/**
		 * Every provider built here reports the same CAPABILITIES value to the parent class.
		 */
		public CameraProvider(String strCategory, String strModel) 
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	/**
	 * The open MJPEG stream, which is null when no stream is open. It is read by getBitmap and
	 * cleared by lostFocus together with _s.
	 */
	InputStream _is;		
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Set again on each new stream connection and not cleared by lostFocus.
	 */
	byte[] endMarker;
	
	static final EXTRA_LABEL g_extraLabels[] = new EXTRA_LABEL[] 
	{ EXTRA_LABEL.PATROL_OPTIONS, 
	  EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.FOCUS_INCR,
	  EXTRA_LABEL.BRIGHTNESS_DECR, EXTRA_LABEL.BRIGHTNESS_INCR,
	  EXTRA_LABEL.CONTRAST_DECR, EXTRA_LABEL.CONTRAST_INCR,
	  EXTRA_LABEL.SATURATION_DECR, EXTRA_LABEL.SATURATION_INCR };
	
	/**
	 * The submenu that getExtraButtonList returns for the PATROL_OPTIONS button.
	 */
	static final EXTRA_LABEL g_extraLabelsPatrol[] = new EXTRA_LABEL[] 
	{ EXTRA_LABEL.PATROL, 
	  EXTRA_LABEL.STOP };
	
	
	public CameraAlinkingAlcSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(2, 2);
		m_bUseMjpeg = true;
	}

	// cleared once the mjpeg stream fails, then single snapshots are used
	boolean m_bUseMjpeg;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap output = null;
		if (bIsVisible && m_bUseMjpeg)
		{
			boolean bNewConn = false;
			if (_is == null)
			{
				bNewConn = true;
				// The path holds no format specifiers, so the username and password arguments
				// leave it unchanged.
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
				try
				{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();

					List<Header> headers = _s.getResponseHeadersMap();

					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
					// This call returns null, and later calls take the snapshot branch because the
					// flag stays false.
					m_bUseMjpeg = false;
				}
			}

			if (_is != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try
				{
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch (Exception e2)
				{
					// a null output is handled below
				}

				// A missing frame or an interrupt closes the stream, so the next call opens a
				// fresh connection.
				if ( (output == null) || (Thread.currentThread().isInterrupted()) )
				{
					lostFocus();
				}

				// A brand-new connection that gives no first frame turns MJPEG off, and the
				// recursive call then takes the snapshot branch. The recursion goes only one level
				// deep because the flag is now false. A failure on an older connection only
				// reconnects on the next call.
				if (bNewConn && (output == null))
				{
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
					{
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
				
			}
		}
		else
		{
			// Any open stream is closed before each snapshot, which covers both the hidden view
			// and the MJPEG-disabled case.
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		
		return output;
	}

	@Override
	public void lostFocus() 
	{
		// The stream is closed before its socket response. Nulling both fields is what makes
		// getBitmap treat the next call as a new connection.
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() 
	{
		String strUrl = m_strUrlRoot + "/ptz.cgi?gotoserverpresetname=Home";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}

	@Override
	public boolean gotoPreset(int iPreset) 
	{
		// Callers number presets from 1 and the URL numbers them from 0, so preset 1 sends
		// gotoserverpresetno=0.
		String strUrl = m_strUrlRoot + "/ptz.cgi?gotoserverpresetno=" + (iPreset -1);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}

	@Override
	public boolean setPreset(int iPreset) 
	{
		// Uses the same 1-to-0 mapping as gotoPreset, but sends it to ptzconfig.cgi.
		String strUrl = m_strUrlRoot + "/ptzconfig.cgi?gotoserverpresetno=" + (iPreset -1);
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
		switch(pan)
		{
			case Left:
				strUrl = m_strUrlRoot + "/ptz.cgi?move=left";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/ptz.cgi?move=right";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/ptz.cgi?move=up";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/ptz.cgi?move=down";
				break;
			default:
				break;
		}
		
		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (text != null);
		}
		
		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) 
	{
		boolean output = false;
		
		String strUrl = null;
		switch(dir)
		{
			case IN:
				// Each press sends a relative zoom step of 10, positive to zoom in and negative to
				// zoom out.
				strUrl = m_strUrlRoot + "/ptz.cgi?rzoom=10";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/ptz.cgi?rzoom=-10";
				break;
			default:
				break;
		}
		
		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

			output = (text != null);
		}
		
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) 
	{
		String strUrl;
		// The Asante Voyager is driven through an event definition whose Enabled flag follows
		// value. Every other model toggles aux channel 1 on or off.
		if (CAMERA_ASANTE_VOYAGER.equals(getProvider().getCameraMakeModel()))
		{
			strUrl = m_strUrlRoot + "/param.cgi"+ 
					 "?action=update"+
					 "&group=Event.E0"+
					 "&Event.E0.Name=Trigger"+
					 "&Event.E0.Type=T"+
					 "&Event.E0.Enabled=" + (value ? "yes" : "no") + 
					 "&Event.E0.SWInput=IO5:H"+ 
					 "&Event.E0.Actions.A0.Type=N"+
					 "&Event.E0.Actions.A0.Protocol=HW"+
					 "&Event.E0.Actions.A0.Output=1"+
					 "&Event.E0.Actions.A0.Duration=48000&";			
		}
		else
		{
			strUrl = m_strUrlRoot + "/ptz.cgi?aux=" + (value ? "on" : "off") + "&auxchannel=1";
		}
		
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		return (text != null);
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) 
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) 
	{
		// Any label other than PATROL_OPTIONS yields null.
		EXTRA_LABEL output[] = null;
		
		if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
		{
			output = g_extraLabelsPatrol;
		}
		
		return output;
	}

	public static String getConfigValue(String strConfig, String strKey)
	{
		// Passes the key followed by =" as the start delimiter and a quote as the end delimiter,
		// so for Brightness="60" it asks for 60.
		String output = StringUtils.getValueBetween(strConfig, strKey + "=\"", "\"");
		return output;
	}
	
	/**
	 * -1 means the values have not yet been read from the device. updateCustomState uses
	 * m_iContrast alone to test this.
	 */
	int m_iContrast = -1;
	int m_iBrightness = -1;
	int m_iSaturation = -1;
	
	/**
	 * Fetches the sensor settings only on the first successful call and serves the cache after
	 * that. If the fetch returns null, all three values stay -1 and false is returned, so the next
	 * press tries again. 50 is passed to StringUtils.toint as the fallback for each value.
	 */
	public boolean updateCustomState() 
	{
		if (m_iContrast == -1)
		{
			String strUrl = m_strUrlRoot + "/param.cgi?action=list&group=ImageSource.I0.Sensor.*";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
			{
				String strValue = getConfigValue(strHtml, "Brightness");
				m_iBrightness = StringUtils.toint(strValue, 50);

				m_iContrast = StringUtils.toint(getConfigValue(strHtml, "Contrast"), 50);
				m_iSaturation = StringUtils.toint(getConfigValue(strHtml, "Saturation"), 50);
			}
			
			if (m_iContrast == -1)
			{
				return false;
			}
		}
		
		return true;
	}
	
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean output = false;
		
		String strUrl = null;
		switch(extra)
		{
			case FOCUS_DECR:
				strUrl = m_strUrlRoot + "/ptz.cgi?rfocus=-10";
				break;
			case FOCUS_INCR:
				strUrl = m_strUrlRoot + "/ptz.cgi?rfocus=10";
				break;
				
			case BRIGHTNESS_DECR:
				if (!updateCustomState())
				{
					return false;
				}
				
				// Each step moves by 10 within 10 to 90: 50 becomes 40, 15 becomes 10 and 85
				// becomes 90. The cache is updated before the request, so it keeps the new value
				// even when the request returns null.
				m_iBrightness = Math.max(10, m_iBrightness - 10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
				break;
				
			case BRIGHTNESS_INCR:
				if (!updateCustomState())
				{
					return false;
				}
				m_iBrightness = Math.min(90, m_iBrightness + 10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
				break;
				
			case CONTRAST_DECR:
				if (!updateCustomState())
				{
					return false;
				}
				m_iContrast = Math.max(10, m_iContrast - 10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
				break;
				
			case CONTRAST_INCR:
				if (!updateCustomState())
				{
					return false;
				}
				m_iContrast = Math.min(90, m_iContrast + 10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
				break;

			case SATURATION_DECR:
				if (!updateCustomState())
				{
					return false;
				}
				m_iSaturation = Math.max(10, m_iSaturation - 10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
				break;
				
			case SATURATION_INCR:
				if (!updateCustomState())
				{
					return false;
				}
				m_iSaturation = Math.min(90, m_iSaturation + 10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
				break;
				
			case PATROL:
				// PATROL and STOP send the same tour T0 settings and differ only in Active being
				// yes or no.
				strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=yes&PTZ.Tour.T0.Speed=14";
				break;

			case STOP:
				strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=no&PTZ.Tour.T0.Speed=14";
				break;
				
			default:
				break;
		}
		
		// Labels with no case, such as PATROL_OPTIONS, leave strUrl null and return false without
		// a request.
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (strHtml != null);
		}
		
		return output;
	}
	
}
