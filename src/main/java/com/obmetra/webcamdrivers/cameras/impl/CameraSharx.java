/*
 * Drives a Sharx-style IP camera over HTTP. While hidden, getBitmap fetches one JPEG snapshot per
 * call. While visible, it keeps a single MJPEG stream open in fields shared with lostFocus and
 * reads one frame per call. Extra buttons switch day/night mode with fixed GET requests and toggle
 * motion alarms by reading the alarm settings page and posting the whole form back. Audio is taken
 * from an RTSP path on the same host.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

public class CameraSharx extends CameraInterface.Stub {
	public static final String CAMERA_SHARX = "Sharx";	
	public static final String CAMERA_LTS_830 = "LTS 830";	
	
	static final int CAPABILITIES = 4097;

	static final String URL_PATH_IMAGE_LARGE = "/snapshot.jpg";
	static final String URL_PATH_IMAGE_SMALL = "/snapshot_3gp.jpg";
	static final String URL_PATH_MJPEG = "/stream.jpg";
	
	public CameraSharx(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Registers this model with its fixed capability flags and shows a setup note about RTSP
	 * audio.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "For audio, RTSP port needs to be accessible. If audio is static noise, then audio may only work with no Username/Password setup.";
		}
	}

	/**
	 * Open MJPEG connection state. It is kept between getBitmap calls so each visible call reads
	 * the next frame, and lostFocus clears it.
	 */
	WebCamUtils.CreateSocketResponse socketResponse;
	InputStream inputStream;
	byte[] endMarker;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// Hidden mode drops any open stream first, so only one connection style is in use at a
		// time.
		if (!bIsVisible)
		{
			lostFocus();
			
			// Screens wider than 320 get the large snapshot, so a width of 480 loads /snapshot.jpg
			// and 320 loads /snapshot_3gp.jpg.
			String strUrl = iScreenWidth > 320 ? URL_PATH_IMAGE_LARGE : URL_PATH_IMAGE_SMALL;
			strUrl = m_strUrlRoot + strUrl;
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else 
		{
			// The stream is opened lazily on the first visible call, or again after lostFocus has
			// cleared it.
			if (socketResponse == null)
			{
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				
				try
				{
					socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					inputStream = socketResponse.getInputStream();
					
					List<Header> headers = socketResponse.getResponseHeadersMap();
					// The frame boundary comes from the response headers, with END_MARKER_BINARY
					// passed as the default.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				}
				catch(Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			
			if (socketResponse != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				try
				{
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(inputStream, false, iScaleDown, endMarker, null, 0);
				}
				catch(Exception e)
				{
				}
				
				// A failed read or an interrupted thread closes the stream, so the next visible
				// call reconnects from scratch.
				if (output == null || Thread.currentThread().isInterrupted())
				{
					lostFocus();
				}
			}
		}

		return output;
	}

	@Override
	public void lostFocus()
	{
		// Closes the stream before its socket and nulls both, which is what makes getBitmap reopen
		// on its next visible call.
		CloseUtils.close(inputStream);
		inputStream = null;
		
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}

	@Override
	public AudioStub createAudio()
	{
		// Reuses the camera's host but switches the scheme to RTSP and points at the AMR audio
		// path.
		String strUrl = m_strUrlRoot.replace("http://", "rtsp://");
		strUrl += "/live_amr_audio.sdp";
		
		strUrl = AudioRtsp.replaceDefaultPort(strUrl, -1);	
		
		AudioStub output = new AudioRtsp(strUrl, getUsername(), getPassword());

		return output;
	}
	
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { 
		ExtraButtons.EXTRA_LABEL.DAY_MODE
		, ExtraButtons.EXTRA_LABEL.NIGHT_MODE
		, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] output = null;
		
		// Only the motion options label opens a submenu, which holds the shared motion on/off
		// labels; any other label gives null.
		if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsMotion;
		
		return output;
	}
	
	/**
	 * The text between the first and second occurrence of name=X covers the first radio's
	 * attributes. For example, name=ALARMMODE value=enable checked><input name=ALARMMODE gives
	 * true.
	 */
	public static boolean isRadioChecked(String strHtml, String strRadioName)
	{
		String strFind = "name=" + strRadioName;
		
		// text between the first two radios of this name holds the first radio's attributes
		String strTag = StringUtils.getValueBetween(strHtml, strFind, strFind);

		boolean output = StringUtils.contains(strTag, "checked");
		return output;
	}
	
	public static String getInputTextValue(String strHtml, String strTextName)
	{
		String strFind = "name=" + strTextName;
		
		// Cuts from name=X to the next > and then takes the quoted value, so name=FTPTRIGTIME
		// value="5"> gives "5".
		String strTag = StringUtils.getValueBetween(strHtml, strFind, ">");
		String output = StringUtils.getValueBetween(strTag, "value=\"", "\"");
		
		return output;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		boolean output = false;
		String strUrl = null;

		// Labels with no case here leave strUrl null, and the method returns false without sending
		// a request.
		switch(extraLabel)
		{
			case DAY_MODE:
				strUrl = m_strUrlRoot + "/form/nvctlApply?NVCTL_EXPOSURE=&NVCTL_GAIN=&NVCTL_U=&IRLED=auto&BWMODE=auto&IRCUT=auto";
				break;
				
			case NIGHT_MODE:
				strUrl = m_strUrlRoot + "/form/nvctlApply?NVCTL_EXPOSURE=&NVCTL_GAIN=&NVCTL_U=&IRLED=on&BWMODE=auto&IRCUT=on";
				break;

			case MOTION_ON:
			case MOTION_OFF:
				boolean bMdOn = extraLabel == ExtraButtons.EXTRA_LABEL.MOTION_ON;
				
				String strStats = m_strUrlRoot + "/en/alarmsend.asp";
				String strHtml = WebCamUtils.loadWebCamTextManual(strStats, getUsername(), getPassword(), 15000);
				
				// The first radio being checked is read as alarms on. If that already matches the
				// request, it returns true and sends nothing.
				boolean bALARMMODE = isRadioChecked(strHtml, "ALARMMODE");
				if (bALARMMODE == bMdOn)
					return true;
				
				// Every other field on the page is read back so that the apply request keeps the
				// camera's current FTP and email settings. Numbers use 1 as the fallback passed to
				// toint, or 0 for the alarm interval.
				int iFTPTRIGTIME = StringUtils.toint(getInputTextValue(strHtml, "FTPTRIGTIME"), 1);
				int iFTPTRIGFPS = StringUtils.toint(getInputTextValue(strHtml, "FTPTRIGFPS"), 1);
				boolean bEMAILENABLE = isRadioChecked(strHtml, "EMAILENABLE");
				int iEMAILTRIGTIME = StringUtils.toint(getInputTextValue(strHtml, "EMAILTRIGTIME"), 1);
				int iEMAILTRIGFPS = StringUtils.toint(getInputTextValue(strHtml, "EMAILTRIGFPS"), 1);
				boolean bATTACHMENT = isRadioChecked(strHtml, "ATTACHMENT");
				String strEMAILIMGNAME = getInputTextValue(strHtml, "EMAILIMGNAME");

				String strEMAILSUFFIX;
				// The first radio of each pair is taken to mean time for the suffix and disable
				// for the schedule.
				strEMAILSUFFIX = isRadioChecked(strHtml, "EMAILSUFFIX") ? "time" : "sn";
				
				String strEMAILSCHED;
				strEMAILSCHED = isRadioChecked(strHtml, "EMAILSCHED") ? "disable" : "enable";
				
				int iEMAILALARMINTERVAL = StringUtils.toint(getInputTextValue(strHtml, "EMAILALARMINTERVAL"), 0);
				
				// The image name is URL-escaped because it is free text from the page, while the
				// other values are numbers or fixed words.
				strUrl = m_strUrlRoot + String.format("/form/alarmSendApply?ALARMMODE=%1$s&FTPTRIGTIME=%2$d&FTPTRIGFPS=%3$d&EMAILENABLE=%4$s&EMAILTRIGTIME=%5$d&EMAILTRIGFPS=%6$d&ATTACHMENT=%7$s&EMAILIMGNAME=%8$s&EMAILSUFFIX=%9$s&EMAILSCHED=%10$s&EMAILSCHEDID=0&EMAILALARMINTERVAL=%11$d",
						bMdOn ? "enable" : "disable", iFTPTRIGTIME, iFTPTRIGFPS,
						bEMAILENABLE ? "enable" : "disable", iEMAILTRIGTIME,
						iEMAILTRIGFPS,
						bATTACHMENT ? "on" :"off", EncodingUtils.urlEscape(strEMAILIMGNAME), strEMAILSUFFIX,
						strEMAILSCHED, iEMAILALARMINTERVAL);
				break;
		}
		
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			// Success only means the request returned some text. The page content is not checked.
			output = strHtml != null;
		}

		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// snapshots in background, MJPEG stream when visible
		return true;
	}
}
