/*
 * Reads a Linksys stream in which audio blocks and image frames are interleaved, plays its
 * 1000-byte μ-law audio blocks through an AudioTrack, and can hand the latest image frame to
 * callers of getBitmap. run() connects, loops over readNextAudioBlock, and reconnects after a drop
 * once a session has started. readNextAudioBlock scans for an "MJPG" record header and either
 * returns an audio payload or stores an image payload in _bufImage. getBitmap runs on another
 * thread and meets the reader on this object's monitor: the reader calls notifyAll after each
 * stored frame and on every return, and getBitmap waits up to three seconds before taking the
 * pending frame.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.G711;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class AudioLinksysWvcMjpeg extends AudioStub
{
	final static String TAG = AudioLinksysWvcMjpeg.class.getPackage().getName();
	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
	ArrayList<Header> _headers;
	short[] _playback_out_buf;
	byte[] _playback_in_buf;
	byte[] _record_out_buf;
	short[] _record_in_buf;
	
	/**
	 * These fields are shared between the reader thread and getBitmap. _lastBitmapBuf is non-null
	 * only while a stored frame waits to be decoded, and then it points at _bufImage itself.
	 */
	volatile boolean _bInGetBitmap;
	byte[] _lastBitmapBuf;
	byte[] _bufImage;
	boolean _bDecodeBitmap;

	public static int SOURCE_SAMPLE_RATE = 8000;

	public AudioLinksysWvcMjpeg(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword, boolean bDecodeBitmap)
	{
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_bDecodeBitmap = bDecodeBitmap;
	}
	
	@Override
	public void run() 
	{
		WebCamUtils.CreateSocketResponse socketResponse1 = null;
		InputStream is1 = null;
		AudioTrack audioTrack=null;
		AudioRecord audioRecord=null;
		Socket socket2 = null;
		OutputStream os2 = null;
		
		Thread currThread = Thread.currentThread();
		
		boolean bInitialPlayFailed = true;
		do
		{
			try
			{
				// Request headers are built once and reused on every reconnect.
				if (_headers == null)
				{
					_headers = new ArrayList<Header>();
					_headers.add(new Header("User-Agent", "Viewer"));
					_headers.add(new Header("Connection", "Keep-Alive"));
				}
				socketResponse1 = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, _headers, WebCamUtils.READ_TIMEOUT, null, false);
				is1 = socketResponse1.getInputStream();
				
				int iMinBufferSizePlayback = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// The track buffer is at least 8000 bytes, which is half a second of 16-bit mono
				// at 8000 Hz.
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        iMinBufferSizePlayback>8000?iMinBufferSizePlayback:8000,
                        AudioTrack.MODE_STREAM);
				audioTrack.play();
				
				// 1920 is the largest payload readNextAudioBlock returns as audio, because larger
				// ones are image frames, so the input buffer always fits a block.
				int iMaxBufferSize = 1920;
	    		iMinBufferSizePlayback = Math.max(iMinBufferSizePlayback, iMaxBufferSize);
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iMinBufferSizePlayback*4);
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iMinBufferSizePlayback);
				
				while (_bIsPlaybackOn || _bIsRecordOn)
				{
					if (currThread.isInterrupted())
					{
						break;
					}
					
					int iNumBytes = readNextAudioBlock(is1, _playback_in_buf);
					// -1 means end of stream, interruption or a failed image read; the connection
					// is closed and may then be reopened.
					if (iNumBytes < 0)
					{
						break;
					}

					// While recording without full duplex, blocks are still read to keep the
					// stream moving, but they are not played.
					if (_bIsRecordOn && !_bFullDuplex)
					{
						continue;
					}
					
					// Only 1000-byte blocks are decoded and played, and the first one marks the
					// session as started; blocks of 250, 500, 800 or 1920 bytes, or any other
					// size, are dropped.
					switch (iNumBytes)
					{
					case 250:
					case 800:
					case 1920:
					case 500:
						break;
					case 1000:
						if (bInitialPlayFailed)
						{
							bInitialPlayFailed = false;
						}

						if (_bAudioFocusGained)
						{
							G711.ulaw2linear(_playback_in_buf, _playback_out_buf, iNumBytes);
							audioTrack.write(_playback_out_buf, 0, iNumBytes);
						}
						break;
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception", e);
			}
			finally
			{
				CloseUtils.close(is1);
				is1 = null;
				WebCamUtils.close(socketResponse1);
				socketResponse1 = null;
				
				if (audioTrack != null)
				{
					try
					{
						audioTrack.stop();
						audioTrack.release();
					}
					catch (Exception e)
					{
					}
					audioTrack = null;
				}
				if (audioRecord != null)
				{
					try
					{
						audioRecord.stop();
						audioRecord.release();
					}
					catch (Exception e)
					{
					}
					audioRecord = null;
				}
				
				CloseUtils.close(os2);
				os2 = null;
				CloseUtils.close(socket2);
				socket2 = null;
			}
		}
		while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());
		
		if (bInitialPlayFailed)
		{
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else
		{
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	/**
	 * Returns the byte count of the next audio payload copied into bufBlock, or -1 if the stream
	 * ends, the thread is interrupted or an image read fails. Image payloads found on the way are
	 * skipped or stored, and the scan continues. Each record is "MJPG", a 4-byte little-endian
	 * size, 40 skipped bytes, then the payload of that size.
	 */
	int readNextAudioBlock(InputStream is, byte[] bufBlock) throws Exception
	{
		int iRet = -1;
		Thread currThread = Thread.currentThread();
		try
		{
			outer:
			while (true)
			{
				if (currThread.isInterrupted())
				{
					break;
				}
				
				byte c = (byte) is.read();
				
				// a byte that breaks the "MJPG" marker is checked again as a possible start of it
				while (true)
				{
					if (c == 'M')
					{
						c = (byte) is.read();
						if (c == 'J')
						{
							c = (byte) is.read();
							if (c == 'P')
							{
								c = (byte) is.read();
								if (c == 'G')
								{
									int i1 = is.read();
									int i2 = is.read();
									int i3 = is.read();
									int i4 = is.read();
										
									// The size is little-endian: bytes E8 03 00 00 give 0x3E8,
									// which is 1000, a playable audio block.
									int size = i1 & 0xFF | ((i2 & 0xFF) << 8) | ((i3 & 0xFF) << 16) | ((i4 & 0xFF) << 24);
									
									// then 40 unknown bytes
									int skipped = ResourceUtils.skipBytes(is, 40);
									if (skipped < 0)
									{
										break outer;
									}
									
									if (size > 1920)
									{
										// A frame is dropped when decoding is off, a getBitmap
										// call is running, or an earlier frame is still pending.
										// So at most one frame waits, and _bufImage is never
										// overwritten while it is pending.
										if (!_bDecodeBitmap
												|| _bInGetBitmap
												|| _lastBitmapBuf != null)
										{
											skipped = ResourceUtils.skipBytes(is, size);
											if (skipped < 0)
											{
												break outer;
											}
											continue outer;
										}
										
										synchronized (AudioLinksysWvcMjpeg.this)
										{
											if (_bufImage == null || _bufImage.length < size)
											{
												// The buffer grows with 50% headroom, so a
												// 20000-byte frame allocates 30000 bytes, and it is
												// reused for later frames.
												_bufImage = new byte[size+size/2];
											}
											
											int iRead2 = ResourceUtils.readIntoBuffer(is, _bufImage, 0, size);
											if (iRead2 <= 0)
											{
												_lastBitmapBuf = null;
											}
											else
											{
												_lastBitmapBuf = _bufImage;
											}
											
											// Wakes a waiting getBitmap whether or not the read
											// succeeded.
											AudioLinksysWvcMjpeg.this.notifyAll();
											
											if (_lastBitmapBuf == null)
											{
												break outer;
											}
										}
										continue outer;
									}
									else
									{
										// The returned count is whatever readIntoBuffer reports
										// for this payload.
										iRet = ResourceUtils.readIntoBuffer(is, bufBlock, 0, size);
										break outer;
									}
								}
							}
						}
					}
					else
					{
						// Bytes outside a marker are discarded one at a time; read returns -1 at
						// end of stream, which ends the scan.
						int iByte = is.read();
						if (iByte < 0)
						{
							break outer;
						}
						c = (byte) iByte;
						if (currThread.isInterrupted())
						{
							break outer;
						}
					}
				}
			}
		}
		finally
		{
			// Every exit notifies waiters, so a blocked getBitmap is released as soon as reading
			// stops.
			synchronized (AudioLinksysWvcMjpeg.this)
			{
				AudioLinksysWvcMjpeg.this.notifyAll();
			}
		}
		
		return iRet;
	}

	/**
	 * Returns the frame stored by the reader thread, decoded with iScaleDown, or null when
	 * decoding is off, the wait is interrupted, or no frame is pending after waiting.
	 */
	public Bitmap getBitmap(int iScaleDown)
	{
		if (!_bDecodeBitmap)
		{
			return null;
		}

		_bInGetBitmap = true;
		Bitmap bmp = null;
		
		synchronized (AudioLinksysWvcMjpeg.this)
		{
			try
			{
				// Waits for the reader's next notify or for 3000 ms, whichever comes first; the
				// monitor is released during the wait so the reader can store a frame.
				AudioLinksysWvcMjpeg.this.wait(3000);
			}
			catch (InterruptedException e)
			{
				return null;
			}
			
			if (_lastBitmapBuf != null)
			{
				bmp = WebCamUtils.decodeBitmapFromBuf(_lastBitmapBuf, iScaleDown);
				// Clearing it lets the reader store the next frame into _bufImage.
				_lastBitmapBuf = null;
			}
			else
			{
				bmp = null;
			}
		}
				
		_bInGetBitmap = false;
		
		return bmp;
	}
}
