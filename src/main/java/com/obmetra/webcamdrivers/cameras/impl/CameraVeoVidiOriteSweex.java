/*
 * Fetches frames from several camera models that share one CGI interface. It prefers a persistent
 * MJPEG stream and falls back to single JPEG snapshots. getBitmap keeps the open connection, its
 * stream and the frame end marker in fields between calls, and lostFocus closes the connection and
 * stream. When the view is hidden or MJPEG has been given up, each call fetches one snapshot
 * instead. createAudio points a raw PCM reader at the same host.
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

import java.io.InputStream;
import java.util.List;

public class CameraVeoVidiOriteSweex extends CameraInterface.Stub {

	
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
	}
	
	public static final String CAMERA_GADSPOT_1000_1600 	= "Gadspot NC-1000/1600 Series";
	public static final String CAMERA_TOSHIBA_WB02A_ 		= "Toshiba IK-WB02A";
	public static final String CAMERA_TOSHIBA_WR01A_ 		= "Toshiba IK-WR01A";
	public static final String CAMERA_SWEEX_ 				= "Sweex IP Network Camera";
	public static final String CAMERA_ORITE_ 				= "Orite IP-301";
	public static final String CAMERA_PIXORD_P405			= "Pixord P405";

	public static final String CAMERA_VEO_VIDI		 		= "Veo/Vidi Observer IP";
	
	
	static final int CAPABILITIES = 4097;

	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=0";
	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";

	/**
	 * The open MJPEG connection, its input stream and the frame boundary read from its headers.
	 * They stay null until the first visible MJPEG call, and lostFocus clears _s and _is.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
    byte[] endMarker;
	
	
	/**
	 * Set to false when opening the stream fails or a new stream yields no frame. Nothing in this
	 * class sets it back, so later calls only fetch snapshots.
	 */
	boolean m_bUseMjpeg = true;
	
	public CameraVeoVidiOriteSweex(CameraProviderInterface ci, String strUrlRoot, String strUsername, String strPassword) {
		super(ci, strUrlRoot, strUsername, strPassword);
	}

	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		Bitmap bmp = null;
		
		if (!bIsVisible || !m_bUseMjpeg) {
			
			// Closes any open stream so that a hidden view or snapshot mode holds no connection.
			lostFocus();
			
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
			
			int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
			
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			
		} else {
		
			boolean bNewConn = false;
			
			// A connection is opened only when none is held, and bNewConn records that this call
			// opened it.
			if (_s == null)	{
				
				bNewConn = true;
				
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;

				try {
					
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);

					_is = _s.getInputStream();

					List<Header> headers = _s.getResponseHeadersMap();

					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);

				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}

			}
			
			if (_s != null) {
				int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
				try {
					bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}
				
				// A failed read or an interrupted thread drops the connection, so the next visible
				// call reconnects.
				if (bmp == null || Thread.currentThread().isInterrupted())	{
					lostFocus();
				}
				
				// a fresh mjpeg connection that yields no frame: fall back to snapshots
				if (bNewConn && bmp == null) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted()) {
						// Retries at once. With m_bUseMjpeg now false the call takes the snapshot
						// branch, so the recursion goes only one level deep.
						bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		
		return bmp;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
	
		WebCamUtils.close(_s);
		_s = null;
	}
	
	
	
	
	
	@Override
	public AudioStub createAudio() {
		
		// Audio uses its own URL under the same root and credentials, separate from the video
		// connection fields.
		String strUrl = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm";
		AudioStub stub = new AudioRawPcm(strUrl, getUsername(), getPassword());
		
		return stub;
	}

}
