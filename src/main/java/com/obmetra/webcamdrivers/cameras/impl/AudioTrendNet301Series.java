/*
 * Streams audio from a camera to the device speaker. run opens a socket, then repeatedly sends a
 * GET request plus authorization bytes, reads one boundary-delimited block and plays it as 8 kHz
 * mono 16-bit PCM. After a dropped connection it reconnects while playback or recording stays
 * enabled, then reports the outcome through the inherited notify callbacks.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

public class AudioTrendNet301Series extends AudioStub {
	static final String TAG = AudioTrendNet301Series.class.getPackage().getName();
	static public int SOURCE_SAMPLE_RATE = 8000;

	byte[] _bytesGet;
	byte[] _bytesAuth;
	
	String _strUrl;
	String _strUsername;
	String _strPassword;
	
	byte _in_buf[];
	
	short _out_buf[];
	
	/**
	 * bytesAuth is written unchanged right after the request line on every request.
	 */
	public AudioTrendNet301Series(String strUrl, String strUsername, String strPassword, byte[] bytesAuth) {
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_bytesGet = ("GET /goform/audio2 HTTP/1.0\r\n").getBytes();
		_bytesAuth = bytesAuth;
	}
	
	@Override
	public void run() {
		// Becomes false once the first socket is created; it decides whether the outer loop
		// retries and which notifications fire.
		boolean bInitialFailed = true;
		Socket conn = null;
		AudioTrack track = null;
		Thread currentThread = Thread.currentThread();
		do {
			try {
				conn = WebCamUtils.createSocketManual(_strUrl, _strUsername, _strPassword,
						(List)null, WebCamUtils.READ_TIMEOUT, (String)null);
				InputStream is = conn.getInputStream();
				OutputStream os = conn.getOutputStream();

				bInitialFailed = false;
				
				int minSize = AudioTrack.getMinBufferSize( SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
						AudioFormat.ENCODING_PCM_16BIT );
				// The buffer is at least 8000 bytes: a 4096-byte minimum still gives 8000.
				track = new AudioTrack( AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE,
							AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000,
							AudioTrack.MODE_STREAM);
				track.play();

				while ( !currentThread.isInterrupted() ) {
					os.write(_bytesGet);
					os.write(_bytesAuth);
					
					Ptr<Integer> resultLength = ThreadLocalVariables.getPtrInteger();
					_in_buf = AudioUtils.getNextBoundaryBlock(is, resultLength);
					
					// Blocks are read even when muted. The first 16 bytes of each block are
					// skipped, so a 528-byte block plays 512 bytes.
					if (_bIsPlaybackOn)
						if (_bAudioFocusGained)
							track.write(_in_buf, 16, resultLength.get() - 16);
				}
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				// Freed on every pass so each reconnect starts with a new socket and track.
				if (conn != null)
					CloseUtils.close(conn);
				conn = null;
				if (track != null) {
					try {
						track.stop();
						track.release();
					} catch (Exception ignore) {}
					track = null;
				}
			}
		} while (!bInitialFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currentThread.isInterrupted());
		if (bInitialFailed){
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
