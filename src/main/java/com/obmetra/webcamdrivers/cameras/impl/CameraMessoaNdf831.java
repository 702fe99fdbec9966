/*
 * Drives an HTTP IP camera: images come from a persistent MJPEG stream, with single JPEG snapshots
 * as the fallback, and pan, zoom, focus, presets and an alarm output are set by GET requests to
 * CGI paths. getBitmap owns the stream fields (_socketResponse, _inputStream, endMarker), and
 * lostFocus releases them so the next visible call reopens the stream. Audio parts mixed into the
 * MJPEG stream are routed by CustomBitmapReader to the playback object. Microphone audio goes the
 * other way: recordSocketPlay opens a raw socket once, sends a hand-built POST header, then writes
 * μ-law samples on each call until recordSocketStop closes it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.G711;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;

public class CameraMessoaNdf831 extends CameraInterface.Stub implements AudioStub.RecordOnlyDelegate {
	public static final String CAMERA_MESSOA_NDF831 = "Messoa NDF831";
	public static final String CAMERA_KTC_IP_CAMERA = "KT&C IP Camera";
	public static final String CAMERA_AIRLIVE_POE_5010HD = "AirLive POE-5010HD";
	/**
	 * Passed unchanged to the provider base class by CameraProvider.
	 */
	static final int CAPABILITIES = 54029;

	/**
	 * getExtraButtonLabel looks up this array by button index, and extraButtonKeyDown/KeyUp handle
	 * exactly these two labels.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, };

	static final String URL_PATH_IMAGE = "/ipcam/jpeg.cgi";
	static final String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi";

	/**
	 * Starts true and is cleared when the stream fails to open or the first read on a new
	 * connection yields null; nothing in this class sets it back to true, so from then on every
	 * call takes the snapshot branch.
	 */
	boolean m_bUseMjpeg = true;
	InputStream _inputStream;
	WebCamUtils.CreateSocketResponse _socketResponse;
	/**
	 * Part boundary for the MJPEG reader, taken from the stream's response headers, with
	 * END_MARKER as the default.
	 */
	byte[] endMarker;

	public CameraMessoaNdf831(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
		// Created here so it exists before the first MJPEG read passes it to the stream reader.
		_customBitmapReader = new CustomBitmapReader();
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		if (bIsVisible && m_bUseMjpeg) {
			// Recorded before the connection is opened, so a null first frame can later be told
			// apart from a failure on an established stream.
			boolean bNewConn = _socketResponse == null;
			if (_socketResponse == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,
							WebCamUtils.READ_TIMEOUT, null, true);
					_inputStream = _socketResponse.getInputStream();
					List<Header> headers = _socketResponse.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);

				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// _socketResponse stays null, so the read block below is skipped and this call
					// returns null; the next call uses snapshots.
					m_bUseMjpeg = false;
				}
			}
			if (_socketResponse != null) {
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				// keep calling read bitmap until an actual image is
				// returned or network thread is interrupted
				final int iMaxTries = 100;
				// The reader returns the loading placeholder for non-image parts, such as audio
				// consumed by CustomBitmapReader, so the loop moves to the next part. If all 100
				// tries yield the placeholder, the placeholder is returned rather than null. An
				// exception ends the loop with the last value read.
				for (int itry = 0; itry < iMaxTries; itry++) {
					boolean bQuit = false;
					try {
						bQuit = Thread.currentThread().isInterrupted();
						if (!bQuit) {
							bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_inputStream, false, iScaleDown,
									endMarker, _customBitmapReader, 0);
							if (bitmap == LastBitmapCache.getBitmapLoading(null))
								continue; // continue loop to load the next
												// chunk
						}
						break;
					} catch (Exception e) {
						break;
					}
				}
				// Closing the stream here makes the next visible call open a fresh connection.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				// If the first attempt at reading the mjpeg returned was null,
				// need to disable it.
				if (bNewConn && bitmap == null) {
					// The flag is cleared before recursing, so the nested call takes the snapshot
					// branch instead of reopening the stream, and the recursion goes only one
					// level deep.
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted()) {
						// Get new bitmap using snapshot
						bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}

			}
		} else {
			// Any open stream is closed first, so a hidden view or a disabled stream does not keep
			// the socket open.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		return bitmap;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_inputStream);
		_inputStream = null;
		WebCamUtils.close(_socketResponse);
		_socketResponse = null;
		super.lostFocus();
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// Returns true whatever the camera replies; a null reply is not checked.
		final String strUrl = m_strUrlRoot + String.format("/ptz_preset_sm.cgi?call_reason=21&set_name=&set_data1=%1$d", iPreset);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean setPreset(int iPreset) {
		// %1$d is used twice, so iPreset 3 yields set_name=3&set_data1=3.
		final String strUrl = m_strUrlRoot + String.format("/ptz_preset_sm.cgi?call_reason=1&set_name=%1$d&set_data1=%1$d&set_data2=5", iPreset);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess = false;
		String strUrl = null;
		// Each direction sends an "x,y" speed pair with the comma encoded as %2C; Left, for
		// example, sends -50,0. Other enum values leave strUrl null and return false, and success
		// means a non-null reply.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=-50%2C0";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=50%2C0";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=0%2C50";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=0%2C-50";
			break;
		}
		if (strUrl != null) {
			String strReply = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = strReply != null;
		}
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		// The same 0,0 stop request is sent for every direction.
		final String strUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=0%2C0";
		String strReply = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strReply != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess = false;
		String strUrl = null;
		switch (dir) {
		case IN:
			// IN maps to a negative speed and OUT to a positive one.
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouszoommove=-50";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouszoommove=50";
			break;
		}
		if (strUrl != null) {
			String strReply = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = strReply != null;
		}
		return bSuccess;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		final String strUrl = m_strUrlRoot + "/ptz.cgi?continuouszoommove=0";
		String strReply = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strReply != null;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		final String strUrl = m_strUrlRoot + "/man_alarm.cgi?action=2";
		String strReply = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strReply != null;
	}

	AudioPushBlocks.ENCODING _audioEncoding;

	@Override
	public AudioStub createAudio() {
		// recordSocketPlay reads _strUrlRecord, so this must run before recording starts. When
		// _audioEncoding is null, no audio object is created and null is returned.
		_strUrlRecord = m_strUrlRoot + "/ipcam/audio_transmit.cgi";
		AudioStub out;
		if (_audioEncoding == null) {
			out = null;
		} else {
			AudioPushBlocks audio = new AudioPushBlocks(_audioEncoding, 2048);
			// Registers this class to handle the recorder callbacks (recordSocketPlay,
			// recordSocketStop and so on).
			audio.setRecordOnlyDelegate(this);
			out = audio;
		}
		return out;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean bSuccess = false;
		String strUrl = null;
		switch (label) {
		case FOCUS_DECR:
			// FOCUS_DECR sends a positive speed and FOCUS_INCR a negative one. Unlike pan and
			// zoom, success is true once the request is sent, and the reply is ignored.
			strUrl = m_strUrlRoot + "/ptz.cgi?continuousfocusmove=50";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuousfocusmove=-50";
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
		boolean bSuccess = false;
		String strUrl = null;
		switch (label) {
		case FOCUS_DECR:
		case FOCUS_INCR:
			// Both labels share one stop request with speed 0.
			strUrl = m_strUrlRoot + "/ptz.cgi?continuousfocusmove=0";
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = true;
		}
		return bSuccess;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	short[] _record_in_buf;
	byte[] _record_out_buf;
	/**
	 * Lower bound for the recorder buffer size.
	 */
	static final int PACKET_SIZE = 1448;
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	AudioRecord _record = null;
	int _recMinSize;
	String _strUrlRecord;

	@Override
	public void recordAudioInitialize(AudioStub audio) {
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		// The socket and header are set up only when no socket exists, so the header goes out once
		// per connection. The recorder outlives the socket and is reused after recordSocketStop.
		final boolean bOpening = _recordSocket == null;
		if (bOpening) {
			// create recorder since need to open connection
			if (_record == null) {
				{
					_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					// For example, a platform minimum of 640 bytes is raised to 1448.
					_recMinSize = Math.max(PACKET_SIZE, _recMinSize);
					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					// μ-law output is one byte per sample, so only the first iSamples bytes of
					// this buffer are written each call.
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 4);
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
					_record.startRecording();

					// Checked after startRecording; on failure this returns false before any
					// socket is opened, and _record stays set.
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						return false;
					}
				}
			}
			URL url = new URL(_strUrlRecord);
			final boolean bSsl = url.getProtocol().startsWith("https");
			final String strIp = url.getHost();
			int iPort = url.getPort();
			// When the URL has no explicit port, 443 is used for https and 80 for everything else.
			if (iPort < 0) {
				if (bSsl) {
					iPort = 443;
				} else {
					iPort = 80;
				}
			}

			String query = url.getQuery() != null ? ("?" + url.getQuery()) : "";
			String strPath = url.getPath() + query;
			_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
			_recordOutputStream = _recordSocket.getOutputStream();

			StringBuilder sb = new StringBuilder();

			// request line
			sb.append("POST " + strPath + " HTTP/1.1\r\n");

			// headers
			sb.append("Content-Type: audio/basic\r\n");
			sb.append("Content-Length: 9995999\r\n");
			sb.append("User-Agent: KtncNcSDKt\r\n");
			sb.append("Host: " + strIp + "\r\n");
			sb.append("Connection: Keep-Alive\r\n");
			sb.append("Cache-Control: no-cache\r\n");

			// The Authorization header is added only when the helper returns a value.
			String strAuthHeader = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
			if (strAuthHeader != null) {
				sb.append("Authorization: Basic ").append(strAuthHeader).append("\r\n");
			}

			// header terminator
			sb.append("\r\n");

			// getBytes() with no argument encodes with the platform default charset.
			_recordOutputStream.write(sb.toString().getBytes());

		}
		// record and send the samples to the camera as ulaw
		final int iSamples = AudioStub.audioRecordReadShort(_record, _audio, _record_in_buf, _recMinSize);
		// Reads of zero or negative length send nothing but still return true. For example, 800
		// samples become 800 μ-law bytes.
		if (iSamples > 0) {
			G711.linear2ulaw(_record_in_buf, 0, _record_out_buf, iSamples);
			_recordOutputStream.write(_record_out_buf, 0, iSamples);
		}
		return true;
	}

	@Override
	public void recordSocketStop() {
		// Both fields are nulled, so the next recordSocketPlay reconnects and resends the header;
		// the AudioRecord is released only in recordAudioDispose.
		if (_recordOutputStream != null || _recordSocket != null) {
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;

			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}

	@Override
	public void recordAudioDispose() {
		// Exceptions from stop or release are swallowed, and the field is nulled anyway, so the
		// next recordSocketPlay builds a new recorder.
		if (_record != null) {
			try {
				_record.stop();
				_record.release();
			} catch (Exception e) {
			}
			_record = null;
		}
	}

	CustomBitmapReader _customBitmapReader;

	/**
	 * Pre-decode hook for MJPEG parts: it consumes audio parts and returns the loading
	 * placeholder, and returns null for any other part, leaving that part to the caller.
	 */
	public class CustomBitmapReader implements WebCamUtils.BitmapPreDecoder {
		@Override
		public Bitmap customReadBitmapFromInputStream(final String strHeader, final int iMaxSize,
				final InputStream inputStream, final boolean bCloseOnRead, final int iSubSample, final byte[] endMarker)
				throws IOException {
			Bitmap bmp = null;
			if (strHeader.contains("audio/wav")) {
				// audio chunk in the mjpeg stream: hand it to playback or skip it
				synchronized (_audioLock) {
					// Without an AudioPushBlocks target, iMaxSize bytes are skipped so the stream
					// stays aligned at the next part; holding _audioLock keeps _audio from
					// changing during the read.
					if (_audio == null || !(_audio instanceof AudioPushBlocks)) {
						ResourceUtils.skipBytes(inputStream, iMaxSize);
					} else {
						final AudioPushBlocks audio = (AudioPushBlocks) _audio;
						byte[] buf = audio.getPlaybackInBuf();
						final int iRead = ResourceUtils.readIntoBuffer(inputStream, buf, 0, iMaxSize);
						if (iRead > 0) {
							// The bytes are always read, but they are queued for playback only
							// while isMicrophoneOn() is true; otherwise they are dropped.
							if (isMicrophoneOn() && audio != null) {
								audio.addPlaybackBlock(buf, 0, iRead);
							}
						}
					}
				}
				if (bCloseOnRead) {
					CloseUtils.close(inputStream);
				}
				// The placeholder makes getBitmap's loop continue to the next part instead of
				// returning.
				bmp = LastBitmapCache.getBitmapLoading(null);
			}
			return bmp;
		}

		@Override
		public byte[] preDecode(byte[] bmp) {
			// Passes the image bytes through unchanged.
			return bmp;
		}
	}
}
