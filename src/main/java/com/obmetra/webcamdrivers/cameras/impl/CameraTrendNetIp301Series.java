/*
 * Drives a group of network cameras that share one HTTP interface. Video frames are pulled as
 * MJPEG over a raw socket that stays open between calls, while home, preset, pan and relay
 * commands are one-shot HTTP requests. The constructor builds a Basic authorization header block
 * once and reuses it for every video request and for audio. getBitmap opens the socket on demand
 * and lostFocus closes it, so the socket and stream fields are state shared between them. Each
 * control request turns redirects off and restores them in a finally block.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;


public class CameraTrendNetIp301Series extends CameraInterface.Stub
{
	/**
	 * Make and model names. Only the Airlink 310 name is compared, in the constructor, to choose
	 * how setRelay sends its request.
	 */
	public final static String CAMERA_TRENDNET_301 = "TRENDnet TV-IP301 Series";
	public final static String CAMERA_PLANET_ICA210 = "Planet ICA-210";
	public final static String CAMERA_REPOTEC_700 = "Repotec RP-VP700";
	public final static String CAMERA_AIRLINK_310 = "Airlink AICP310 Series";
	public final static String CAMERA_AIRLINK_650 = "Airlink AICAP650 Series";
	public final static String CAMERA_SPARKLAN_771 = "Sparklan CAS-771W";
	
	
	
	
	
	final static String URL_PATH_IMAGE = "/goform/video2";

	/**
	 * Passed to the provider superclass as this camera's capability set.
	 */
	final static int CAPABILITIES = 4623;
    	
    /**
     * Header bytes ending in a blank line, so they must be written straight after a request line
     * to complete the request.
     */
    byte m_bytesAuth[];
	boolean _relayForAirlink310;
    
	public CameraTrendNetIp301Series(CameraProviderInterface mycontext, String strUrlRoot, String strUsername, String strPassword)
	{
		super(mycontext, strUrlRoot, strUsername, strPassword);

		// Credentials are decoded before being joined. For example, "admin" and "x" become
		// "admin:x", which base64 encodes to "YWRtaW46eA==".
		String strUser = EncodingUtils.decodeVar(strUsername);
		String strPass = EncodingUtils.decodeVar(strPassword);
		String strLogin = strUser + ":" + strPass;
		strLogin = EncodingUtils.base64Encode(strLogin.getBytes());
		m_bytesAuth = ("Authorization: Basic " + strLogin + "\r\n" + "Connection: Keep-Alive" + "\r\n\r\n").getBytes();
		
		String strMakeModel = mycontext.getCameraMakeModel();
		_relayForAirlink310 = CAMERA_AIRLINK_310.equals(strMakeModel);
	}

	/**
	 * Null when no video connection is open. lostFocus clears this together with _is.
	 */
	Socket _s;
	InputStream _is;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		
		if (_s==null)
		{
			
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;

			try
			{
				_s = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), (List)null, WebCamUtils.READ_TIMEOUT, (String)null);
				_is = _s.getInputStream();
				// Guarantees mark and reset support on the stream handed to the MJPEG reader.
				if (!_is.markSupported())
					_is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
					
				OutputStream os = _s.getOutputStream();
				String str = "GET /goform/video2 HTTP/1.0\r\n";
				os.write(str.getBytes());
				os.write(m_bytesAuth);
			}
			catch (Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if (_s!=null)
		{
			// The scale-down factor depends on whether the view is visible.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			try
			{
				// A request for the next frame is written on the same keep-alive socket before
				// every read.
				OutputStream os = _s.getOutputStream();
				String str = "GET /goform/video2 HTTP/1.0\r\n";
				os.write(str.getBytes());
				os.write(m_bytesAuth);
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, END_MARKER_BINARY, null, 0);
	
			}
			catch (Exception e)
			{
				Log.d(TAG, "read mjpeg bitmap failed", e);
			}
			
			
			// Drops the connection when hidden, when a read fails or when the thread is
			// interrupted, so the next call opens a new one.
			if (!bIsVisible || output==null || Thread.currentThread().isInterrupted())
				lostFocus();
			
		}


		return output;
	}

	@Override
	public void lostFocus()
	{
		_is = null;
		// Closing the socket ends the stream, so _is is cleared with it and getBitmap reconnects
		// next time.
		CloseUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition()
	{
		boolean output = false;
		try
		{
			// Redirects are disabled only for this request. The finally block turns them back on
			// even if an exception is thrown.
			WebCamUtils.setAllowRedirect(false);
		
			String strUrl = m_strUrlRoot+"/goform/ptact?m=3&f_mvaction=2";
			String strErr = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			
			// Success means the loader returned any text. Exceptions are swallowed and leave the
			// result false.
			if (strErr!=null)
				output = true;
			else
				output = false;
		}
		catch (Exception e)
		{
		}
		finally
		{
			WebCamUtils.setAllowRedirect(true);
		}
		return output;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		boolean output = false;
		try
		{
			WebCamUtils.setAllowRedirect(false);
		
			// The preset number is appended to the query as given, without a range check.
			String strUrl = m_strUrlRoot+"/goform/ptpreset?m=3&f_presetact="+iPreset;
			String strErr = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			
			if (strErr!=null)
				output = true;
			else
				output = false;
		}
		catch (Exception e)
		{
		}
		finally
		{
			WebCamUtils.setAllowRedirect(true);
		}
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = null;
		// Any direction other than these four leaves strUrl null, so no request is sent and false
		// is returned.
		switch (pan)
		{
		case Left:	strUrl = m_strUrlRoot+"/goform/ptact?m=3&f_ptHstep=5&f_mvaction=-3";
			break;
		case Right:	strUrl = m_strUrlRoot+"/goform/ptact?m=3&f_ptHstep=5&f_mvaction=-4";
			break;
		case Up:	strUrl = m_strUrlRoot+"/goform/ptact?m=3&f_ptHstep=5&f_mvaction=-1";
			break;
		case Down:	strUrl = m_strUrlRoot+"/goform/ptact?m=3&f_ptHstep=5&f_mvaction=-2";
			break;
		}


		if (strUrl!=null)
		{
			try
			{
				WebCamUtils.setAllowRedirect(false);
			
				String strErr = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
				
				if (strErr!=null)
					output = true;
				else
					output = false;
			}
			catch (Exception e)
			{
			}
			finally
			{
				WebCamUtils.setAllowRedirect(true);
			}
		}

		return output;
	}


	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		boolean output = false;
		try
		{
			WebCamUtils.setAllowRedirect(false);
			String strErr;
			// The Airlink 310 sets its relay by POSTing Activated=1 or 0. Other models send a GET
			// for device number 2.
			if (_relayForAirlink310)
			{
				final String strUrl = m_strUrlRoot+"/goform/trigger_cfg";
				String strPostData = "Activated="+(value?"1":"0");
				strErr = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostData);
			}
			else
			{
				final String strUrl = m_strUrlRoot+"/goform/devact?f_devno=2&f_devact="+(value?1:0)+"&m=3";
				strErr = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			}
			
			if (strErr!=null)
				output = true;
			else
				output = false;
		}
		catch (Exception e)
		{
		}
		finally
		{
			WebCamUtils.setAllowRedirect(true);
		}
		return output;
	}
	
		
	@Override
	public AudioStub createAudio()
	{
		String strUrl = m_strUrlRoot+"/goform/audio2";
		// Audio reuses the same prebuilt authorization header bytes.
		AudioStub output = new AudioTrendNet301Series(strUrl, getUsername(), getPassword(), m_bytesAuth);
		
		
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
			// Shown to the user as a setup hint for this camera group.
			return "Select 8K Mono PCM Audio in camera settings.";
		}
	}

}
