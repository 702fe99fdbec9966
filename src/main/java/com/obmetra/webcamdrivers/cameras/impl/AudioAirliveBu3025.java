/*
 * Plays a camera's G.711 mu-law audio, fetched with credentials from a playback URL, through an
 * Android AudioTrack. run() creates an 8 kHz 16-bit mono track and opens the response once
 * playback is switched on. It then repeatedly pulls boundary-delimited blocks, decodes them and
 * writes all but the first 28 samples while audio focus is held. An empty block or an exception
 * ends the session; cleanup closes the stream and response and releases the track. The outer loop
 * reopens the stream unless none was ever opened, both flags are off, or the thread is
 * interrupted.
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
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioAirliveBu3025 extends AudioStub {
    static final String TAG = AudioAirliveBu3025.class.getPackage().getName();

    public static int SOURCE_SAMPLE_RATE = 8000;
    public static int SOURCE_DEC_BITS = 16;
    
    String _strUrlPlayback;
    String _strUsername;
    String _strPassword;

    byte _playback_in_buf[];
    short _playback_out_buf[];

    public AudioAirliveBu3025(String strUrlPlayback, String strUsername, String strPassword) {
        _strUrlPlayback = strUrlPlayback;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }
    
    @Override
    public void run() {
    	// Cleared as soon as the response opens, before any audio arrives; an open that throws
    	// leaves it true, so run() reports failure.
    	boolean bInitialPlayFailed = true;
    	WebCamUtils.CreateSocketResponse pSend = null;
    	InputStream pRespIn = null;
        AudioTrack tracker = null;
    	Thread thread = Thread.currentThread(); 
    	while(true) {
	    	try {
	    		int min_buf_size = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	
	    		tracker = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min_buf_size, 8000), AudioTrack.MODE_STREAM);
	    		tracker.play();
	    		
	    		_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(Math.max(min_buf_size, 2000));
	    		// This per-thread pointer is reused for every block; getNextBoundaryBlock stores
	    		// the block's byte length in it.
	    		Ptr<Integer> resultLength = ThreadLocalVariables.getPtrInteger();
	    		while(!thread.isInterrupted()) {
	    			// In half-duplex mode, playback waits while recording is on; the check repeats
	    			// without reading.
	    			if (_bIsRecordOn && !_bFullDuplex)
	    				continue;
	    			if (_bIsPlaybackOn && pSend == null) {
	    				pSend = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
	    				pRespIn = pSend.getInputStream();
						bInitialPlayFailed = false;
	    			}
	    			if (pSend != null) {
	    				// A length of zero or less is taken as end of stream and ends the session.
	    				_playback_in_buf = AudioUtils.getNextBoundaryBlock(pRespIn, resultLength);
	    				if (resultLength.get() > 0) {
							if (_bAudioFocusGained) {
				    			// Example: a 300-byte block decodes to 300 samples, and 272 of
				    			// them are written, starting at index 28.
				    			G711.ulaw2linear(_playback_in_buf, _playback_out_buf, resultLength.get());
				    			// first 28 samples of each block are skipped
				    			tracker.write(_playback_out_buf, 28, resultLength.get() - 28);
							}
	    				} else
	    					break;
	    			}
	    		}
	    	} catch(Exception ex) {
	    		Log.e(TAG, "exception", ex);
	    	} finally {
	    		CloseUtils.close(pRespIn);
	    		pRespIn = null;
	    		// Nulling pSend makes the next outer pass open a new response.
	    		WebCamUtils.close(pSend);
	    		pSend = null;

	    		if (tracker != null) {
			        try {
			            tracker.stop();
			            tracker.release();
			        } catch (Exception e) {}
			        tracker = null;
	    		}
	    	}

	    	// Example: if the first open fails, the loop stops at once; a later drop with playback
	    	// still on reopens the stream.
	    	boolean bExit = bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || thread.isInterrupted();
	    	if (bExit)
	    		break;
    	}
    	
    	// A stream that never opened reports failure for both directions; otherwise both are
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
