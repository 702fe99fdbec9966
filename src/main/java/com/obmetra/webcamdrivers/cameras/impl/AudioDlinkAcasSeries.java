/*
 * Streams two-way audio with a network camera over HTTP. run() opens a GET on the playback URL,
 * reads framed packets (a fixed signature, a little-endian header length, then a header with
 * payload length, compression, channels and sample rate) and plays mu-law or PCM payloads through
 * an AudioTrack. RecordPart captures microphone PCM and POSTs fixed-header packets over a raw
 * socket, reusing Digest credentials that run() copies from the playback request into the cache.
 * In half-duplex mode the playback connection is closed while recording and the record socket is
 * closed while playing. The outer loop reconnects only after at least one connection has
 * succeeded, then reports stopped or failed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.G711;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * Audio worker whose run() drives both directions, using the playback, record and focus flags of
 * AudioStub that are read on each pass.
 */
public class AudioDlinkAcasSeries extends AudioStub {

	static final String TAG = AudioDlinkAcasSeries.class.getPackage().getName();

	/**
	 * Rate used to build the playback AudioTrack; it is not updated from the rate the stream
	 * reports.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 16;

	/**
	 * Prefix of every outgoing record packet; the payload length field holds 1024, which matches
	 * RecordPart.PACKET_SIZE.
	 */
	static final byte[] AUDIO_RECORD_HEADER = new byte[] {
			// packet signature
			0, 0, 1, (byte) 0xf6,
			// header length
			40, 0, 0, 0,
			// payload length
			0, 4, 0, 0,
			31, 0, 0, 0,
			(byte) 'X', 0, (byte) 'K', (byte) 'M',
			(byte) 'x', (byte) 'c', 1, 0,
			0, 0, 0, 0,
			// compress
			16, 0,
			// channels
			1, 0,
			// sample rate
			8000 & 0xFF, (8000 >> 8) & 0xFF,
			16, 0,
			0, 0, 0, 0,
	};

	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUrlRecordAlternate;
	String _strUsername;
	String _strPassword;

	// -1 = not yet known, 1 = ulaw, 0 = pcm
	int _bG711u = -1;

	/**
	 * Sized in run() from the AudioTrack minimum and reused for every packet; the in buffer holds
	 * first the header and then the payload.
	 */
	byte _playback_in_buf[];
	short _playback_out_buf[];

	/**
	 * Microphone side: lazily opens the AudioRecord and the POST socket, then sends one packet per
	 * recordSocketPlay call.
	 */
	public static class RecordPart implements RecordOnlyDelegate {

		static final int PACKET_SIZE = 1024;

		AudioStub _parent;
		String _strUrlRecord;
		String _strUsername;
		String _strPassword;

		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		AudioRecord _record = null;
		int _recMinSize;
		byte[] _record_out_buf;

		public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword) {
			_parent = parent;
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}

		@Override
		public void recordAudioInitialize(AudioStub parent) {
		}

		@Override
		public boolean recordSocketPlay() throws Exception {

			// The socket is null after recordSocketStop, so each half-duplex switch back to
			// recording opens a new connection and sends a new POST.
			if (_recordSocket == null) {

				// The recorder is created once and kept across reconnections until
				// recordAudioDispose.
				if (_record == null) {
					// setup audio
					_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					// The header is copied in once; each later read writes PCM only after it, so
					// the header bytes stay in place.
					_record_out_buf = AudioUtils.getRecordOutputBuffer(AUDIO_RECORD_HEADER.length + PACKET_SIZE);
					System.arraycopy(AUDIO_RECORD_HEADER, 0, _record_out_buf, 0, AUDIO_RECORD_HEADER.length);
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
					_record.startRecording();

					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						return false;
					}
					// The doubled value is only used as the largest chunk per read call in the
					// loop below.
					_recMinSize *= 2;

				}

				URL url = new URL(_strUrlRecord);
				boolean bSsl = url.getProtocol().startsWith("https");
				String strIp = url.getHost();
				int iPort = url.getPort();
				// A URL without an explicit port gets 443 for https and 80 otherwise.
				if (iPort < 0) {
					iPort = bSsl ? 443 : 80;
				}
				String strQuery = url.getQuery() != null ? ("?" + url.getQuery()) : "";
				String strPath = url.getPath() + strQuery;
				_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
				_recordOutputStream = _recordSocket.getOutputStream();

				StringBuilder sb = new StringBuilder();

				sb.append("POST " + strPath + " HTTP/1.1\r\n");
				sb.append("Accept: */*\r\n");
				sb.append("Host: " + strIp + ":" + iPort + "\r\n");
				sb.append("User-Agent: IP Camera Viewer\r\n");
				sb.append("Content-Type: audio/ACAS\r\n");
				sb.append("Content-Length:4\r\n");
				sb.append("Connection: Keep-Alive\r\n");

				// Uses the Digest value that run() cached under this URL, the credentials and
				// POST; with no cached value it falls back to Basic, or to no Authorization line.
				String strDigestHeaderValue = DigestAuthUtils.getDigestCache(
						DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord,
								_strUsername, _strPassword, "POST"));
				if (strDigestHeaderValue != null) {
					sb.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
				}
				else {
					String encoded = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
					if (encoded != null) {
						sb.append("Authorization: Basic ").append(encoded).append("\r\n");
					}
				}

				sb.append("\r\n");
				_recordOutputStream.write(sb.toString().getBytes());
				// The declared four-byte body is the last four bytes of the packet header.
				_recordOutputStream.write(AUDIO_RECORD_HEADER, AUDIO_RECORD_HEADER.length - 4, 4);
				_recordOutputStream.flush();
			}

			int iBytes = 0;
			while (true) {
				// Fills 1024 bytes in chunks capped by _recMinSize; for example, with a cap of 640
				// it reads 640 and then 384.
				int iRead = Math.min(PACKET_SIZE - iBytes, _recMinSize);
				iRead = _record.read(_record_out_buf, AUDIO_RECORD_HEADER.length + iBytes, iRead);
				if (iRead < 0) {
					Log.e(TAG, "not enough audiorecord bytes!");
					break;
				}
				iBytes += iRead;
				// Also stops early once both playback and record are off, leaving a short packet.
				if (iBytes >= PACKET_SIZE || !_parent.isPlaybackOn() && !_parent.isRecordOn()) {
					break;
				}
			}

			// Only a full packet is sent; a partial one is dropped.
			if (iBytes == PACKET_SIZE) {
				_recordOutputStream.write(_record_out_buf, 0, AUDIO_RECORD_HEADER.length + PACKET_SIZE);
			}

			return true;

		}

		@Override
		public void recordSocketStop() {
			// Both fields are nulled so the next recordSocketPlay reconnects.
			if (_recordOutputStream != null || _recordSocket != null) {
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}

		@Override
		public void recordAudioDispose() {
			if (_record != null) {
				try {
					_record.stop();
					_record.release();
				} catch (Exception e) {
				}
				_record = null;
			}
		}
	}

	RecordOnlyDelegate _recordPart;
	/**
	 * Rate read from the first stream header; only the value 16000 changes how PCM is written.
	 */
	int _iSampleRate;

	public AudioDlinkAcasSeries(String strUrlPlayback, String strUrlRecord, String strUrlRecordAlternate,
			String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUrlRecordAlternate = strUrlRecordAlternate;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	@Override
	public void run() {

		WebCamUtils.CreateSocketResponse responsePlayback = null;
		InputStream inputStream = null;
		AudioTrack track = null;

		// Stays true until a playback connection or record send succeeds; it decides between
		// retrying and reporting failure.
		boolean bInitialPlayFailed = true;
		int iAudioBufferLen = 0;

		if (_recordPart != null) {
			_recordPart.recordAudioInitialize(this);
		}

		Thread currThread = Thread.currentThread();
		while (true) {
			try {

				// setup playback audio stream
				int bufferSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				// The track buffer is at least 8000 bytes even when the platform minimum is
				// smaller.
				track = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
						bufferSize > 8000 ? bufferSize : 8000, AudioTrack.MODE_STREAM);

				track.play();

				iAudioBufferLen = Math.max(2048, bufferSize);
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iAudioBufferLen);
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iAudioBufferLen);

				// ------------------ main read audio loop -----------------------//

				boolean bFirstTime = true;
				while (!currThread.isInterrupted()) {

					// While the format is unknown (-1) the loop keeps going, so the first packet
					// is read even if only recording is wanted.
					if (!_bIsPlaybackOn && (!_bIsRecordOn || _recordPart == null) && _bG711u != -1) {
						// nothing left to play or record
						break;
					}

					// In half-duplex mode with recording active, playback is skipped entirely for
					// this pass.
					if (_bIsRecordOn && !_bFullDuplex && _bG711u != -1 && _recordPart != null) {
						// just skip it, since half-duplex record will come later when streams switch
					}
					else {
						if (_recordPart != null && !_bFullDuplex) {
							_recordPart.recordSocketStop();
						}

						// A playback connection is also opened when the format is still unknown,
						// since only the stream header tells PCM from mu-law.
						if ((_bIsPlaybackOn || _bG711u == -1) && responsePlayback == null) {
							responsePlayback = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword,
									null, WebCamUtils.READ_TIMEOUT, null, false);

							inputStream = responsePlayback.getInputStream();

							// Copies the GET Digest value into the cache as a fake
							// WWW-Authenticate header for POST on both record URLs, so RecordPart
							// finds it.
							if (_strUrlRecord != null) {
								String strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(_strUrlPlayback,
										_strUsername, _strPassword, "GET");
								String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
								if (strDigestHeaderValue != null) {
									String strFakeResponseHeader = "WWW-Authenticate: Digest " + strDigestHeaderValue + "\r\n\r\n";
									DigestAuthUtils.storeDigestCacheForResponse(_strUrlRecord, _strUsername, _strPassword, "POST",
											strFakeResponseHeader);
									DigestAuthUtils.storeDigestCacheForResponse(_strUrlRecordAlternate, _strUsername, _strPassword,
											"POST", strFakeResponseHeader);
								}
							}

							bInitialPlayFailed = false;
						}

						if (responsePlayback != null) {

							// With the 40-byte layout of AUDIO_RECORD_HEADER, bytes 4 to 7 give
							// 40, and 32 bytes remain after subtracting the 8 already read.
							int iRead = ResourceUtils.readIntoBuffer(inputStream, _playback_in_buf, 0, 8);
							if (iRead < 8 || _playback_in_buf[0] != 0 || _playback_in_buf[1] != 0 || _playback_in_buf[2] != 1
									|| _playback_in_buf[3] != (byte)0xf6) {
								break;
							}
							int iHeaderLen = _playback_in_buf[4] & 0xff
									| (_playback_in_buf[5] << 8) & 0xff00
									| (_playback_in_buf[6] << 16) & 0xff0000
									| (_playback_in_buf[7] << 24) & 0xff000000;
							iHeaderLen -= 8;
							if (iHeaderLen < 4 || iHeaderLen > _playback_in_buf.length) {
								break;
							}

							iRead = ResourceUtils.readIntoBuffer(inputStream, _playback_in_buf, 0, iHeaderLen);
							if (iRead < iHeaderLen) {
								break;
							}

							// The first four remaining bytes are the payload length,
							// little-endian; for bytes 0,4,0,0 that is 1024.
							int iDataLen = _playback_in_buf[0] & 0xff
									| (_playback_in_buf[1] << 8) & 0xff00
									| (_playback_in_buf[2] << 16) & 0xff0000
									| (_playback_in_buf[3] << 24) & 0xff000000;

							if (iDataLen < 0 || iDataLen > _playback_in_buf.length) {
								break;
							}

							// Format fields sit at offsets 20 to 25 of the remaining header, which
							// is why at least 26 bytes are required.
							if (bFirstTime) {
								if (iHeaderLen < 26) {
									break;
								}
								int iCompress = _playback_in_buf[20] & 0xff | (_playback_in_buf[21] << 8) & 0xff00;

								if (iCompress == 1) {
									_bG711u = 1;
								}
								else if (iCompress == 16) {
									// PCM streams get a RecordPart created here if none exists, so
									// microphone upload is only set up by run() for this format.
									_bG711u = 0;
									if (_recordPart == null) {
										_recordPart = new RecordPart(this, _strUrlRecord, _strUsername, _strPassword);
									}
								}
								else {
									break;
								}

								int iChannels = _playback_in_buf[22] & 0xff | (_playback_in_buf[23] << 8) & 0xff00;
								if (iChannels != 1) {
									break;
								}

								_iSampleRate = _playback_in_buf[24] & 0xff | (_playback_in_buf[25] << 8) & 0xff00;

								bFirstTime = false;
							}

							// Mu-law expands each byte into one short, so the payload must fit the
							// output array.
							if (_bG711u == 1 && iDataLen > _playback_out_buf.length) {
								break;
							}

							int iCurr = 0;
							while (iCurr < iDataLen) {
								iRead = ResourceUtils.readIntoBuffer(inputStream, _playback_in_buf, iCurr, iDataLen - iCurr);
								if (iRead < 0) {
									break;
								}
								iCurr += iRead;
							}
							// A negative read ends the inner loop early; a short payload drops the
							// connection.
							if (iCurr < iDataLen) {
								// stream ended before the whole payload arrived
								break;
							}

							if (_bIsPlaybackOn) {
								if (_bG711u == 0) {
									// PCM pass-thru
									if (_bAudioFocusGained) {
										// At 16000 the helper's returned length, not iDataLen, is
										// the number of bytes written.
										if (_iSampleRate == 16000) {
											iRead = AudioUtils.subsamplePcmStereoToMono(_playback_in_buf, 0, iDataLen);
										}
										else {
											iRead = iDataLen;
										}
										track.write(_playback_in_buf, 0, iRead);
									}
								}
								else {
									// ULAW 8-bit encoded
									if (_bAudioFocusGained) {
										G711.ulaw2linear(_playback_in_buf, _playback_out_buf, iDataLen);
										// Writes one decoded sample for each input byte.
										track.write(_playback_out_buf, 0, iDataLen);
									}
								}
							}

						}

					}

					// Half-duplex recording first closes the playback connection; it is reopened
					// on a later pass that takes the else branch.
					if (_bIsRecordOn && _recordPart != null) {
						if (responsePlayback != null && !_bFullDuplex) {
							WebCamUtils.close(responsePlayback);
							responsePlayback = null;
						}
						// recordSocketPlay returns false when the AudioRecord is not initialized,
						// which ends the inner loop.
						if (_recordPart.recordSocketPlay()) {
							if (bInitialPlayFailed) {
								bInitialPlayFailed = false;
							}
						}
						else {
							break;
						}
					}

				}

				// ------------------ main read audio loop -----------------------//

			} catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			} finally {
				WebCamUtils.close(responsePlayback);
				responsePlayback = null;
				if (track != null) {
					try {
						track.stop();
						track.release();
					} catch (Exception e) {
					}
					track = null;
				}
				if (_recordPart != null) {
					try {
						// The ignore flag is set only around the socket stop and is always cleared
						// by the inner finally.
						WebCamUtils.setIgnoreThreadCancelled(true);
						_recordPart.recordSocketStop();
					} finally {
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}
			}

			// Reconnects only if a connection once succeeded, something is still active and the
			// thread is not interrupted.
			if (bInitialPlayFailed) {
				// no retry loop if first connection attempt fails
				break;
			}
			else if ((_bIsPlaybackOn || _bIsRecordOn && _recordPart != null) && !currThread.isInterrupted()) {
				// ok, reconnect
			}
			else {
				break;
			}
		}

		// Releasing the recorder and resetting the format to -1 makes a later run rediscover the
		// stream format.
		if (_recordPart != null) {
			_recordPart.recordAudioDispose();
			_recordPart = null;
		}
		_bG711u = -1;

		// Failure is reported for both directions when no connection ever succeeded; otherwise
		// both are reported as stopped.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}

	}

}
