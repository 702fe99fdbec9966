/*
 * Fetches frames from a phone-hosted HTTP camera: while hidden it downloads one JPEG snapshot per
 * call, and while visible it keeps one MJPEG stream open across calls and reads one frame each
 * time. The socket response, its input stream and the frame end marker are shared fields.
 * getBitmap opens them and lostFocus closes and clears them, so the next visible call reconnects.
 * It also builds an audio object from a playback URL and a record URL, and maps three extra
 * buttons to control URLs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

public class CameraAndroidWebCam extends CameraInterface.Stub
	{	
	public CameraAndroidWebCam(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword)
		{
		super(camProvider, strUrlRoot, strUsername, strPassword);
		}
	
	final static int DEFAULT_PORT = 8080;
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON };
	
	final static String URL_PATH_IMAGE = "/shot.jpg";
	final static String URL_PATH_MJPEG = "/videofeed";
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
		{
		Bitmap ret = null;
		
		// A hidden call first closes any open stream, so no MJPEG connection stays held while only
		// snapshots are needed.
		if (bIsVisible == false)
			{
			lostFocus();
			
			// single jpeg snapshot when not visible, mjpeg stream otherwise
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
		else
			{		
			// Connects only when no stream is open, so later visible calls keep reading frames
			// from the same connection; if connecting fails, _is stays null, the method returns
			// null and the next call tries again.
			if (_is == null)
				{
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try 
					{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> responseHeaders = _s.getResponseHeadersMap(); 
					// The frame boundary is taken from the response headers, with END_MARKER as
					// the fallback, and is kept for every later read on this stream.
					endMarker = CameraUtils.getEndMarkerFromHeaders(responseHeaders, END_MARKER);
					}
				catch (Exception ex)
					{
					Log.d(TAG, "create mjpeg connection failed", ex);
					}
				}
			
			if (_is != null)
				{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try
					{
					// Exceptions are dropped here; ret stays null and the check below tears the
					// connection down.
					ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					}
				catch (Exception ex)
					{
					}
				
				// A missing frame or an interrupted thread closes the stream, so the next visible
				// call opens a fresh connection instead of reading from a broken one.
				if (ret == null || Thread.currentThread().isInterrupted())
					lostFocus();
				}
			}
		
		return ret;
		}
	
	/**
	 * These three fields belong together: getBitmap sets them when connecting and lostFocus clears
	 * them.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	static final byte[] END_MARKER = "--Ba".getBytes();
	
	public void lostFocus()
		{
		// Setting both references to null is what makes getBitmap reconnect on its next visible
		// call.
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
		}
	
	public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }
	
	public AudioStub createAudio()
		{
		String strUrlPlayback = m_strUrlRoot + "/audio.wav";
		String strUrlRecord = m_strUrlRoot + "/audioin.wav";			
		
		// The record URL goes to a separate delegate attached to the playback object, and both use
		// the same credentials.
		AudioWavePcm ret = new AudioWavePcm(strUrlPlayback, getUsername(), getPassword());		
		ret.setRecordOnlyDelegate(new AudioWavePcm.RecordPart(ret, strUrlRecord, getUsername(), getPassword()));		
		return ret;
		}
	
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iExtraButtonIndex) 
		{
		// The index is looked up in g_extraLabels, whose order is auto focus, light off, light on.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtraButtonIndex);
		}
	
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
		{
		boolean ret = false;
		String strUrl = null;
		
		// Any label not handled here leaves strUrl null, so no request is sent and false is
		// returned.
		switch (extra)
			{
			case AUTO_FOCUS:
				strUrl = m_strUrlRoot + "/focus";
				break;
				
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/disabletorch";
				break;
				
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/enabletorch";
				break;
			}
		
		if (strUrl != null)
			{
			// The response text is ignored: true means only that the request was issued.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = true;
			}
		
		return ret;
		}
	
	// constants
	public static final String CAMERA_ANDROID_WEBCAM = "IP Webcam for Android";
	
	static final int CAPABILITIES = 20481;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
		{
		public CameraProvider(String category, String cameramodel) { super(category, cameramodel, CAPABILITIES); }
		
		public String getComment() { return "The default port is " + DEFAULT_PORT; }
		}
	}
