/*
 * Streams frames from the camera's MJPEG endpoint and keeps one HTTP connection open across calls.
 * getBitmap opens the stream when none is open, reads one frame per call using a boundary marker
 * chosen from the response headers, and calls lostFocus to drop the connection after a hidden,
 * failed or interrupted read. _is, _s and endMarker are shared between the two methods, and the
 * next call reconnects once lostFocus has nulled them.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraTenvisMini extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "You must setup your camera to use MJPEG for Mobile stream.";
		}
	}

	public static final String CAMERA_TENVIS_MINI_IP = "Tenvis Mini IP Camera";
	public static final String CAMERA_CELIUS_IP18W = "Celius IP18W";
	public static final String CAMERA_CELIUS_IP61W = "Celius IP61W";

	static final String URL_PATH_MJPEG = "/mjpeg";
	static final byte[] END_MARKER = "--bo".getBytes();

	static final int CAPABILITIES = 1;

	byte[] endMarker;

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

	public CameraTenvisMini(CameraProviderInterface cpi, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);

		this.getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output = null;

		// A null stream means this is the first call or lostFocus ran, so a new connection is
		// opened here.
		if (_is == null) {
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;

			try {
				_s = WebCamUtils.createSocketResponse(strUrl, this
						.getUsername(), this.getPassword(), null,
						WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				// The marker is worked out once per connection, with END_MARKER passed in
				// alongside the headers, and is reused for every frame read from this stream.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
						END_MARKER);

			} catch (Exception e) {
				// On failure _is stays null, so this call returns null and the next call tries to
				// connect again.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if (_is != null) {
			int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
			try {
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false,
						iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
			}
			// A frame is still read and returned while hidden, but the socket is then closed
			// rather than kept open.
			if (!bIsVisible || output == null
					|| Thread.currentThread().isInterrupted())
				lostFocus();
		}

		return output;
	}

	@Override
	public void lostFocus() {
		// Both references are nulled so that the null check in getBitmap reopens the stream.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

}
