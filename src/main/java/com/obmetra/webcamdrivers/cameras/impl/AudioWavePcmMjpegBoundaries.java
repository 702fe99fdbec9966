/*
 * Plays WAV audio that arrives as a series of boundary-delimited blocks on one HTTP response.
 * After connecting, the first block must be a RIFF header; its sample rate and bit depth set up an
 * AudioTrack, and each later block is written whole to the track. When a connection ends or fails,
 * the loop reconnects and expects a new header while keeping the same track. It stops once
 * playback never started, both flags are off, or the thread is interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioWavePcmMjpegBoundaries extends AudioStub {
	static final String TAG = AudioWavePcmMjpegBoundaries.class.getPackage().getName();
	
	String _strUrl;
	String _strUsername;
	String _strPassword;
	
	
	public AudioWavePcmMjpegBoundaries(String strUrl, String strUsername, String strPassword) {
		
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
		
	}


	@Override
	public void run() {
		
		WebCamUtils.CreateSocketResponse playbackResponseSocket = null;
		
		boolean bPlaybackStartedFailed = true;
		
		AudioTrack track = null;
		
		Thread currThread = Thread.currentThread();
		
		Ptr<Integer> pLength = new Ptr<Integer>();

		try {
			while ( true ) {
				
				try {
					playbackResponseSocket = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, /*strBoundary*/null, /*bRange*/false);

					InputStream is = playbackResponseSocket.getInputStream();
					
					// read wav header
					byte[] buf = AudioUtils.getNextBoundaryBlock(is, pLength);
					// A null block with a reported length of at most 44 (the size of a plain WAV
					// header) ends this connection attempt.
					if ( buf == null && pLength.get() <= 44 ) {
						break;
					}
					
					if ( buf[0] != 'R' || buf[1] != 'I' || buf[2] != 'F' || buf[3] != 'F' ) {
						break;
					}
					
					// Offsets count from the start of the RIFF header: the sample rate is at 24
					// (low two bytes only) and bits per sample is at 34. Bytes 64 and 31 give 8000
					// Hz, and only a value of 16 selects 16-bit output; any other value plays as
					// 8-bit.
					int iSampleRate = buf[24] & 0xff | (buf[25] & 0xff) << 8;
					int iBitsPerSample = buf[34];
					
					// The track is created once for the whole run, and reconnects reuse it
					// whatever format a later header names.
					if ( track == null ) {
						int audioBitsPerSample = iBitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
						int rawBufSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, audioBitsPerSample);
						int nSize = rawBufSize > 8000 ? rawBufSize : 8000; // make sure never less than 8000 bytes
						track = new AudioTrack(AudioManager.STREAM_MUSIC,
										iSampleRate, 
										AudioFormat.CHANNEL_CONFIGURATION_MONO,
										audioBitsPerSample, 
										nSize, 
										AudioTrack.MODE_STREAM);
						track.play();

						// only set when successfully reached playing state
						bPlaybackStartedFailed = false;
					}

					// read pcm blocks
					while ( _bIsPlaybackOn || _bIsRecordOn ) {
						
						if ( currThread.isInterrupted() ) {
							break;
						}

						// Each block's payload length comes back through pLength and is written
						// whole; while playback is off or focus is lost, blocks are read and
						// dropped.
						buf = AudioUtils.getNextBoundaryBlock(is, pLength);
						if ( buf == null && pLength.get() <= 0 ) {
							break;
						}
						
						if ( _bIsPlaybackOn && _bAudioFocusGained ) {
							track.write(buf, 0, pLength.get());
						}
					}
					
				} catch (Exception ex) {
					Log.e(TAG, "exception", ex);
				} finally {
					// Only the connection is closed per attempt; the track is released in the
					// outer finally.
					WebCamUtils.close(playbackResponseSocket);
					playbackResponseSocket = null;
				}
				
				// otherwise reconnect and keep playing
				if ( bPlaybackStartedFailed || (_bIsPlaybackOn == false && _bIsRecordOn == false) || currThread.isInterrupted() ) {
					break;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "exception", ex);
		} finally {
			if ( track != null ) {
				try {
					track.stop();
					track.release();
				} catch (Exception ex) {
				}
			}
		}
		
		
		
		// Callbacks fire after the track is released: the failure ones if no track ever started,
		// the stopped ones otherwise.
		if ( bPlaybackStartedFailed ) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
		
	}


}
