/*
 * Keeps one MJPEG HTTP stream open and decodes one frame from it per getBitmap call. getBitmap
 * first probes the two stream paths in order and remembers the first that yields a frame in
 * _iPathIndex, then reuses that path. internalGetBitmap opens the socket lazily, takes the frame
 * boundary from the response headers with "--v" as fallback, and reads the next frame. _s, _is and
 * endMarker persist across calls, and lostFocus closes and clears them so the next call
 * reconnects.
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

public class CameraEvoCam extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "EvoCam";
	static final String URL_PATH_MJPEG = "/%1$s/video.cgi";
	static final String URL_PATH_MJPEG2 = "/%1$s/stream.mjpg";
	static final int CAPABILITIES = 17;

	static final String TAG = CameraEvoCam.class.getSimpleName();
	static final byte[] END_MARKER = "--v".getBytes();

	/**
	 * -1 means no path has produced a frame yet; 0 selects video.cgi and 1 selects stream.mjpg.
	 */
	int _iPathIndex = -1;

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

	public CameraEvoCam(CameraProviderInterface provider, String strUrlRoot,
			final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public Bitmap internalGetBitmap(final int iPathIndex,
			final int iScreenWidth, final int iScreenHeight,
			final boolean bIsVisible) {
		Bitmap output = null;

		// A connection is opened only when none is held, so successive calls on an open stream
		// read consecutive frames instead of reconnecting.
		if (_s == null) {
			String strPath;
			if (iPathIndex == 0)
				strPath = URL_PATH_MJPEG;
			else
				strPath = URL_PATH_MJPEG2;

			String strUrl = m_strUrlRoot
					+ String.format(strPath, getCamInstance());
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
						getPassword(), null, WebCamUtils.READ_TIMEOUT, null,
						true);
				_is = _s.getInputStream();

				List<Header> headers = _s.getResponseHeadersMap();
				// The boundary comes from the response headers, with END_MARKER as the fallback,
				// and is stored for every later read on this stream.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_s != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false,
						iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
				output = null;
			}
		}

		// Closing here means a hidden camera reconnects on every call, and a failed read on path 0
		// during probing leaves _s null, so the loop's next attempt opens path 1 fresh.
		if (!bIsVisible || output == null
				|| Thread.currentThread().isInterrupted())
			lostFocus();

		return output;
	}

	byte[] endMarker;

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight,
			final boolean bIsVisible) {
		Bitmap output;

		// If neither path yields a frame, or the thread is cancelled mid-probe, _iPathIndex stays
		// -1, this call returns null, and the next call probes both paths again.
		if (_iPathIndex == -1) {
			for (int i = 0; i < 2; i++) {
				if (WebCamUtils.isThreadCancelled())
					break;

				output = internalGetBitmap(i, iScreenWidth, iScreenHeight,
						bIsVisible);

				if (output != null) {
					_iPathIndex = i;
					return output;
				}
			}
		}

		if (_iPathIndex < 0)
			output = null;
		else
			output = internalGetBitmap(_iPathIndex, iScreenWidth,
					iScreenHeight, bIsVisible);

		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "You need a recent version of EvoCam that supports iPhone or HTML5 streaming enabled.";
		}

	}
}
