/*
 * Reads MJPEG frames from a camera over one long-lived HTTP socket and sends pan/tilt/zoom and
 * preset commands as GET requests to MoveCamera.cgi with a PTZ verb. getBitmap opens the socket
 * lazily, stores it in _s and its stream in _is, and then reads one frame per call from that
 * shared stream. lostFocus closes and nulls both fields, and the next getBitmap reconnects. Pan
 * presses are bracketed by downCmdStart/downCmdEnd, pan releases call upCmdStart(200), and audio
 * is fetched as raw PCM from a separate URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

// this combines 3500 and 3505 into a single class
public class CameraPiczel350x extends CameraInterface.Stub {
	public static final String CAMERA_PICZEL_350x = "Piczel 3500/3505";
    static final String TAG = CameraPiczel350x.class.getSimpleName();
	static final int CAPABILITIES = 4367;	
	final static String URL_PATH_MJPEG = "/GetData.cgi?Status=0";
	/**
	 * Fallback end-of-frame bytes passed to getEndMarkerFromHeaders; the first two bytes are the
	 * JPEG end-of-image marker.
	 */
	final static byte[] END_MARKER = { (byte)0xFF, (byte)0xD9, 0, 0 };
	/**
	 * Marker chosen for the current connection; it is set each time a new stream opens.
	 */
	byte[] endMarker;
	/**
	 * Socket and stream for the open MJPEG connection; both are null when no connection is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	
	public CameraPiczel350x(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// Connects only when no socket is held. Errors are logged rather than thrown, and if _s
		// stays null the method returns null for this call.
		if(_s == null) {
			String strUrl = m_strUrlRoot+URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
	    		_is = _s.getInputStream();
	    		List<Header> headers = _s.getResponseHeadersMap();
	    		endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch(Exception ex) {
				Log.d(TAG, "create mjpeg connection failed", ex);
			}
		}

		if(_s != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);		
			try {
				// A read error is swallowed and leaves output null, which makes the check below
				// close the connection.
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch(Exception ex) {
			}
			// Drops the connection when the view is hidden, no frame was decoded, or the thread
			// was interrupted, so that the next call opens a fresh stream.
			if(!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}		
		return(output);
	}
	/**
	 * Closes the stream before the socket. Nulling both fields is what makes getBitmap reconnect
	 * on its next call.
	 */
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}	
	
	/**
	 * Home is preset 0 (Go0), the same request as gotoPreset(0).
	 */
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Go0";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
     	return(text != null);
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Go" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
     	return(text != null);
	}	

	/**
	 * Sends a direction verb that the camera applies until panKeyUp sends Stop. A direction with
	 * no case returns false with no request sent.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		
		String strUrl = null;
		switch (pan)	{
		case Left: strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Left"; break;
		case Right: strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Right"; break;
		case Up: strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Up"; break;
		case Down: strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Down"; break;
		}
		if(strUrl != null) {
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(text != null) {
				output = true;
			} else {
				output = false;
			}
			downCmdEnd(output);
		}										
		return output;
	}
	/**
	 * Waits 200 before stopping, compared with 500 in the Pelco driver. The same Stop verb also
	 * ends zoom.
	 */
	@Override
	public boolean panKeyUp(PanDirection pan) {
		upCmdStart(200);
		String strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Stop";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
     	return(text != null);
	}	
	
	/**
	 * ZoomTele zooms in and ZoomWide zooms out; zoom presses skip the downCmdStart/downCmdEnd
	 * bracket.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;		
		
		String strUrl = null;			
		switch (dir)	{
		case IN: strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=ZoomTele"; break;
		case OUT: strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=ZoomWide"; break;
		}
		if(strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(text != null) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Stop";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
     	return(text != null);
	}
	/**
	 * Builds a new AudioRawPcm on each call, using the same credentials as video.
	 */
	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot+"/GetAudioData.cgi?Format=Pcm";
		AudioStub output = new AudioRawPcm(strUrl, getUsername(), getPassword());
		return output;
	}	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		boolean output = canConnectPort(tcpProbeInfo, -1, true, false, true);
		return output;
	}	
	
	/**
	 * Provider that also shows the credential requirement through getComment.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return("Requires admin username/password.");
		}
	}	
}
