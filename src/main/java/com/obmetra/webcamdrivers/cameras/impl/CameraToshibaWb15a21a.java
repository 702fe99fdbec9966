/*
 * Drives a pan/tilt network camera over HTTP. getBitmap opens one MJPEG stream connection when
 * none exists and reads one frame per call from it. When the view is hidden, a frame fails or the
 * thread is interrupted, lostFocus closes the stream, so the next call reconnects. Home, pan,
 * zoom, preset and patrol commands each send a single authenticated GET to a CGI path and report
 * success whenever response text comes back. createAudio builds an audio reader on a separate
 * stream URL, and CameraProvider registers the model with its capability flags.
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
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraToshibaWb15a21a extends CameraInterface.Stub
{
	final static int CAPABILITIES = 4367;
	public final static String CAMERA_WB15A = "Toshiba IK-WB15A";
	public final static String CAMERA_WB21A = "Toshiba IK-WB21A";
	final static ExtraButtons.EXTRA_LABEL[] extraLabels = {ExtraButtons.EXTRA_LABEL.PATROL};
	final static String URL_PATH_MJPEG = "/user/cgi-bin/getstream.cgi?10&&&&0&0&0&0&0";
	/**
	 * Passed with the response headers to getEndMarkerFromHeaders; the frame reader uses that
	 * call's result, stored in endMarker, not this constant directly.
	 */
	final static byte[] END_MARKER = "--TOS".getBytes();
	final static String URL_PATH_LISTEN = "/user/cgi-bin/getstream.cgi?1S005056C000089&000001288693199&cm9vdA&aWt3Yg&1&1&1&0&60000";
	/**
	 * _is, _s and endMarker are the open stream's state, shared by getBitmap and lostFocus; a
	 * non-null _s means connected.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
	public CameraToshibaWb15a21a(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
	{
		// The root URL is passed as null here and set afterwards in normalized form.
		super(cp,null,strUsername,strPassword,2);
		m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);
	}
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap b = null;
		
		// Connect only when no connection is open; if connecting throws, _s stays null and the
		// next call tries again.
		if(_s == null)
		{
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try
			{
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> lHeaders = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(lHeaders, END_MARKER);
			}
			catch (Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if(_s != null)
		{
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			// Read errors are swallowed, leaving b null, which closes the stream below.
			try{b = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);}
			catch(Exception e) {}
			
			// Closing here makes the next getBitmap call open a fresh connection instead of
			// reading a stale or broken stream.
			if(!bIsVisible || b == null || Thread.currentThread().isInterrupted())
				lostFocus();
				
			
		}	
		return b;
	
	}

	
	public void lostFocus()
	{
		// Both fields are nulled so getBitmap sees no connection and reconnects.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=16";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}	
	
	public boolean gotoPreset(int iPreset)
	{
		// The preset index is offset by 256, so preset 3 sends cont_4=259.
		String strUrl = m_strUrlRoot + "/user/cgi-bin/presetapi.cgi?cont_4="+(iPreset+256);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}	
	
	public boolean panKeyDown(PanDirection direction)
	{
		String strUrl = null;
		boolean bRet = false;

		// Any direction other than these four leaves strUrl null, so no request is sent and false
		// is returned.
		switch(direction)
		{
			case Left:
				strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=1";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=2";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=4";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=8";
				break;
		}
		
		if(strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = text != null;
		}
		return bRet;
	}
	
	public boolean zoomKeyDown(ZOOM zoomDirection)
	{
		boolean bRet = false;
		String strUrl = null;

		// Zoom directions other than IN and OUT send nothing and return false.
		switch(zoomDirection)
		{
			case IN:
				strUrl = m_strUrlRoot + "/user/cgi-bin/wbsetzoom.cgi?type=Set&Zoom=Tele";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/user/cgi-bin/wbsetzoom.cgi?type=Set&Zoom=Wide";
				break;
		}
		
		if(strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = text != null;
		}
		return bRet;
	}



	public AudioStub createAudio()
	{
		// Audio uses its own listen URL, independent of the video stream connection held in _s.
		String strUrl = m_strUrlRoot+URL_PATH_LISTEN;
		AudioToshibaIkWb15 rt = new AudioToshibaIkWb15(strUrl, getUsername(), getPassword());
		rt.setExtraSkip(14);
		rt.setIgnoreWaveLength(false);
		return rt;
	}
	
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonId)
	{
		return ExtraButtons.getExtraButtonLabel(extraLabels,iButtonId);
	}
	
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean bRet = false;
		// Only PATROL sends a request; any other label returns false.
		switch(extra)
		{
		case PATROL:
		{
			String strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=64";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strHtml != null;
			break;
		}
		}
		return bRet;
	}
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory,String strModel)
		{
			// Registers this model with the CAPABILITIES flags defined above.
			super(strCategory,strModel,CAPABILITIES);
		}
	}
	
}
