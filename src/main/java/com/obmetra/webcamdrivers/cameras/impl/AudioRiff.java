/*
 * Plays a camera audio stream framed as chunks, each an 8-byte header whose first four bytes must
 * read "RIFF" followed by 480 bytes of 16-bit mono PCM at 8000 Hz. The run loop opens the socket,
 * starts an AudioTrack and writes each payload while playback is on and focus is held; a short
 * read or bad tag ends the connection. It reconnects one second later while playback or record
 * stays on, then reports failed or stopped.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioRiff extends AudioStub {
	final static String TAG = AudioRiff.class.getPackage().getName();
	
	byte[] _in_buf;
	String _strUrl;
	String _strUsername;
	String _strPassword;
	public AudioRiff(String strUrl, String strUsername,String strPassword) {
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword; 
	}

    public static int SOURCE_SAMPLE_RATE = 8000;
    public static int SOURCE_DEC_BITS = 16;

	@Override
	public void run() {
		WebCamUtils.CreateSocketResponse playbackSocket = null;
		AudioTrack track = null;
		Thread currThread = Thread.currentThread();
		boolean bInitialPlayFailed = true;
		do { // reconnect while playback or record stays on
            try {
                playbackSocket = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
                InputStream is = playbackSocket.getInputStream();
                // Cleared once the first socket opens and never reset, so only a failure before
                // this point produces the failed notifications.
                bInitialPlayFailed = false;
                int minSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, 2, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000, AudioTrack.MODE_STREAM);
                track.play();
			    // Sized from the track's minimum but reused for both the 8-byte header and the
			    // 480-byte payload, so it must hold at least 480 bytes.
			    _in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
                while (!currThread.isInterrupted()) {
                    // each chunk starts with an 8-byte header beginning with "RIFF"
                    int in_len = ResourceUtils.readIntoBuffer(is, _in_buf, 0, 8);
                    if (in_len < 8) { // EOF
                        break;
                    }
                    // Only the tag is checked; the other four header bytes are ignored. A wrong
                    // tag means the stream is out of step, so the connection is dropped and
                    // rebuilt instead of resynchronised.
                    if (_in_buf[0]!='R' || _in_buf[1]!='I' ||_in_buf[2]!='F' || _in_buf[3]!='F') {
                        break;
                    }
                    // The payload overwrites the header in the same buffer; 480 bytes is 240
                    // samples, or 30 ms at 8000 Hz.
                    in_len = ResourceUtils.readIntoBuffer(is, _in_buf, 0, 480); // fixed-size audio payload after the header
                    if (in_len < 480) { // EOF
                        break;
                    }

                    if (_bIsPlaybackOn && _bAudioFocusGained) {
                        track.write(_in_buf, 0, in_len);
                    }
				
                }
            } catch (Exception e) {
                Log.e(TAG,"exception",e);
            } finally {
                WebCamUtils.close(playbackSocket);
				playbackSocket = null;

                if (track!=null) {
                    try {
                        track.stop();
                        track.release();
                    } catch (Exception e) {
                    }
                }
                track = null;
            }
            if (!bInitialPlayFailed && (_bIsPlaybackOn||_bIsRecordOn)) {
                ThreadUtils.sleep(1000L); // wait before reconnecting
            }
		} 
		while (!bInitialPlayFailed && (_bIsPlaybackOn||_bIsRecordOn) && !currThread.isInterrupted());

        if (bInitialPlayFailed) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        } else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
	}

}
