/*
 * Fetches camera frames, preferring one MJPEG connection that stays open in _s and _is across
 * getBitmap calls, and otherwise loads single JPEG snapshots. The inner reader takes stream parts
 * marked as audio, passes their bytes to the audio object that createAudio builds, and returns the
 * loading bitmap as a marker so getBitmap keeps reading until it gets a video frame. lostFocus
 * closes the connection, so the next visible call opens a new one.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CameraVivotekPt3112n3122Series extends CameraInterface.Stub {
	public static final String CAMERA_VIVOTEK_3xxx = "Vivotek PT3112/3122 Series";
	public static final String CAMERA_ZAVIO_F520IE = "Zavio F520IE";
	public static final String CAMERA_GADSPOT_N1250 = "Gadspot N1250";
	public static final String AIRLINK_WL2000 = "Airlink WL-2000";
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	public CameraVivotekPt3112n3122Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	public class CustomBitmapReader implements WebCamUtils.BitmapPreDecoder {
		// Consumes interleaved audio parts of the mjpeg stream and feeds them to the audio player.
		public Bitmap customReadBitmapFromInputStream(String strHeader, int iMaxSize, InputStream is, boolean bCloseOnRead, int iSubSample, byte[] endMarker) throws IOException {
			Bitmap bitmap = null;
			// Only audio parts are consumed here; for any other header this returns null.
			if (strHeader.contains("audio/basic")) {
				// Holding _audioLock keeps _audio from being swapped while a block is read and
				// queued.
				synchronized (_audioLock) {
					if ((_audio != null) && (_audio instanceof AudioZavio)) {
						AudioZavio audioZavio = (AudioZavio) _audio;
						byte[] buf = ResourceUtils.getReadBuf();
						int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iMaxSize);
						if ((iRead > 0) && isMicrophoneOn() && (audioZavio != null)) {
							audioZavio.addPlaybackG711Block(buf, 0, iRead);
						}
					} else {
						// Without an audio player the bytes are still skipped, so the stream stays
						// positioned at the next part.
						ResourceUtils.skipBytes(is, iMaxSize);
					}
				}
				if (bCloseOnRead) {
					CloseUtils.close(is);
				}
				// getBitmap compares by identity against this same loading bitmap to tell an audio
				// part from a frame.
				bitmap = LastBitmapCache.getBitmapLoading(null);
			}
			return bitmap;
		}
		public byte[] preDecode(byte[] input) {
			return input;
		}
	}
	CustomBitmapReader _customBitmapReader = new CustomBitmapReader();
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	boolean m_bUseMjpeg = true;
	static final String URL_PATH_IMAGE = "/jpg/image.jpg?size=3";
	static final String URL_PATH_MJPEG = "/video.mjpg";
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		CustomBitmapReader cbr = _customBitmapReader;
		// The stream is used only while visible, not disabled by an earlier failure and with
		// option bit 32 clear; every other case takes the snapshot branch.
		if (bIsVisible && m_bUseMjpeg && !isOptionSet(32L)) {
			boolean bNewConn = false;
			if (_is == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					// The connection is opened only when none is held, so later calls keep reading
					// the same stream.
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception ex) {
					Log.d(TAG, "create mjpeg connection failed", ex);
					// A failed connect turns MJPEG off for this instance, and later calls use
					// snapshots.
					m_bUseMjpeg = false;
				}
			}
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				// Reads up to 100 parts per call, skipping audio parts; for example, three audio
				// parts and then a frame take four reads. A frame or null ends the loop, and so do
				// an exception or an interrupted thread, through the break below.
				for (int iTry = 0, iMaxTries = 100;iTry < iMaxTries;iTry++) {
					try {
						if (!Thread.currentThread().isInterrupted()) {
							bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, cbr, 0);
							if (bitmap == LastBitmapCache.getBitmapLoading(null)) {
								continue;
							}
							break;
						}
					} catch (Exception ex) {
					}
					break;
				}
				// Dropping the connection here makes the next call reconnect instead of reading a
				// stream in a bad state.
				if ((bitmap == null) || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				// If a connection that was just opened yields no frame, MJPEG is turned off and
				// the call repeats once. The repeat takes the snapshot branch because m_bUseMjpeg
				// is now false.
				if (bNewConn && (bitmap == null)) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted()) {
						bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		} else {
			// Closes any open stream before the snapshot request.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		return bitmap;
	}
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}
	@Override
	public AudioStub createAudio() {
		String strUrlRecord = m_strUrlRoot + "/cgi-bin/view/transmit";
		return new AudioZavio(strUrlRecord, getUsername(), getPassword());
	}
	static final int CAPABILITIES = 20481;
}
