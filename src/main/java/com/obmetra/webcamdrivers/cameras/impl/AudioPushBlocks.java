/*
 * Plays audio blocks that other threads push in through addPlaybackBlock, converting G.711 u-law
 * or A-law to 16-bit PCM first. run() creates the AudioTrack, keeps it across restarts and
 * releases it at the end. It also polls the record flags and hands microphone work to an optional
 * RecordOnlyDelegate. Encoding, buffers and track are guarded by locking the runtime class object,
 * which every instance of that class shares.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.G711;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

public class AudioPushBlocks extends AudioStub
implements AudioStub.RecordOnlyDelegate {
	final static String TAG = AudioPushBlocks.class.getPackage().getName();

	public enum ENCODING {
		PCM_16BIT,
		G711,
		G711a
	};

	public interface SetupCallback {
		boolean setupAudioPushBlocks();
	}

	ENCODING _encoding;
	AudioTrack track = null;
	byte []_playback_in_buf;
	int _iPlaybackInBufSize;
	short []_playback_out_buf;
	SetupCallback _setupCallback;

	public AudioPushBlocks() {
		// 5 - 4 gives 1, the lowest Java thread priority.
		_iThreadPriority = Thread.NORM_PRIORITY - 4;
	}

	public AudioPushBlocks(ENCODING encoding, int iPlaybackInBufSize) {
		this();
		initialize(encoding, iPlaybackInBufSize);
	}

	public void setSetupCallback(SetupCallback setupCallback) {
		_setupCallback = setupCallback;
	}

	public ENCODING getEncoding() {
		return _encoding;
	}

	public boolean isInitialized() {
		return _encoding != null;
	}

	public void initialize(ENCODING encoding, int iPlaybackInBufSize) {
		synchronized(getClass()) {
			_encoding = encoding;
			_iPlaybackInBufSize = iPlaybackInBufSize;
			// PCM blocks are written as raw bytes and need only the input buffer; G.711 also needs
			// a short buffer for the decoded samples.
			switch(_encoding) {
			case PCM_16BIT:
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
				break;
			case G711:
			case G711a:
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackInBufSize);
				break;
			}
		}
	}

	public byte[] getPlaybackInBuf() {
		return _encoding == null ? null : _playback_in_buf;
	}

	/**
	 * Blocks are dropped before initialize(), while recording in half duplex, before run() has
	 * created the track, and without audio focus.
	 */
	public void addPlaybackBlock(byte[] buf, int iOffset, int iLength) {
		if (_encoding == null) {
			return;
		}

		synchronized (getClass()) {
			if ((_bIsRecordOn) && !_bFullDuplex) {
				return;
			}

			if (track != null) {
				switch(_encoding) {
				case PCM_16BIT:
					if (_bAudioFocusGained) {
						track.write(buf, iOffset, iLength);
					}
					break;
				case G711:
					if (_bAudioFocusGained) {
						// One G.711 byte gives one 16-bit sample, so iLength is also the sample
						// count written.
						G711.ulaw2linear(buf, _playback_out_buf, iLength);
						track.write(_playback_out_buf, 0, iLength);
					}
					break;
				case G711a:
					if (_bAudioFocusGained) {
						G711.alaw2linear(buf, _playback_out_buf, iLength);
						track.write(_playback_out_buf, 0, iLength);
					}
					break;
				}
			}
		}
	}

	@Override
	public void run() {
		boolean bInitialPlayFailed = true;
		Thread currThread = Thread.currentThread();
		while (true) {
			try {
				recordAudioInitialize(this);
				synchronized (getClass()) {
					if (_encoding == null) {
						if (_setupCallback == null) {
							// The continue skips the exit check after the finally block, so this
							// waits until initialize() is called, running the record cleanup every
							// second.
							Thread.sleep(1000);
							// wait for initialize() and try again
							continue;
						}
						else if (!_setupCallback.setupAudioPushBlocks()) { // let the callback initialize the encoding
							// A callback that declines ends run() with the stopped notifications,
							// not the failed ones.
							bInitialPlayFailed = false;
							break;
						}
					}

					// initialize audio track
					if (track == null) {
						switch (_encoding) {
						case PCM_16BIT:
							{
								int iSampleRate = 8000;
								int minSize = AudioTrack.getMinBufferSize(
										iSampleRate, 
										AudioFormat.CHANNEL_CONFIGURATION_MONO, 
										AudioFormat.ENCODING_PCM_16BIT);
								// The track buffer is the largest of the block size, the device
								// minimum and 8000. For example, a 640-byte block and a 1024-byte
								// minimum give 8000.
								minSize = Math.max(_iPlaybackInBufSize, minSize);

								// create the AudioTrack
								track = new AudioTrack(AudioManager.STREAM_MUSIC, 
										iSampleRate, 
										AudioFormat.CHANNEL_CONFIGURATION_MONO, 
										AudioFormat.ENCODING_PCM_16BIT, 
										minSize > iSampleRate ? minSize : iSampleRate, 
												AudioTrack.MODE_STREAM);
								// start
								track.play();
							}
							break;
						case G711:
						case G711a:
							{
								int iSampleRate = 8000;
								int minSize = AudioTrack.getMinBufferSize(iSampleRate, 
										AudioFormat.CHANNEL_CONFIGURATION_MONO, 
										AudioFormat.ENCODING_PCM_16BIT);
								minSize = Math.max(_iPlaybackInBufSize, minSize);

								// create the AudioTrack
								track = new AudioTrack(AudioManager.STREAM_MUSIC, 
										iSampleRate,
										AudioFormat.CHANNEL_CONFIGURATION_MONO, 
										AudioFormat.ENCODING_PCM_16BIT, 
										minSize > iSampleRate ? minSize : iSampleRate, 
												AudioTrack.MODE_STREAM);
								// start
								track.play();
							}
							break;
						}
						bInitialPlayFailed = false;
					}
				}

					// Playback happens on the callers' threads. This loop only polls once a second
					// and drives recording, sleeping one second before each record send in full
					// duplex.
					while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) {
						if (!_bIsRecordOn || _bFullDuplex) {
							if (!_bFullDuplex) {
								recordSocketStop();
							}
							
							Thread.sleep(1000);
						}
						if (_bIsRecordOn) {
							if (recordSocketPlay()) {
								if (bInitialPlayFailed) {
									bInitialPlayFailed = false;
								}
							}
							else {
								// A delegate returning false ends this loop; the finally block
								// then stops its socket.
								break;
							}
						}
					}
			}
			catch (InterruptedException intex) {
				// stop recording below, then decide whether to restart
			}
			catch (Exception ex) {
				// stop recording below, then decide whether to restart
			}
			finally {
				try {
					WebCamUtils.setIgnoreThreadCancelled(true);// disable thread cancel
					recordSocketStop();
					recordAudioDispose();
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);// re-enable thread cancel
				}
			}

			if (bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currThread.isInterrupted()) {
				break;
			}
		}
		
		// Released under the same lock that addPlaybackBlock holds, which sees the null track and
		// stops writing.
		synchronized (getClass()) {
			if (track != null) {
				track.release();
				track = null;
			}
		}

		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	AudioStub.RecordOnlyDelegate _recordOnlyDelegate;
	public AudioStub.RecordOnlyDelegate getRecordOnlyDelegate() {
		return _recordOnlyDelegate;
	}
	public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate delegate) {
		_recordOnlyDelegate = delegate;
	}

	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
		// With no delegate, each record call does nothing and recordSocketPlay reports success.
		if (_recordOnlyDelegate != null) {
			_recordOnlyDelegate.recordAudioInitialize(audioStub);
		}
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		if (_recordOnlyDelegate != null) {
			return _recordOnlyDelegate.recordSocketPlay();
		}
		return true;
	}

	@Override
	public void recordSocketStop() {
		if (_recordOnlyDelegate != null) {
			_recordOnlyDelegate.recordSocketStop();
		}
	}

	@Override
	public void recordAudioDispose() {
		if (_recordOnlyDelegate != null) {
			_recordOnlyDelegate.recordAudioDispose();
		}
	}
}
