/*
 * Drives a Yawcam webcam that prefers one persistent MJPEG stream and falls back to polling single
 * snapshots. The first failed frame read clears _bUseMjpeg, and nothing in this class sets it
 * back, so the instance keeps using snapshots after that. Each snapshot is preceded by loginOk,
 * which sends credentials as query parameters at most once per 15 seconds. _lastLogin is shared by
 * both methods: a good snapshot refreshes it, and a failed one resets it to 0 to force a new
 * login.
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

public class CameraYawCam extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Yawcam Webcam";
	static final int CAPABILITIES = 1;
	static final String URL_PATH_MJPEG = "/video.mjpg?q=30&fps=33&id=0.5";
	static final String URL_PATH_IMAGE = "/out.jpg?id=0.5";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
	}
	byte[] endMarker;
	
	public CameraYawCam(CameraProviderInterface providerBase, String strUrlRoot, String strUsername, String strPassword) {
		super(providerBase, strUrlRoot, strUsername, strPassword);
	}
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	boolean _bUseMjpeg = true;
	long _lastLogin;
	/**
	 * With _lastLogin at 0 the first call always checks. The check fails only when a response
	 * arrives that contains neither "404" nor "ok"; a null response counts as success.
	 */
	public boolean loginOk() {
		boolean output = true;
		long curr = System.currentTimeMillis();
		// re-login at most every 15 seconds
		if ((curr - _lastLogin) >= 15000) {
			String strUrl = m_strUrlRoot + "/get?id=0.5";
			if (getUsername() != null && getUsername().trim().length() > 0) {
				// Credentials go in the URL, and the request below is sent with no HTTP auth.
				strUrl += String.format("&u=%1$s&p=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			}
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			if (strHtml != null && !strHtml.contains("404") && !strHtml.contains("ok")) {
				output = false;
			} else {// successful login
				_lastLogin = curr;
			}
		}
		return output;
	}
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		if (_bUseMjpeg) {
			if (_s == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// Uses the base class's binary marker together with the stream's headers to
					// find frame boundaries.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					output = WebCamUtils.readBitmapFromInputStream(_is, false/*isContentTypeJpeg*/, iScaleDown, endMarker, null/*extraBuffer*/, -1/*iExtraLen*/);
				} catch (Exception e) {
				}
			}

			// mjpeg failed: fall back to single snapshots, unless interrupted
			if (_bUseMjpeg && output == null) {
				// Clearing the flag before the recursive call sends that call down the snapshot
				// path, so it cannot recurse again; if the thread is interrupted it returns null
				// instead.
				_bUseMjpeg = false;
				lostFocus();
				output = Thread.currentThread().isInterrupted()==false?getBitmap(iScreenWidth, iScreenHeight, bIsVisible):null;
				return output;
			}
		}

		if (loginOk()) {
			String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
			if (output != null) {//success
				// A good snapshot stamps the time, so loginOk skips its request for the next 15
				// seconds; resetting to 0 forces a check on the next call.
				_lastLogin = System.currentTimeMillis();
			} else {//failure
				_lastLogin = 0;
			}
		}

		return output;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
