/*
 * Plays a WAV stream from HTTP through an Android AudioTrack and, through an optional record
 * delegate, sends microphone PCM upstream as an HTTP POST. run() loops: it connects to _strUrl,
 * checks the RIFF tag, reads the fmt and data-length fields into _buf, and builds a track from the
 * sample rate and bit depth. It then copies body bytes to the track until the data length is used
 * up, when it reconnects and parses a fresh header. _bIsRecordOn and _bFullDuplex decide whether
 * playback and recording alternate, each closing the other's connection, or run together. The
 * setters take effect at the next connection, since their fields are read only while connecting
 * and parsing a header.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;

/**
 * Plays from an http connection (url is a streaming wav).
 * 
 **/
public class AudioWavePcm extends AudioStub {
	static final String TAG = AudioWavePcm.class.getPackage().getName();
	
	public static int SOURCE_DEC_BITS = 16;
	
	byte[] _buf;
	byte[] _in_buf;
	
	String _strUrl;
	String _strUsername;
	String _strPassword;
	
	/**
	 * When true, the data-chunk size in the header is ignored and the remaining length becomes
	 * Long.MAX_VALUE, so one connection is read until it ends or fails; when false, the loop
	 * reconnects after that many body bytes.
	 */
	boolean _bIgnoreWaveLength = true;
	
	List<Header> _extraRequestHeaders;
	
	/**
	 * When non-null, this text is written as the whole raw HTTP request in place of the one built
	 * from url, credentials and extra headers, and the response status must be 200.
	 */
	String _overrideRequestHeaders;
	
	/**
	 * Extra bytes read after the 32 bytes of fmt chunk and data-chunk header; the data length is
	 * then taken from the last four bytes of this longer block.
	 */
	int _iExtraSkip;
	
	
	public AudioWavePcm(String strUrl, String strUsername, String strPassword) {
		
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
		
		_buf = new byte[256]; // big enough for 32 byte header and headroom
	}


	public void setExtraSkip(int iExtraSkip) {
		_iExtraSkip = iExtraSkip;
	}
	
	
	public void setIgnoreWaveLength(boolean b) {
		_bIgnoreWaveLength = b;
	}
	
	
	public void setExtraRequestHeaders(List<Header> headers) {
		_extraRequestHeaders = headers;
	}
	
	
	public void setOverrideRequestHeaders(String s) {
		_overrideRequestHeaders = s;
	}
	
	
	/**
	 * Record delegate that captures 8000 Hz mono 16-bit microphone audio and streams it as a WAV
	 * body in an open-ended HTTP POST. The parent's run() calls recordSocketPlay() repeatedly, and
	 * each call sends at most one packet. recordSocketStop() drops only the connection, so the
	 * next play call reconnects and resends the request and WAV header; recordAudioDispose() frees
	 * the microphone.
	 */
	public static class RecordPart implements RecordOnlyDelegate {
		
		static final int PACKET_SIZE = 2048;
		
		// wav header: 8000 Hz, mono, 16 bit pcm, unknown lengths
		// byte rate 8000*2 = 16000 = 0x3e80
		static final byte[] AUDIO_RECORD_HEADER = new byte[] {
			82, 73, 70, 70, -1, -1, -1, -1, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 1, 0, 
			64, 31, 0, 0, -128, 62, 0, 0, 2, 0, 16, 0, 100, 97, 116, 97, -1, -1, -1, -1, };
		
		
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		
		AudioRecord _record = null;
		byte[] _record_out_buf;
		
		String _strUrlRecord;
		String _strUsername;
		String _strPassword;
		/**
		 * Largest single read from AudioRecord: the minimum buffer size, doubled once after
		 * recording starts.
		 */
		int _recMinSize;
		
		AudioStub _parent;
		
		
		public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword) {
			_parent = parent;
			
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}


		@Override
		public void recordAudioInitialize(AudioStub audioStub) {
			// dont prep audio until record has started playing
		}
		
		
		/**
		 * Lazily opens the microphone and the POST connection, then reads one PACKET_SIZE packet;
		 * returns false only when AudioRecord is not initialized, which makes the parent stop.
		 */
		@Override
		public boolean recordSocketPlay() throws Exception {
			if ( _recordSocket == null ) {
				
				if ( _record == null ) {
					_recMinSize = AudioRecord.getMinBufferSize(8000, 
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(PACKET_SIZE);
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 
							8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
							AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
					
					_record.startRecording();
					
					if ( _record.getState() != AudioRecord.STATE_INITIALIZED ) {
						return false;
					}
					
					// For example, a 640-byte minimum becomes 1280, so one 2048-byte packet takes
					// two reads.
					_recMinSize *= 2;
				}
				
				URL url = new URL(_strUrlRecord);
				boolean bSsl = url.getProtocol().startsWith("https");
				String strIp = url.getHost();
				int iPort = url.getPort();
				// URL.getPort() returns -1 when the URL names no port, so the scheme's default
				// port is used.
				if ( iPort < 0 ) {
					iPort = bSsl ? 443 : 80;
				}
				String query = (url.getQuery() != null) ? ("?" + url.getQuery()) : "";
				String strPath = url.getPath() + query;
				
				_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
				_recordOutputStream = _recordSocket.getOutputStream();
				
				StringBuilder request = new StringBuilder();
				
				// Request Line (must come first)
				request.append("POST " + strPath + " HTTP/1.1\r\n");
				
				// Headers
				request.append("User-Agent: curl/7.37.1\r\n");
				// http 1.1
				request.append("Host: " + strIp + ":" + iPort + "\r\n");
				request.append("Accept: */*\r\n");
				// body is streamed with no known end
				request.append("Content-Length: 2147483647\r\n");
				request.append("Content-Type: application/x-www-form-urlencoded\r\n");
				String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
				if ( encoding != null ) {
					request.append("Authorization: Basic " + encoding + "\r\n");
				}
				
				// empty line (now body)
				request.append("\r\n");

				// The request headers go out first, then the fixed WAV header once per connection;
				// after that, only raw PCM packets follow on the same stream.
				_recordOutputStream.write(request.toString().getBytes());
				
				_recordOutputStream.write(RecordPart.AUDIO_RECORD_HEADER);
				
			}

			int iBytesRead = 0;

			while (true) {
				// Each read is capped by both the room left in the packet and _recMinSize; with
				// _recMinSize 1280 the first read asks for 1280 bytes and the second for 768.
				int iBytesToWrite = Math.min(PACKET_SIZE - iBytesRead, _recMinSize);
				int iThisRead = _record.read(_record_out_buf, 
					iBytesRead, iBytesToWrite);
				if ( iThisRead < 0 ) {
					Log.e(AudioWavePcm.TAG, "not enough audiorecord bytes!");
					break;
				}
				iBytesRead += iThisRead;
				// Keeps reading until the packet is full, but stops early once both parent flags
				// are off, so a stop is not held up by the microphone.
				if ( iBytesRead < PACKET_SIZE && (_parent.isPlaybackOn() || _parent.isRecordOn()) ) {
					continue;
				}
				break;
			}
			
			// only whole packets are sent
			if ( iBytesRead == PACKET_SIZE ) {
				// A partial packet left after a read error or a stop is dropped, and the call
				// still returns true.
				_recordOutputStream.write(_record_out_buf, 0, PACKET_SIZE);
			}
			
			return true;
		}

		
		/**
		 * Closes the stream before the socket and nulls both, so the next recordSocketPlay() opens
		 * a new connection while the AudioRecord keeps running.
		 */
		@Override
		public void recordSocketStop() {
			
			if ( _recordOutputStream == null && _recordSocket == null ) {
				return;
			}
			
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}


		/**
		 * Stops and releases the microphone, ignoring errors, and nulls it so that a later play
		 * call creates a new one.
		 */
		@Override
		public void recordAudioDispose() {
			if ( _record != null ) {
				try {
					_record.stop();
					_record.release();
				} catch (Exception ex) {
				}
				_record = null;
			}
		}
	}
	
	
	
	
	/**
	 * run() calls recordAudioInitialize only at its start, and on its final exit it disposes and
	 * clears this delegate.
	 */
	public void setRecordOnlyDelegate(RecordOnlyDelegate recordPart) {
		_recordPart = recordPart;
	}
	
	AudioStub.RecordOnlyDelegate _recordPart;
	
	
	/**
	 * The outer loop retries after any break or exception. On each pass the inner loop runs one
	 * playback step and one record step, until the thread is interrupted, a check fails, or an
	 * exception is thrown.
	 */
	@Override
	public void run() {
		
		WebCamUtils.CreateSocketResponse playbackResponseSocket = null;
		Socket overrideSocket = null;
		InputStream is = null;
		boolean bChunked = false;
		long lLength = 0;
		
		boolean bPlaybackStartedFailed = true;
		
		AudioTrack track = null;
		
		if ( _recordPart != null ) {
			_recordPart.recordAudioInitialize(this);
		}
		
		Thread currThread = Thread.currentThread();
		
		int rawBufSize = 0;
		

		while ( true ) {
			
			try {
				while ( true ) {
					
					if ( currThread.isInterrupted() ) {
						break;
					}
					
					// Playback runs when recording is off, or always in full duplex.
					if ( _bIsRecordOn == false || _bFullDuplex ) {
						// playback
						
						if ( _recordPart != null && _bFullDuplex == false ) {
							// half duplex: record connection is closed while playing back
							_recordPart.recordSocketStop();
						}
						
						
						// A connection is opened only while playback is on and none is open; a
						// non-null is marks "connected", and setting it to null elsewhere forces
						// this branch to reconnect.
						if ( _bIsPlaybackOn && is == null ) {
							if ( _overrideRequestHeaders != null ) {
								overrideSocket = WebCamUtils.createSocketAndConnect(_strUrl, -1, WebCamUtils.CONN_TIMEOUT, 15000);
								
								is = overrideSocket.getInputStream();
								OutputStream os = overrideSocket.getOutputStream();
								
								os.write(_overrideRequestHeaders.getBytes());
								
								int iStatusCode = WebCamUtils.readStatusCode(is);
								if ( iStatusCode != 200 ) {
									break;
								}
								
								String strHeaders = WebCamUtils.readResponseHeaders(is);
								
								bChunked = strHeaders.contains("Transfer-Encoding: chunked");
								
							} else {
							
								playbackResponseSocket = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, _extraRequestHeaders, WebCamUtils.READ_TIMEOUT, /*strBoundary*/null, /*bRange*/false);

								is = playbackResponseSocket.getInputStream();
							}
							// On the normal path, chunking is decided from the response headers
							// the helper returns.
							if ( _overrideRequestHeaders == null ) {
								bChunked = playbackResponseSocket.getResponseHeadersString().contains("Transfer-Encoding: chunked");
							}

							// _buf must be big enough to hold the fmt chunk plus extra skip
							int iFmtAndExtraLength = 0x0c + 0x14 + _iExtraSkip;
							// 0x0c + 0x14 = 32 bytes: the 24-byte fmt chunk plus the 8-byte
							// data-chunk header, not counting the 12-byte RIFF tag, size and WAVE
							// tag.
							Ptr<Integer> pBytesRead = new Ptr<Integer>();
							// In chunked mode the 12-byte RIFF preamble is read along with the
							// rest and dropped by copying from offset 12, so both branches leave
							// _buf starting at the fmt chunk id.
							if ( bChunked ) {
								byte[] in_buf = ResourceUtils.readFromInputStreamChunked(is, 0x0c + iFmtAndExtraLength, pBytesRead);
								if ( in_buf == null || pBytesRead.get() < 0x0c + iFmtAndExtraLength
									|| in_buf[0] != 'R' || in_buf[1] != 'I' || in_buf[2] != 'F' ) {
									break;
								}
								if ( in_buf[3] != 'F' ) {
									break;
								}
								
								System.arraycopy(in_buf, 12, _buf, 0, pBytesRead.get() - 12);
								
							} else {
								// read wav header
								int iBytesRead = ResourceUtils.readIntoBuffer(is, _buf, 0, 4);
								if ( iBytesRead < 4 || _buf[0] != 'R' || _buf[1] != 'I' || _buf[2] != 'F' ) {
									break;
								}
								if ( _buf[3] != 'F' ) {
									break;
								}
								// Skips the 4-byte RIFF size and the WAVE tag, leaving the stream
								// at the fmt chunk.
								ResourceUtils.skipBytes(is, 8);
								assert(_buf.length >= iFmtAndExtraLength);
								iBytesRead = ResourceUtils.readIntoBuffer(is, _buf, 0, iFmtAndExtraLength);
								if ( iBytesRead < iFmtAndExtraLength ) {
									break;
								}
							}
							
							if ( _bIgnoreWaveLength ) {
								lLength = Long.MAX_VALUE;
							} else {
								// Little-endian data-chunk size from the last four bytes read; for
								// example, bytes 00 7D 00 00 give 0x7D00 = 32000 bytes, two
								// seconds of 8000 Hz 16-bit mono.
								lLength = ((_buf[iFmtAndExtraLength - 4] & 0xff) | ((_buf[iFmtAndExtraLength - 3] & 0xff) << 8) | ((_buf[iFmtAndExtraLength - 2] & 0xff) << 16) | ((_buf[iFmtAndExtraLength - 1] & 0xff) << 24));
							}
							
							if ( track == null ) {
								// Offsets count from the fmt chunk id: the sample rate is at 12
								// (only its low two bytes are used) and bits per sample is at 22.
								// For example, bytes 64 and 31 give 64 | 31 << 8 = 8000 Hz, and
								// any bit depth other than 8 plays as 16-bit.
								int iSampleRate = ((_buf[0x0c] & 0xff) | ((_buf[0x0d] & 0xff) << 8));
								int iBitsPerSample = _buf[0x16];
								
								bPlaybackStartedFailed = false;
								
								int audioBitsPerSample = iBitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
								rawBufSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, audioBitsPerSample);
								int nSize = rawBufSize > 8000 ? rawBufSize : 8000; // make sure never less than 8000 bytes
								track = new AudioTrack(AudioManager.STREAM_MUSIC,
										iSampleRate, 
										AudioFormat.CHANNEL_CONFIGURATION_MONO,
										audioBitsPerSample, 
										nSize, 
										AudioTrack.MODE_STREAM);
								
								track.play();
								
								// The non-chunked branch reads up to rawBufSize bytes at a time
								// into _in_buf.
								_in_buf = AudioUtils.getMicrophoneInputBuffer(rawBufSize);
							} else {
								// A reconnect within the same outer pass keeps the existing track,
								// so only the success flag is set.
								bPlaybackStartedFailed = false;
							}
							
						}
						if ( is != null ) {

							int iToRead = -1;
							Ptr<Integer> pBytesRead = new Ptr<Integer>();
							byte[] in_buf;
							int iBytesRead;
							if ( bChunked ) {
								// track remaining length via chunk length
								//   read semantics are all or nothing. but chunks may not divide by reads
								//   so, needs to be its own method
								iToRead = (lLength > rawBufSize) ? rawBufSize : ((int)lLength);
								in_buf = ResourceUtils.readFromInputStreamChunked(is, iToRead, pBytesRead);
								iBytesRead = pBytesRead.get();
								if ( in_buf == null || iBytesRead <= 0 ) {
									break;
								}
								// Bytes are read and counted even while playback is off or focus
								// is lost; they are just not written, so the stream keeps
								// draining.
								lLength -= iBytesRead;
								if ( _bIsPlaybackOn && _bAudioFocusGained ) {
									track.write(in_buf, 0, iBytesRead);
								}
									
							} else {
								// track remaining length via length
								//   and consume all in 1 read
								iToRead = (lLength > rawBufSize) ? rawBufSize : ((int) lLength);
								iBytesRead = ResourceUtils.readIntoBuffer(is, _in_buf, 0, iToRead);
								// A short read means the stream ended before the expected amount,
								// which breaks to the outer retry.
								if ( iBytesRead < iToRead ) {
									break;
								}
								lLength -= iBytesRead;
								
								if ( _bIsPlaybackOn && _bAudioFocusGained ) {
									track.write(_in_buf, 0, iBytesRead);
								}
							}
							
							// With _bIgnoreWaveLength on, the length never reaches zero;
							// otherwise, 32000 data bytes read in 8000-byte steps close the
							// connection after the fourth read.
							if ( lLength <= 0 ) {
								WebCamUtils.close(playbackResponseSocket);
								playbackResponseSocket = null;
								CloseUtils.close(overrideSocket);
								overrideSocket = null;
								// force reconnect in next iteration
								is = null;
							}
							
						}
					
					}
					
					// In half duplex, any open playback connection is closed before recording, so
					// the two directions alternate instead of overlapping.
					if ( _bIsRecordOn && _recordPart != null ) {
						
						if ( is != null && _bFullDuplex == false ) {
							WebCamUtils.close(playbackResponseSocket);
							playbackResponseSocket = null;
							CloseUtils.close(overrideSocket);
							overrideSocket = null;
							// force reconnect in next iteration
							is = null;
						}
						
						if ( _recordPart.recordSocketPlay() == false ) {
							break;
						}
						
						// A successful record step also counts as a start, so a later error leads
						// to a retry instead of failure callbacks.
						if ( bPlaybackStartedFailed ) {
							bPlaybackStartedFailed = false;
						}
						
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			} finally {
				// Every exit from the inner loop, by break or exception, closes the playback
				// connection and releases the track, so the next outer pass rebuilds both from a
				// new header.
				WebCamUtils.close(playbackResponseSocket);
				playbackResponseSocket = null;
				CloseUtils.close(overrideSocket);
				overrideSocket = null;
				// force reconnect in next iteration
				is = null;
				
				if ( track != null ) {
					try {
						track.stop();
						track.release();
					} catch (Exception ex) {
					}
					track = null;
				}
				
				if ( _recordPart != null ) {
					try {
						// The record socket is closed with the ignore-thread-cancelled flag set,
						// and the flag is reset in finally even if closing throws.
						WebCamUtils.setIgnoreThreadCancelled(true);

						_recordPart.recordSocketStop();
					} finally {
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}
			}
			
			// otherwise retry with a fresh connection
			if ( bPlaybackStartedFailed || (_bIsPlaybackOn == false && _bIsRecordOn == false) || currThread.isInterrupted() ) {
				// Runs only when nothing ever started, both flags are off, or the thread was
				// interrupted. The delegate is disposed and cleared only on this final exit, then
				// either both failure callbacks or both stopped callbacks fire.
				if ( _recordPart != null ) {
					_recordPart.recordAudioDispose();
					_recordPart = null;
				}
				
				if ( bPlaybackStartedFailed ) {
					notifyPlaybackFailed();
					notifyRecordFailed();
				} else {
					notifyPlaybackStopped();
					notifyRecordStopped();
				}
				return;
			}
		}
	}



}
