/*
 * Streams audio from a camera over a multipart HTTP response and plays it on the device. run opens
 * the playback socket once playback is switched on, reads the block end marker from the response
 * headers, then pulls boundary blocks one at a time. The first block's header picks the format and
 * creates the AudioTrack. Each block then loses its 36-byte header, G.711 data is expanded to
 * 16-bit PCM, and the samples are written to the track. An outer loop reconnects after a dropped
 * connection, but only if playback has started at least once.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.G711;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AudioToshibaIkWp41A extends AudioStub {
	static final String TAG = AudioToshibaIkWp41A.class.getPackage().getName();
	
	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
	/**
	 * Boundary marker taken from the response headers; getNextBoundaryBlock uses it to split the
	 * stream into blocks.
	 */
	byte[] _endMarker;
	
	/**
	 * 16-bit output buffer for G.711 decoding, sized from the first block and reused for every
	 * later block.
	 */
	short _playback_out_buf[];
	
	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_PCM = 1;
	static final int MIME_TYPE_G711a = 2;
	static final int MIME_TYPE_G711u = 3;
	
	public AudioToshibaIkWp41A(String strUrlPlayback, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
	@Override
	public void run() {
		// Stays true until an AudioTrack has been created; it decides whether the outer loop
		// reconnects and which notifications are sent.
		boolean bInitialPlayFailed = true;
		WebCamUtils.CreateSocketResponse g_playbackSocket = null;
		AudioTrack g_playback_track = null;
		
		int mime_code = MIME_TYPE_UNKNOWN;
		Ptr<String> p_boundary_block_header = new Ptr<String>();
		Thread currentThread = Thread.currentThread();
		do {
			try {
				Ptr<Integer> pResultLength = ThreadLocalVariables.getPtrInteger();
				
				readLoop:
				while ( !currentThread.isInterrupted() ) {
					// While recording runs without full duplex, playback reading pauses and the
					// loop keeps polling until interrupted.
					if (_bIsRecordOn && (!_bFullDuplex))
						continue;
					
					if (_bIsPlaybackOn) {
						if (g_playbackSocket == null) {
							g_playbackSocket = WebCamUtils.createSocketResponse(_strUrlPlayback, 
									_strUsername,
									_strPassword,
									null,
									WebCamUtils.READ_TIMEOUT,
									null,
									false);
							_endMarker = CameraUtils.getEndMarkerFromHeaders(g_playbackSocket.getResponseHeadersMap(), null);
							// Without an end marker blocks cannot be split, so reading stops and
							// the finally closes the socket.
							if (_endMarker == null)
								break;
						}
					}
					
					if (g_playbackSocket != null) {
						InputStream is = g_playbackSocket.getInputStream();
						ByteArrayOutputStream baBuf = MjpegUtils.getNextBoundaryBlock(is, _endMarker, 4096, p_boundary_block_header);
						if ((baBuf == null) || (p_boundary_block_header == null))
							break;
						
						byte[] buf = baBuf.toByteArray();

						// The format is detected only once per connection, from the first block's
						// header; later blocks reuse mime_code.
						if (g_playback_track == null) {
							String strHeader = p_boundary_block_header.get();
							mime_code = MIME_TYPE_UNKNOWN;
							if (strHeader.contains("audio/44.1k PCM"))
								mime_code = MIME_TYPE_PCM;
							else if (strHeader.contains("audio/8k G.711 PCM a-law"))
								mime_code = MIME_TYPE_G711a;
							else if (strHeader.contains("audio/8k G.711 PCM u-law"))
								mime_code = MIME_TYPE_G711u;
							switch (mime_code) {
							case MIME_TYPE_PCM:
								int minSize = AudioTrack.getMinBufferSize( 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
										AudioFormat.ENCODING_PCM_16BIT );
								g_playback_track = new AudioTrack( AudioManager.STREAM_MUSIC, 44100,
											AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000,
											AudioTrack.MODE_STREAM);
								g_playback_track.play();
								break;

							case MIME_TYPE_G711a:
							case MIME_TYPE_G711u:
								minSize = AudioTrack.getMinBufferSize( 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
										AudioFormat.ENCODING_PCM_16BIT );
								g_playback_track = new AudioTrack( AudioManager.STREAM_MUSIC, 8000,
											AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000,
											AudioTrack.MODE_STREAM);
								g_playback_track.play();
								_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(buf.length);
								break;
								
							default:
								Log.e(TAG, "audio format not supported yet: "+strHeader);
								// If no track was ever created, bInitialPlayFailed stays true, so
								// the outer loop ends and failure is reported.
								break readLoop;
							}
							if (g_playback_track != null)
								bInitialPlayFailed = false;
						}
						// skip the 36-byte block header
						int iLength = buf.length - 36;
						System.arraycopy(buf, 36, buf, 0, iLength);
						
						switch (mime_code) {
						case MIME_TYPE_PCM:
							// Blocks are still read but dropped when audio focus is lost or
							// playback is off, so the stream keeps being consumed.
							if (_bAudioFocusGained && _bIsPlaybackOn)
								g_playback_track.write(buf, 0, iLength); 
							break;
							
						case MIME_TYPE_G711a:
							if (_bAudioFocusGained && _bIsPlaybackOn) {
								// Each G.711 byte decodes to one 16-bit sample, so iLength bytes
								// become iLength shorts.
								G711.alaw2linear(buf, _playback_out_buf, iLength);
								g_playback_track.write(_playback_out_buf, 0, iLength);
							}
							break;
							
						case MIME_TYPE_G711u:
							if (_bAudioFocusGained && _bIsPlaybackOn) {
								G711.ulaw2linear(buf, _playback_out_buf, iLength);
								g_playback_track.write(_playback_out_buf, 0, iLength);
							}
							break;
							
						default:
							break;
						}
						
					}
				}
				
			} catch (Exception e) {
				// Any exception ends the current connection; the finally releases it, and the
				// do-while may reconnect.
				Log.e(TAG, "exception", e);
			} finally {
				WebCamUtils.close(g_playbackSocket);
				g_playbackSocket = null;
				if (g_playback_track != null) {
					try {
						g_playback_track.stop();
						g_playback_track.release();
					} catch (Exception ignore) {
					}
					g_playback_track = null;
				}
			}
		} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currentThread.isInterrupted());
		if (bInitialPlayFailed){
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
