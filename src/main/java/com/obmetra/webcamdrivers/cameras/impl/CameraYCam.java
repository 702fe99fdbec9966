/*
 * Drives a camera over HTTP in two modes chosen by visibility. When not visible, each call drops
 * any open stream and fetches one JPEG snapshot. When visible, one MJPEG socket is kept open in _s
 * and _is across calls and one frame is read per call, and the stream is closed on a failed read
 * or interruption so the next visible call reconnects. Audio is taken from an RTSP address derived
 * from the same root URL, and the extra buttons map light and motion choices to HTTP form
 * requests.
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

public class CameraYCam extends CameraInterface.Stub {
	public static final String CAMERA_YCAM = "Y-Cam";
	public static final String CAMERA_YCAM_BULLET_SD = "Y-Cam Bullet SD";
	public static final String CAMERA_YCAM_AAC = "Y-Cam (aac)";
	public static final String CAMERA_SHARX_SCNC2700 = "Sharx SCNC2700";
	public static final String CAMERA_EYESPY247_UCAM247I = "EyeSpy247 UCam247i";
	static final int CAPABILITIES = 4097;
	static final String URL_PATH_IMAGE = "/snapshot.jpg";
	static final String URL_PATH_MJPEG = "/stream.jpg";
	static final byte[] END_MARKER = "--vi".getBytes();
	/**
	 * Registers this driver's model with the shared CAPABILITIES flags and adds a user-facing note
	 * about audio limits.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
			
		}
		public String getComment() {
			return "Currently, audio only works with NO username/password setup and only on newer devices.";
		}

	}

	/**
	 * _is and _s are opened together in getBitmap and closed together in lostFocus; a null _s is
	 * what tells getBitmap to reconnect.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Set once per connection from that connection's response headers, then reused for every frame
	 * read from it.
	 */
	byte[] endMarker;

	/**
	 * Lists other makes and models that reuse this driver under one of its model names, for
	 * example Orantek MD326 under CAMERA_YCAM_BULLET_SD.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {

		CameraProviderInterface.CompatibleMakeModel[] output = new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("SecureForLess", "SecureForLess SFL720P2P", CAMERA_YCAM),
				new CameraProviderInterface.CompatibleMakeModel("Orantek", "Orantek MD326", CAMERA_YCAM_BULLET_SD),};

		return output;
	}

	public CameraYCam(CameraProviderInterface providerBase, String strUrlRoot, String strUsername, String strPassword) {
		super(providerBase, strUrlRoot, strUsername, strPassword);
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		// The snapshot path closes the stream first, so a later visible call always opens a fresh
		// connection.
		if (!bIsVisible) {
			// background: single snapshot, no open stream
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
			if (_s == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// The frame boundary is taken from the response headers, with END_MARKER
					// passed in alongside them.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					// Failure is only logged; if the socket call itself threw, _s stays null and
					// the next visible call tries again.
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// Any read error is swallowed, leaving output null, which the check below
					// treats as a broken stream.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false/* isContentTypeJpeg */, iScaleDown, endMarker, null/* extraBuffer */, 0/* iExtraLen */);
				} catch (Exception e) {
				}
				// Closing here means the next visible call reconnects instead of reading from a
				// stalled or half-read stream.
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}

		return output;
	}

	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot.replace("http://", "rtsp://");
		strUrl += "/live_amr_audio.sdp";
		int iPort = -1;
		strUrl = WebCamUtils.replaceDefaultPort(strUrl, iPort);
		AudioRtsp output = new AudioRtsp(strUrl, getUsername(), getPassword());
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	/**
	 * The top-level buttons only open submenus; getExtraButtonList turns each label into its list
	 * of choices.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS, };
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = {ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON, ExtraButtons.EXTRA_LABEL.LIGHT_AUTO, };

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Any label other than the two option labels gets null, meaning no submenu.
		ExtraButtons.EXTRA_LABEL[] output = null;
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			output = g_extraLabelsLight;
		} else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsMotion;
		}
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		// Choices without a URL fall to default and return false; otherwise success means any
		// response text arrived within the 15-second timeout.
		boolean output = false;
		String strUrl = null;
		switch (extra) {
		case LIGHT_OFF:
			// Both parameters always get the same value: 0 off, 1 on, 2 auto.
			strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=0&LEDCTRL=0";
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=1&LEDCTRL=1";
			break;
		case LIGHT_AUTO:
			strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=2&LEDCTRL=2";
			break;
		case MOTION_OFF:
			strUrl = m_strUrlRoot + "/form/setAlarm?ENABLE=0";
			break;
		case MOTION_ON:
			strUrl = m_strUrlRoot + "/form/setAlarm?ENABLE=1";
			break;
		default:
			break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}

}
