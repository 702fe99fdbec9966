/*
 * Base class for an audio worker that runs on one daemon thread shared by playback and recording.
 * startPlayback and startRecord store a listener, raise a volatile flag and call startAudio, which
 * starts the thread only once. Subclasses supply run and finish through the notify methods, which
 * clear the flag, call stopAudio and call the listener back. The static read helpers fill an
 * AudioRecord buffer in a loop until it is full, a read fails, the thread is cancelled, or both
 * flags drop.
 */
package com.obmetra.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.util.Log;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.Arrays;

public abstract class AudioStub implements Runnable
{


	/**
	 * Must be set before startAudio for focus handling; while it is null, no focus is requested
	 * and _bAudioFocusGained keeps its previous value.
	 */
	public static void setAppContext(Context appContext)
	{
		g_appContext = appContext;
	}

	public static interface RecordOnlyDelegate
	{
		void recordSocketStop();
		boolean recordSocketPlay() throws Exception;
		void recordAudioInitialize(AudioStub audio);
		void recordAudioDispose();
	}

	/**
	 * Shared by every instance.
	 */
	static Context g_appContext;
	private static final String TAG = AudioStub.class.getSimpleName();

	/**
	 * Created by startAudio and released in stopAudio; while it is non-null, focus may still need
	 * to be abandoned.
	 */
	FragmentationUtils.MyOnAudioFocusChangeListener _focusListener;

	public void setFullDuplex()
	{
		_bFullDuplex = true;
	}

	/**
	 * Set only through setFullDuplex and never cleared in this class.
	 */
	protected boolean _bFullDuplex;

	/**
	 * Does nothing while a thread exists, so startPlayback followed by startRecord shares the one
	 * running thread.
	 */
	void startAudio()
	{
		if (_threadAudio == null)
		{
			if (g_appContext != null)
			{
				_focusListener = new FragmentationUtils.MyOnAudioFocusChangeListener()
				{
					@Override
					public void onAudioFocusChange(int focusChange)
					{
						// Only GAIN and LOSS_TRANSIENT change the flag; other codes, such as a
						// permanent loss, are only logged.
						if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
						{
							_bAudioFocusGained = true;
						}
						else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
						{
							_bAudioFocusGained = false;
						}
						Log.d(TAG, "onAudioFocusChange: " + focusChange);
					}
				};

				if (StringUtils.startsWith(Build.MODEL, "AFT"))
				{
					int r = FragmentationUtils.requestAudioFocus(g_appContext, _focusListener);
					if (r == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
					{
						Log.w(AudioStub.class.getSimpleName(), "failed to gain audio focus");
					}
					else
					{
						_bAudioFocusGained = true;
					}
				}
				else
				{
					// focus is only requested on AFT devices; elsewhere assume it is held
					_bAudioFocusGained = true;
				}
			}
			// As a daemon, this thread does not keep the process alive.
			_threadAudio = new Thread(this);
			_threadAudio.setDaemon(true);
			// A negative priority skips the call. The default of 10 equals Thread.MAX_PRIORITY,
			// and values outside 1..10 throw, which is caught and logged here.
			if (_iThreadPriority >= 0)
			{
				try
				{
					_threadAudio.setPriority(_iThreadPriority);
				}
				catch (Exception e)
				{
					Log.w(TAG, "could not increase thread priority", e);
				}
			}
			_threadAudio.start();
		}
	}

	/**
	 * The thread is interrupted and dropped only when both flags are clear, but focus is abandoned
	 * on every call once a listener exists.
	 */
	void stopAudio()
	{
		if (_threadAudio != null)
		{
			if (!_bIsPlaybackOn && !_bIsRecordOn)
			{
				_threadAudio.interrupt();
				_threadAudio = null;
			}
		}

		if ((g_appContext != null) && (_focusListener != null))
		{
			FragmentationUtils.abandonAudioFocus(g_appContext, _focusListener);
			_focusListener = null;
		}
	}

	Thread _threadAudio;
	public  boolean isPlaybackOn() { return _threadAudio != null && _bIsPlaybackOn; }
	AudioPlaybackListener _playbackListener;
	protected int _iThreadPriority = 10;
	protected volatile boolean _bIsPlaybackOn;
	public void startPlayback(AudioPlaybackListener l)
	{
		_playbackListener = l;
		// The flag is raised before the thread starts, so the read loops see it as on from their
		// first pass.
		_bIsPlaybackOn = true;
		startAudio();
	}
	/**
	 * The flag is cleared before taking the lock, so running read loops can exit. The lock
	 * serialises stopAudio with other callers that synchronize on this object.
	 */
	public void stopPlayback()
	{
		_bIsPlaybackOn = false;
		synchronized(this)
		{
			stopAudio();
		}
	}
	/**
	 * The flag is snapshotted first, so the listener fires at most once per start. For example, if
	 * stopPlayback ran first, bPrevState is false and no callback is made. Exceptions thrown by
	 * the listener are discarded.
	 */
	protected void notifyPlaybackFailed()
	{
		boolean bPrevState = _bIsPlaybackOn;
		_bIsPlaybackOn = false;

		stopAudio();

		if ((_playbackListener != null) && bPrevState)
		{
			try
			{
				_playbackListener.playbackFailed();
			}
			catch (Exception e)
			{

			}
		}
	}
	protected void notifyPlaybackStopped()
	{
		boolean bPrevState = _bIsPlaybackOn;
		_bIsPlaybackOn = false;

		stopAudio();

		if ((_playbackListener != null) && bPrevState)
		{
			try
			{
				_playbackListener.playbackStopped();
			}
			catch (Exception e)
			{

			}
		}
	}

	public  boolean isRecordOn() { return _threadAudio != null && _bIsRecordOn; }

	AudioRecordListener _recordListener;
	protected volatile boolean _bIsRecordOn;
	/**
	 * Written from the focus callback on another thread, hence volatile.
	 */
	protected volatile boolean _bAudioFocusGained;

	public void startRecord(AudioRecordListener l)
	{
		_recordListener = l;
		_bIsRecordOn = true;
		startAudio();
	}
	public void stopRecord()
	{
		_bIsRecordOn = false;
		synchronized(this)
		{
			stopAudio();
		}
	}
	protected void notifyRecordFailed()
	{
		boolean bPrevState = _bIsRecordOn;
		_bIsRecordOn = false;

		stopAudio();

		if ((_recordListener != null) && bPrevState)
		{
			try
			{
				_recordListener.recordFailed();
			}
			catch (Exception e)
			{

			}
		}
	}
	protected void notifyRecordStopped()
	{
		boolean bPrevState = _bIsRecordOn;
		_bIsRecordOn = false;

		stopAudio();

		if ((_recordListener != null) && bPrevState)
		{
			try
			{
				_recordListener.recordStopped();
			}
			catch (Exception e)
			{

			}
		}
	}

	/**
	 * The value -1 means not yet probed, 0 means plain offset reads and 1 means the split-read
	 * path. It is decided once per process by the first audioRecordReadShort call.
	 */
	static int g_iRecordShortMethod = -1;

	/**
	 * iAudioSize counts shorts. Returns the number of shorts read, which can be fewer than
	 * requested after an error, a cancellation or a stop.
	 */
	static int audioRecordReadShortAndroid50(AudioRecord audioRecord, AudioStub audio, short[] audioData, int iAudioSize)
	{
		// even positions are read directly at half the offset, odd positions go through a temp buffer
		short[] sTemp = null;
		int iTotalRead = 0;
		int iRead;
		do
		{
			// Read audio
			iRead = iAudioSize - iTotalRead;
			boolean bReadToTemp = false;
			if ((iTotalRead & 1) == 0)
			{
				iRead = audioRecord.read(audioData, iTotalRead / 2, iRead);
			}
			else
			{
				bReadToTemp = true;
				if (sTemp == null)
				{
					sTemp = new short[1024];
				}
				// Caps each odd-position read at the 1024-entry temp buffer.
				if (iRead > sTemp.length)
				{
					iRead = sTemp.length;
				}
				iRead = audioRecord.read(sTemp, 0, iRead);
			}
			// A zero read is retried unless the thread is cancelled, while a negative error code
			// ends the loop with the total read so far.
			if (iRead == 0)
			{
				if (WebCamUtils.isThreadCancelled())
				{
					break;
				}
			}
			else if (iRead < 0)
			{
				break;
			}
			if (bReadToTemp)
			{
				System.arraycopy(sTemp, 0, audioData, iTotalRead, iRead);
			}
			iTotalRead += iRead;
		} while ((iTotalRead < iAudioSize) && (audio._bIsPlaybackOn || audio._bIsRecordOn));

		return iTotalRead;
	}

	public static int audioRecordReadShort(AudioRecord audioRecord, AudioStub audio, short[] audioData, int iAudioSize)
	{
		int iTotalRead = 0;

		if (g_iRecordShortMethod < 0)
		{
			g_iRecordShortMethod = 0;
			// The probe runs only on SDK level 21. It needs audioData to hold at least 16 shorts.
			if (FragmentationUtils.getSdkInt() == 21)
			{
				// probe whether a read at an offset lands where expected
				g_iRecordShortMethod = 1;
				Arrays.fill(audioData, 0, 16, (short)0x3039);
				// Reads one sample at offset 1. If one sample arrived and index 1 changed, offsets
				// are honoured and method 0 is used; if the read returns anything other than 1,
				// method 1 is kept.
				int iRead = audioRecord.read(audioData, 1, 1);
				if (iRead == 1)
				{
					if (audioData[1] != 0x3039)
					{
						g_iRecordShortMethod = 0;
					}
				}
			}
		}

		if (g_iRecordShortMethod == 1)
		{
			iTotalRead = audioRecordReadShortAndroid50(audioRecord, audio, audioData, iAudioSize);
		}
		else
		{
			int iRead;
			do
			{
				// Read audio
				iRead = iAudioSize - iTotalRead;
				iRead = audioRecord.read(audioData, iTotalRead, iRead);
				if (iRead == 0)
				{
					if (WebCamUtils.isThreadCancelled())
					{
						break;
					}
				}
				else if (iRead < 0)
				{
					break;
				}
				iTotalRead += iRead;
			} while ((iTotalRead < iAudioSize) && (audio._bIsPlaybackOn || audio._bIsRecordOn));
		}
		return iTotalRead;
	}

	/**
	 * Same loop as the plain short read, with iAudioSize and the return value counted in bytes.
	 */
	public static int audioRecordReadByte(AudioRecord audioRecord, AudioStub audio, byte[] audioData, int iAudioSize)
	{
		int iTotalRead = 0;
		int iRead;
		do
		{
			// Read audio
			iRead = iAudioSize - iTotalRead;
			iRead = audioRecord.read(audioData, iTotalRead, iRead);
			if (iRead == 0)
			{
				if (WebCamUtils.isThreadCancelled())
				{
					break;
				}
			}
			else if (iRead < 0)
			{
				break;
			}
			iTotalRead += iRead;
		} while ((iTotalRead < iAudioSize) && (audio._bIsPlaybackOn || audio._bIsRecordOn));

		return iTotalRead;
	}
}
