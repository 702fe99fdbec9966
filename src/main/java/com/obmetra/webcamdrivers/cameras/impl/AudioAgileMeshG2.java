/*
 * Plays a camera's G.711 mu-law audio, read from a raw TCP socket, through an Android AudioTrack
 * on the thread that runs it. run() builds an 8 kHz 16-bit mono track and loops: once playback is
 * on, it connects, sends a 21-byte login block, checks a one-byte reply, skips a 24-byte header,
 * and then reads 1280-byte blocks, decoding and writing them while audio focus is held. Any
 * exception or short read ends the session, and the finally block releases the socket and track.
 * The outer loop then reconnects unless the first login never succeeded, both playback and record
 * flags are off, or the thread is interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.G711;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class AudioAgileMeshG2 extends AudioStub {
	static final String TAG = AudioAgileMeshG2.class.getPackage().getName();

    public static int SOURCE_SAMPLE_RATE = 8000;
    public static int SOURCE_DEC_BITS = 16;
    
    byte _playback_in_buf[];
    short _playback_out_buf[];
    
    String _strIp;
    int _iPort;
    String _strUsername;
    String _strPassword;
    
    public AudioAgileMeshG2(String strIp, int iPort, String strUsername, String strPassword) {
    	_strIp = strIp;
    	_iPort = iPort;
    	_strUsername = strUsername;
    	_strPassword = strPassword;
    }
    
    @Override
    public void run() {
    	// Stays true until a login gets reply 0 and its full header; while true, any session end
    	// stops run() instead of reconnecting.
    	boolean bInitialPlayFailed = true;
    	Socket sockPlayback = null;
    	InputStream stmPlayback = null;
    	AudioTrack tracker = null;
    	Thread thread = Thread.currentThread(); 
    	while(true) {
	    	try {
	    		int min_buf_size = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	    		// The buffer is at least 8000 bytes, i.e. half a second of 8 kHz 16-bit mono, even
	    		// when the platform minimum is smaller.
	    		tracker = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min_buf_size, 8000), AudioTrack.MODE_STREAM);
	    		tracker.play();
	    		
	    		// Each 1280-byte mu-law block decodes to 1280 samples, so this buffer must hold at
	    		// least that many.
	    		_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(Math.max(min_buf_size, 2000));
	    		while(!thread.isInterrupted()) {
	    			// In half-duplex mode, playback pauses while recording is on; the loop repeats
	    			// this check without touching the socket.
	    			if (_bIsRecordOn && !_bFullDuplex)
	    				continue;
	    			if (_bIsPlaybackOn && sockPlayback == null) {
	    				Ptr<Boolean> ssl = new Ptr<Boolean>(); 
	    				int iRealPort = WebCamUtils.getRealPort(_iPort, ssl);
	    				sockPlayback = WebCamUtils.createSocketAndConnect(_strIp, iRealPort, ssl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
	    				
	    				stmPlayback = sockPlayback.getInputStream();
	    				OutputStream ostmSend = sockPlayback.getOutputStream();
	    				
	    				// send login block: username at offset 0, password at offset 10
	    				byte magic_data[] = ResourceUtils.getReadBuf();
	    				// Zeroing all 21 bytes pads credentials shorter than their fields with
	    				// NULs.
	    				Arrays.fill(magic_data, 0, 21, (byte) 0);
	    				
	    				byte b[] = _strUsername.getBytes();
	    				System.arraycopy(b, 0, magic_data, 0, b.length);
						b = _strPassword.getBytes();
	    				System.arraycopy(b, 0, magic_data, 10, b.length);

	    				magic_data[20] = 0;
		    			ostmSend.write(magic_data, 0, 21);
		    			
		    			// read the response
		    			int iResponse = stmPlayback.read();
		    			// Reply byte: -1 means end of stream, 1 is recorded as status 401, 2 as
		    			// -9301, and 0 is accepted; every other value also leaves the inner loop.
		    			if (iResponse < 0) {
		    				break;
		    			} else if (iResponse == 1) {
		    				WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
		    				break;
		    			} else if (iResponse == 2) {
		    				WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
		    				break;
		    			} else if (iResponse == 0){ // just proceed
			    			// Fewer than 24 skipped bytes means the stream ended during the
			    			// header.
			    			int iSkipped = ResourceUtils.skipBytes(stmPlayback, 24);
			    			if (iSkipped < 24) {
			    				break;
			    			}
			    			bInitialPlayFailed = false;
		    			} else {
		    				break;
		    			}
	    			}
	    			if (sockPlayback != null) {
		    			// Exactly 1280 bytes are required per block; a short read ends the session
		    			// so the outer loop can reconnect.
		    			_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(1280);
		    			int len = ResourceUtils.readIntoBuffer(stmPlayback, _playback_in_buf, 0, 1280);
		    			if (len < 1280)
		    				break;
						// Without audio focus the block is still read and dropped, so the stream
						// stays in step.
						if (_bAudioFocusGained) {
			    			G711.ulaw2linear(_playback_in_buf, _playback_out_buf, len);
			    			tracker.write(_playback_out_buf, 0, len);
						}
	    			}
	    		}
	    	} catch(Exception ex) {
	    		Log.e(TAG, "exception", ex);
	    	} finally {
	    		// Nulling the socket here makes the next outer pass log in afresh.
	    		CloseUtils.close(stmPlayback);
	    		stmPlayback = null;
	    		
	    		CloseUtils.close(sockPlayback);
	    		sockPlayback = null;
	    		
	    		if (tracker != null) {
			        try {
			            tracker.stop();
			            tracker.release();
			        } catch (Exception e) {}
			        tracker = null;
	    		}
	    	}
	    	
	    	// Example: after a good first session, a dropped connection with playback still on
	    	// reconnects, but a first login that fails stops after one try.
	    	boolean bExit = bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || thread.isInterrupted();
	    	if (bExit)
	    		break;
    	}
    	
    	// A session that never started reports failure for both directions; otherwise both are
    	// reported stopped.
    	if (bInitialPlayFailed) {
    		notifyPlaybackFailed();
    		notifyRecordFailed();
    	} else {
    		notifyPlaybackStopped();
    		notifyRecordStopped();
    	}
    }
}
