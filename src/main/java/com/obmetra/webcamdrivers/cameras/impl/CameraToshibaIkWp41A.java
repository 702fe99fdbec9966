/*
 * Drives one network camera over HTTP. getBitmap fetches a single JPEG when the view is hidden,
 * and reads frames from a long-lived MJPEG socket when it is visible. The socket and its end
 * marker are kept in fields between calls, and lostFocus closes them. Pan, zoom, presets, patrol
 * and the IR light are each a one-shot GET whose reply is ignored. The extra-button arrays form a
 * two-level menu: two top labels, each opening a sub-list. CameraProvider registers the model with
 * its fixed capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

public class CameraToshibaIkWp41A extends CameraInterface.Stub
{
	public final static String				CAMERA_TOSHIBA_IK_WP41A	= "Toshiba IK-WP41A";

	final static String						TAG						= CameraToshibaIkWp41A.class.getSimpleName();
	
	
	
	
	static final int						CAPABILITIES			= 37133;
	static final String						URL_PATH_JPEG			= "/cgi-bin/ipcam/livejpeg";
	static final String						URL_PATH_MJPEG			= "/cgi-bin/mjpg/getstream.cgi";
	
	/**
	 * Open MJPEG connection, shared across getBitmap calls; null means the next visible call must
	 * connect again.
	 */
	WebCamUtils.CreateSocketResponse		socketResponse;
	/**
	 * Boundary bytes that split frames in the stream, read from the response headers when the
	 * socket is opened; only valid while socketResponse is non-null.
	 */
	byte[]									endMarker;
	
	
	/**
	 * Top-level extra buttons; each label is the key getExtraButtonList uses to return one of the
	 * two sub-lists below.
	 */
	static final ExtraButtons.EXTRA_LABEL[]	g_extraLabels			= new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, };
	static final ExtraButtons.EXTRA_LABEL[]	g_extraLabelsPatrol		= new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PAN_VERT, ExtraButtons.EXTRA_LABEL.STOP, };
	static final ExtraButtons.EXTRA_LABEL[]	g_extraLabelsLight		= new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON, ExtraButtons.EXTRA_LABEL.LIGHT_AUTO, };
	
	public CameraToshibaIkWp41A(CameraProviderInterface classObj, String strUrlRoot, String strUsername, String strPassword)
	{
		super(classObj, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpOut = null;
		
		// Hidden views take the one-shot JPEG path, so no socket stays open in the background.
		if(!bIsVisible)
		{
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			String strUrl = m_strUrlRoot + URL_PATH_JPEG;

			byte[] buf = WebCamUtils.loadWebCamBinaryManual(strUrl, getUsername(), getPassword());
			// A reply of 500 bytes or fewer is taken as not being a frame, and the result stays
			// null.
			if(buf != null && buf.length > 500)
			{
				// setup JPEG magic header
				System.arraycopy(buf, 0, buf, 34, 2);
				// Decoding starts at offset 34, so the first 34 bytes are skipped and the two
				// bytes just copied lead the image.
				bmpOut = WebCamUtils.decodeBitmapFromBuf(buf, 34, iScaleDown);
			}
		}
		else
		{
			// The connection is opened lazily on the first visible call and then reused; if
			// opening throws, the field stays null and this call returns null.
			if(socketResponse == null)
			{
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				try
				{
					socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);

					List<Header> headers = socketResponse.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				}
				catch(Exception e){Log.d(TAG, "create mjpeg connection failed", e);}
			}

			if(socketResponse != null)
			{
				InputStream inputStream = socketResponse.getInputStream();

				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try
				{
					Ptr<String> pBlockHeader = new Ptr<String>();
					// Reads up to the next end marker; the block header text goes into
					// pBlockHeader, which is not used further.
					ByteArrayOutputStream baBuf = MjpegUtils.getNextBoundaryBlock(inputStream, endMarker, 153600, pBlockHeader);
					if(baBuf != null)
					{
						byte[] buf = baBuf.toByteArray();
						// setup JPEG magic header
						System.arraycopy(buf, 0, buf, 34, 2);
						bmpOut = WebCamUtils.decodeBitmapFromBuf(buf, 34, iScaleDown);
					}
				}
				catch(Exception e){}

				// drop the stream when hidden, on a failed frame or when interrupted
				if(!bIsVisible || bmpOut == null || Thread.currentThread().isInterrupted())
				{
					// Closing here means the next visible call reconnects from scratch instead of
					// reading a stream in an unknown state.
					lostFocus();
				}
			}
		}
		

		return bmpOut;
	}
	
	@Override
	public void lostFocus()
	{
		WebCamUtils.close(socketResponse);
		// Clearing the field is what makes getBitmap reconnect; closing without it would leave a
		// dead stream in use.
		socketResponse = null;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrl;
		// The preset number goes in the third byte of Type, e.g. preset 2 gives 2*256*256 =
		// 131072. Returns true whatever the camera replies.
		strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=" + (iPreset * 256 * 256);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(true);
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		String strUrl;
		// Storing uses the second byte instead, e.g. preset 2 gives Type=512.
		strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=" + (iPreset * 256);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(true);
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		String strUrl = null;
		// Only the four listed directions build a URL; any other value leaves strUrl null and
		// returns false without a request.
		switch(pan)
		{
		case Left:			strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=3&Pan=1&Tilt=3";	break;
		case Right:			strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=4&Pan=1&Tilt=3";	break;
		case Up:			strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=1&Pan=1&Tilt=3";	break;
		case Down:			strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=2&Pan=1&Tilt=3";	break;
		}
		
		if(strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return(true);
		}
		return false;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// Type=9 stops motion whatever the direction, the same code as the STOP extra button and
		// zoomKeyUp.
		String strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=9";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(true);
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir)
	{
		String strUrl = null;
		switch(dir)
		{
		case IN:			strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=10";	break;
		case OUT:			strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=11";	break;
		}
		
		if(strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return(true);
		}
		return(false);
	}

	@Override
	public boolean zoomKeyUp(ZOOM dir)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=9";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(true);
	}

	@Override
	public AudioStub createAudio()
	{
	    String strUrlPlayback = m_strUrlRoot + "/cgi-bin/ipcam/getstreamaudio.cgi";
	    
		// Builds a new audio object on every call, aimed at the camera's audio stream path.
		AudioStub strmObj = new AudioToshibaIkWp41A(strUrlPlayback, getUsername(), getPassword());
		return(strmObj);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
	    return(ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex));
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] out = null;
		
		if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			out = g_extraLabelsPatrol;
		else if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			out = g_extraLabelsLight;
		
		// Any label other than the two menu labels yields null.
		return out;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		String strUrl = null;
		switch(extra)
		{
		// IR codes: 1 is off, 3 is on, 2 is auto.
		case LIGHT_OFF:		strUrl = m_strUrlRoot + "/cgi-bin/admin/param.cgi?type=Set&Image.ImageBasic.IR=1";	break;
		case LIGHT_ON:		strUrl = m_strUrlRoot + "/cgi-bin/admin/param.cgi?type=Set&Image.ImageBasic.IR=3";	break;
		case LIGHT_AUTO:	strUrl = m_strUrlRoot + "/cgi-bin/admin/param.cgi?type=Set&Image.ImageBasic.IR=2";	break;
		case PAN_HORZ:		strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=14";						break;
		case PAN_VERT:		strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=17";						break;
		case STOP:			strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=9";						break;
		}
		// Labels without a case, such as the two menu labels, send nothing and return false.
		if(strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}

	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// True because getBitmap uses separate paths for hidden views (single JPEG) and visible
		// ones (MJPEG stream).
		return(true);
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
