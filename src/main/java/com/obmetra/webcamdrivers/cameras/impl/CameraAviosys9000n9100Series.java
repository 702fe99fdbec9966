/*
 * Drives a camera that offers an MJPEG stream, single JPEG snapshots, PCM audio, and move commands
 * sent through MoveCamera.cgi. While the view is visible and MJPEG is still enabled, getBitmap
 * keeps one streaming connection in _s and _is and reads one frame per call. lostFocus closes and
 * clears that connection, so the next visible call reconnects. If connecting fails, or a new
 * connection yields no frame, m_bUseMjpeg becomes false and nothing here sets it back, so every
 * later call loads snapshots instead. Each move command succeeds whenever the camera returns any
 * text.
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
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraAviosys9000n9100Series extends CameraInterface.Stub {
	public final static String CAMERA_AVIOSYS_9x00 = "AVIOSYS 9000/9100 Series";
	public final static String CAMERA_UNKNOWN_IPC201 = "IPC-201";
	public final static String CAMERA_SVAT_IPCAM = "SVAT Ip Camera";
	public final static String CAMERA_PLANET_ICA500 = "Planet ICA-500";

	/**
	 * These default boundary bytes are passed with the response headers to
	 * CameraUtils.getEndMarkerFromHeaders. Its result becomes endMarker, which the frame reader
	 * uses.
	 */
	static final byte[] END_MARKER = "--WIN".getBytes();

	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=false";

	static final int CAPABILITIES = 4111;

	/**
	 * The stream connection and its input stream. They are opened in getBitmap, and both are
	 * closed and nulled together by lostFocus.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	boolean m_bUseMjpeg = true;

	public CameraAviosys9000n9100Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		// A hidden view always takes the snapshot branch, which also closes any open stream.
		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			if (_s == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					// A null _s marks the start of a new connection, and bNewConn records that for
					// the fallback check below.
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}
			}

			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// A read exception is swallowed and leaves bmp null, which then closes the
					// connection below.
					bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch (Exception e) {
				}
				// Dropping the connection after a failed read or an interrupt makes the next
				// visible call open a fresh one instead of reading a broken stream.
				if (bmp == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				// a fresh mjpeg connection that yields nothing: fall back to jpeg snapshots
				if (bNewConn && (bmp == null)) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted()) {
						// m_bUseMjpeg is now false, so this call takes the snapshot branch and
						// recurses only once.
						bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		else {
			// close any mjpeg connection before loading a jpeg snapshot
			lostFocus();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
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
	public boolean gotoHomePosition() {
		boolean bSuccess = false;
		String strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=Home&CameraParam=";
		// A null response counts as failure. Any returned text counts as success, whatever it
		// says.
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		if (strResponse != null) {
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean gotoPreset(int iPresetId) {
		boolean bSuccess = false;
		String strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=Recall&CameraParam=" + iPresetId;
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		if (strResponse != null) {
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess = false;
		String strUrl = null;
		// Directions other than these four leave strUrl null, so the method returns false without
		// sending a request.
		switch (pan) {
		case Up:
			strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=Up&CameraParam=";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=Down&CameraParam=";
			break;
		case Left:
			strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=Left&CameraParam=";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=Right&CameraParam=";
			break;
		}
		
		if (strUrl != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			if (strResponse != null) {
				bSuccess = true;
			}
		}

		return bSuccess;
	}

	@Override
	public AudioStub createAudio() {
		// The audio object streams from a separate CGI path with the same credentials as the
		// video.
		String strUrl = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm";
		AudioStub audio = new AudioRawPcm(strUrl, getUsername(), getPassword());
		return audio;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		

		@Override
		public String getComment() {
			return "For 9100a, set channels fails so just set dvr to auto rotate channels.";
		}
	}
	
}
