/*
 * Plays audio from a camera's multipart HTTP stream and, when recording is on, sends microphone
 * audio back to the camera speaker. run() opens the stream, splits it into blocks at the boundary
 * given in the response headers, and decodes the A-law bytes that follow a marker into an
 * AudioTrack. It can also keep one decoded video frame for getLastVideoFrame. Recording goes
 * through recordSocketPlay, which opens a raw socket, sends a POST and writes A-law microphone
 * samples. In half duplex only one of the two sockets is open at a time, and the AudioStub flags
 * are read again on every pass.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.G711;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.List;

public class AudioMobotix extends AudioStub
implements AudioStub.RecordOnlyDelegate {
	final static String TAG = AudioMobotix.class.getPackage().getName();

	final static String URL_PATH_AUDIO = "/control/faststream.jpg?stream=MxPEG&fps=1.00&needlength&iframerefresh=0",
			URL_PATH_AUDIO_WITH_VIDEO = "/control/faststream.jpg?stream=MxPEG&fps=1.00&needlength&iframerefresh=1";

	boolean _bRetrieveVideo;
	String _strUrlRoot, _strUsername, _strPassword;
	Bitmap _lastBitmap;
	short []_playback_out_buf;

	public AudioMobotix(String strUrlRoot, String strUsername, String strPassword) {
		_strUrlRoot = strUrlRoot;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	public void setRetrieveVideo(boolean bRetrieveVideo) {
		_bRetrieveVideo = bRetrieveVideo;
	}
	/**
	 * Hands out the stored frame and clears it, so each frame is returned once and run() may
	 * decode the next one.
	 */
	public Bitmap getLastVideoFrame() {
		Bitmap output = _lastBitmap;
		if (_lastBitmap != null) {
			_lastBitmap = null;
		}
		return output;
	}
	
	/**
	 * Used as the 8000 Hz sample rate, as the lower bound of the playback buffer size, and as the
	 * largest chunk passed to one AudioTrack write.
	 */
	static final int AUDIO_SIZE =  8000;
	/**
	 * Lower bound of the record buffer size and the sample count asked for on each microphone
	 * read.
	 */
	static final int RECORD_BYTE_SIZE = 1430;
	@Override
	public void run() {
		WebCamUtils.CreateSocketResponse playbackSocket = null;
		byte[] endMarker = null;
		AudioTrack track = null;
		// Stays true until a track starts or a record send succeeds; at exit it chooses between
		// the failed and the stopped notifications.
		boolean bInitialPlayFailed = true;
		recordAudioInitialize(this);
		Thread currThread = Thread.currentThread();
		while (true) {
			// set when a block has no audio marker; ends the session without a restart
			boolean bNoAudioMarker = false;
			try {
				// iTry is reset to -1 after each pass that makes progress, so the limit counts
				// passes in a row without audio. A block ending in a JPEG end marker also counts,
				// so ten such blocks in a row close the stream and the outer loop reopens it.
				for (int iTry=0,iMaxTries=10; iTry<iMaxTries; iTry++) {
					if (!_bIsPlaybackOn && !_bIsRecordOn) {
						break;
					}

					if (currThread.isInterrupted()) {
						break;
					}

					// Playback runs when not recording or in full duplex; in half duplex the
					// speaker socket is closed first.
					if (!_bIsRecordOn || _bFullDuplex) {
						if (!_bFullDuplex) {
							recordSocketStop();
						}

						if (_bIsPlaybackOn && playbackSocket == null) {
							String strUrl = _strUrlRoot + 
									(_bRetrieveVideo ? URL_PATH_AUDIO_WITH_VIDEO : URL_PATH_AUDIO);
							playbackSocket = WebCamUtils.createSocketResponse(strUrl, _strUsername, _strPassword, null, 15000, null, true);
							int iStatusCode = playbackSocket.getStatusCode();
							if (iStatusCode != HttpURLConnection.HTTP_OK) {
								// A non-200 reply ends the pass; on the first attempt
								// bInitialPlayFailed is still true, so the failed notifications
								// follow.
								break;
							}
							List<Header> headers = playbackSocket.getResponseHeadersMap();
							endMarker = CameraUtils.getEndMarkerFromHeaders(headers, CameraInterface.END_MARKER);

							int minSize = AudioTrack.getMinBufferSize(AUDIO_SIZE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							// The track buffer is never below 8000 bytes, whatever minimum the
							// device reports.
							minSize = Math.max(AUDIO_SIZE, minSize);

							// create the AudioTrack
							if (track != null) {
								track.release();
							}
							track = new AudioTrack(AudioManager.STREAM_MUSIC, 
									AUDIO_SIZE, 
									AudioFormat.CHANNEL_CONFIGURATION_MONO, 
									AudioFormat.ENCODING_PCM_16BIT, 
									minSize, 
									AudioTrack.MODE_STREAM);

							// start audio
							track.play();

							_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);

							bInitialPlayFailed = false;
						}
						if (playbackSocket != null) {
							InputStream is = playbackSocket.getInputStream();
							// Blocks are capped at 2048*1024 bytes, and a null result means the
							// stream ended.
							ByteArrayOutputStream baBuf = MjpegUtils.getNextBoundaryBlock(is, endMarker, 2048*1024, 
									null);
							if (baBuf == null)
								break;
							byte [] buf = baBuf.toByteArray();

							if (_bRetrieveVideo) {
								// keep a video frame once the previous one was taken
								if (_lastBitmap == null) {
									// A frame is decoded only after the previous one was taken,
									// and only when the two header bytes match.
									if (buf[0x1a] == 0x4d && buf[0x1b] == 0x31) {
										_lastBitmap = WebCamUtils.decodeBitmapFromBuf(buf, 1);
									}
								}
							}
							if (buf[buf.length-2] != (byte)0xff || buf[buf.length-1] != (byte)0xd9) {
								int iStart;
								// Scans backward from the second-last byte for 0xFF followed by
								// 0xED. A byte that is neither of those also skips the byte before
								// it. A result below 0 means no marker was found.
								for (iStart=buf.length-2; iStart>=0; iStart--) {
									byte bCurr = buf[iStart];
									if (bCurr == (byte)0xff) {
										if (buf[iStart+1] == (byte) 0xed) {
											break;
										}
									}
									else if (bCurr != (byte)0xed) {
										iStart--;
									}
								}
								if (iStart >= 0) {
									// Audio data starts 16 bytes after the marker's first byte.
									iStart += 16;
									while (iStart < buf.length  &&  _bIsPlaybackOn  &&  !currThread.isInterrupted()) {
										// Each A-law byte decodes to one 16-bit sample, so the
										// chunk length counts both bytes and samples. For example,
										// 20000 audio bytes are written as chunks of 8000, 8000
										// and 4000.
										int iChuckLength = buf.length - iStart;
										if (iChuckLength > AUDIO_SIZE) {
											iChuckLength = AUDIO_SIZE;
										}
										// Without audio focus the chunk is dropped, but iStart
										// still advances so the loop ends.
										if (_bAudioFocusGained) {
											G711.alaw2linear(buf, iStart, _playback_out_buf, iChuckLength);
											track.write(_playback_out_buf, 0, iChuckLength);
										}
										iStart += iChuckLength;
									}
									// restart the try count on the next pass
									iTry = -1;
								}
								else {
									bNoAudioMarker = true;
									break;
								}
							}
							else {
								// block ends with a JPEG end-of-image marker: read the next one
								continue;
							}
						}
					}
					if (_bIsRecordOn) {
						if (!_bFullDuplex) {
							if (playbackSocket != null) {
								WebCamUtils.close(playbackSocket);
								playbackSocket = null;
							}
						}

						// recordSocketPlay returns false only when the AudioRecord did not
						// initialize, and that ends the pass.
						if (recordSocketPlay()) {
							// restart the try count on the next pass
							iTry = -1;
							if (bInitialPlayFailed) {
								bInitialPlayFailed = false;
							}
						}
						else {
							break;
						}
					}
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			}
			finally {
				// Each pass releases the socket, track and recorder, so the next outer iteration
				// rebuilds them from scratch.
				WebCamUtils.close(playbackSocket);
				playbackSocket = null;

				if (track != null) {
					try {
						track.stop();
						track.release();
					}
					catch (Exception exx) {
					}
					track = null;
				}

				try {
					WebCamUtils.setIgnoreThreadCancelled(true);// disable thread cancel
					recordSocketStop();
					recordAudioDispose();
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);// re-enable thread cancel
				}
			}

			// Exits when the stream has no audio marker, when nothing ever started, when both
			// modes are off, or when the thread is interrupted; any other end of a pass
			// reconnects.
			if (bNoAudioMarker || bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currThread.isInterrupted()) {
				if (bInitialPlayFailed) {
					notifyPlaybackFailed();
					notifyRecordFailed();
				}
				else {
					notifyPlaybackStopped();
					notifyRecordStopped();
				}
				return;
			}
		}
	}


	// microphone recording sent to the camera speaker
	short[] _record_in_buf;
	byte [] _record_out_buf;
	AudioRecord _record = null;
	int _recMinSize;
	Socket _recordSocket = null;
	OutputStream _recordOutputStream=null;

	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
	}

	@Override
	public boolean recordSocketPlay() throws Exception{
		// create the AudioRecord for microphone recording
		if (_recordSocket == null) {
			if (_record==null) {
				_recMinSize = AudioRecord.getMinBufferSize(AUDIO_SIZE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				_recMinSize = Math.max(RECORD_BYTE_SIZE, _recMinSize);

				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);

				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 
						AUDIO_SIZE, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 
						_recMinSize);
				_record.startRecording();
				if(_record.getState() != AudioRecord.STATE_INITIALIZED)   
				{
					return false;
				}
			}

			java.net.URL url = new java.net.URL(_strUrlRoot);
			boolean bSsl = url.getProtocol().startsWith("https");
			String strIp = url.getHost();
			int iPort = url.getPort();
			// When the URL has no port, 443 is used for https and 80 otherwise.
			if (iPort < 0) {
				iPort = bSsl ? 443 : 80;
			}
			String s, strPath = new StringBuilder(url.getPath()).append(s=(url.getQuery()==null ? "" : ("?"+url.getQuery()))).toString();
			_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
			InputStream fis = _recordSocket.getInputStream();
			_recordOutputStream = _recordSocket.getOutputStream();
			StringBuilder str = new StringBuilder();
			// The request has only a header; later calls write the A-law audio as the body on the
			// same stream.
			str.append("POST /control/ddspeaker HTTP/1.0\r\n");
			String encoding;
			if ((encoding=WebCamUtils.getBasicAuthString(_strUsername,_strPassword)) != null) {
				str.append("Authorization: Basic ").append(encoding).append("\r\n");
			}
			str.append("Accept: multipart/x-mixed-replace,*/*\r\n");
			str.append("User-Agent: MxPEG-ActiveX\r\n");
			str.append("Host: " + strIp + ":" + iPort + "\r\n");
			str.append("\r\n");
			_recordOutputStream.write(str.toString().getBytes());
		}

		// send one block of recorded audio
		int nSamples = AudioStub.audioRecordReadShort(_record, this, _record_in_buf, RECORD_BYTE_SIZE);
		if (nSamples > 0) {
			G711.linear2alaw(_record_in_buf, 0, _record_out_buf, nSamples);
			_recordOutputStream.write(_record_out_buf, 0, nSamples);
		}

		return true;
	}

	@Override
	public void recordSocketStop() {
		// Both fields are nulled so the next recordSocketPlay reconnects; the AudioRecord is kept
		// until recordAudioDispose.
		if ((_recordOutputStream != null) || (_recordSocket != null)) {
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
				// stop record and release resources
				_record.stop();
				_record.release();
			}
			catch (Exception ex) {
			}
			_record = null;
		}
	}

}
