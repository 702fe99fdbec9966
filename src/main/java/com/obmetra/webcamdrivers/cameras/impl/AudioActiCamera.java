/*
 * Plays audio from a camera's multipart HTTP stream and sends microphone audio back over a
 * separate TCP socket, both driven from the single thread in run. Each pass of run's inner loop
 * reads and plays one audio block. When recording is on, the pass then calls the
 * RecordOnlyDelegate set through setRecordOnlyDelegate, such as RecordPart, which sends one
 * microphone packet. In half-duplex mode the two directions take turns, each closing the other's
 * connection before it is used. The playback, recording, duplex and audio-focus flags come from
 * AudioStub and are re-read on every pass.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.G711;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class AudioActiCamera extends AudioStub {
	final static String TAG = AudioActiCamera.class.getPackage().getName();
	
	/**
	 * Codes chosen from the first block's Content-Type; UNKNOWN ends playback.
	 */
	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_PCM = 1;
	static final int MIME_TYPE_G711U = 2;
	static final int MIME_TYPE_G711A = 3;
	
	/**
	 * Sends 8 kHz mono 16-bit microphone audio to the camera's talk port; each recordSocketPlay
	 * call connects and logs in if needed, then sends at most one packet.
	 */
	public static class RecordPart implements RecordOnlyDelegate
	{
		/**
		 * Fixed 24-byte header written before every 4096-byte audio packet.
		 */
		static final byte[] AUDIO_PREFIX = new byte[]{
			(byte)'A',(byte)'C',(byte)'T',(byte)'i',(byte)'0',0,0,0,
			0,0,0,0,(byte)'A',(byte)'C',(byte)'T',(byte)'i',
			(byte)'7',0,0,0,0,(byte)16,0,0
		};
		
        Socket _recordSocket = null;
        OutputStream _recordOutputStream = null;
        
        byte[] _record_out_buf;
        AudioRecord _record = null;
        AudioStub _parent;
        
        /**
         * Looked up once and kept, so reconnects after recordSocketStop skip the port query.
         */
        int _iTalkToCameraPort;
        String _strUrlRoot;
        String _strUsername;
        String _strPassword;
        
        
        static final int AUDIO_PACKET_BYTE_SIZE = 4096;
        public RecordPart(AudioStub parent, String strUrlRoot, String strUsername, String strPassword)
        {
        	_parent = parent;
        	_strUrlRoot = strUrlRoot;
        	_strUsername = strUsername;
        	_strPassword = strPassword;
        }
        
		@Override
        public void recordAudioInitialize(AudioStub audioStub) {
		}
        
        @Override
		public boolean recordSocketPlay() throws Exception {
			int rc;
			boolean bFatalError;
			if (_recordSocket == null)
			{
				// Queries the system CGI with the credentials and parses the number between
				// PORT_CONTROL=' and the next quote; a missing or non-positive port returns false,
				// which ends run's inner loop.
				if (_iTalkToCameraPort <= 0)
				{
					final String strExecVars = String.format("USER=%1$s&PWD=%2$s&PORT", _strUsername, _strPassword);
					String strUrl = _strUrlRoot + "/cgi-bin/system?" + strExecVars;
					String strResult = WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, 15000);
					String strPortNumber = StringUtils.getValueBetween(strResult, "PORT_CONTROL='", "'");
					_iTalkToCameraPort = StringUtils.toint(strPortNumber);
					if (_iTalkToCameraPort <= 0)
					{
						return false;
					}
				}
				// The recorder is created once and kept across socket stops; only
				// recordAudioDispose releases it.
				if (_record == null)
				{
					final int iMinBufSize = AudioRecord.getMinBufferSize (8000,
					                                                      AudioFormat.CHANNEL_CONFIGURATION_MONO,
					                                                      AudioFormat.ENCODING_PCM_16BIT);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(AUDIO_PACKET_BYTE_SIZE);

					_record =  new AudioRecord (MediaRecorder.AudioSource.MIC,
					                                            8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					                                            AudioFormat.ENCODING_PCM_16BIT, iMinBufSize);
		            _record.startRecording();
		            // Checked after startRecording; an uninitialized recorder returns false before
		            // any socket is opened.
		            if (_record.getState() != AudioRecord.STATE_INITIALIZED)
		            {
		            	return false;
		            }
				}
				String strUrl = WebCamUtils.changePort(_strUrlRoot, _iTalkToCameraPort);
	            _recordSocket = WebCamUtils.createSocketAndConnect(strUrl, _iTalkToCameraPort, WebCamUtils.CONN_TIMEOUT, 15000);
				
				InputStream is = _recordSocket.getInputStream();
				_recordOutputStream = _recordSocket.getOutputStream();
	            // Login block of 128 bytes: username from offset 0, byte 32 set to 2 after that
	            // copy, password from offset 64, the rest zero.
	            byte[] buf = new byte[512];
	            Arrays.fill(buf, 0, 128, (byte)0);
	            byte[] bytesUsername = _strUsername.getBytes();
	            byte[] bytesPassword = _strPassword.getBytes();
	            System.arraycopy(bytesUsername, 0, buf, 0, bytesUsername.length);
	            System.arraycopy(bytesPassword, 0, buf, 32 * 2, bytesPassword.length);
	            buf[32] = 2;
	            _recordOutputStream.write(buf, 0, 128);
	    		rc = ResourceUtils.readIntoBuffer(is, buf, 0, 128);
	    		// The reply must fill 128 bytes with bytes 0, 1 and 3 zero; otherwise false is
	    		// returned and the opened socket is left for recordSocketStop to close.
	    		if (rc < 128 || buf[0] != 0 || buf[1] != 0 || buf[3] != 0)
	        	{
	    			return false;
	        	}
			}

			// Reads one packet; a short read sends nothing but still returns true, so only setup
			// failures or exceptions stop recording.
			rc = AudioStub.audioRecordReadByte(_record, _parent, _record_out_buf, AUDIO_PACKET_BYTE_SIZE);
    		if (rc == AUDIO_PACKET_BYTE_SIZE)
    		{
                _recordOutputStream.write(AUDIO_PREFIX);
                _recordOutputStream.write(_record_out_buf, 0, AUDIO_PACKET_BYTE_SIZE);
    		}
    		bFatalError = false;
			return !bFatalError;

		}
		@Override
		public void recordSocketStop() {
			// Does nothing when nothing is open; nulling both fields makes the next
			// recordSocketPlay reconnect and log in again.
			if (_recordOutputStream != null || _recordSocket != null)
			{
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}
		@Override
		public void recordAudioDispose() {
			if (_record != null)
			{
				// Errors from stop or release are swallowed so the recorder field is always
				// cleared.
				try {
					_record.stop();
					_record.release();
				} catch (Exception e) {
				}
				_record = null;
			}
		}
    }
	
	/**
	 * Read on every pass of run; run disposes and nulls it when it finishes.
	 */
	AudioStub.RecordOnlyDelegate _recordPart;
	/**
	 * Decode buffer for G711 blocks, allocated when a G711 track is created.
	 */
	short[] _playback_out_buf;
	String _strUrlPlayback;
	String _strUsername;
	String _strPassword;
	public AudioActiCamera(String strUrlPlayback, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
	@Override
	public void run()
	{
		WebCamUtils.CreateSocketResponse playback_soc = null;
		InputStream playback_is = null;
		byte[] playback_end_marker = null;

		int mimetype;
		
		AudioTrack playback = null;
		// Cleared by the first played block or the first successful record call; it decides both
		// the retry and whether failure or stop is reported.
		boolean bPlaybackNeverStarted = true;

		if (_recordPart != null)
		{
			_recordPart.recordAudioInitialize(this);
		}

		String strMimeType;
		Thread currThread = Thread.currentThread();
		do
		{
			// Reset on each outer pass, and playback is released in finally, so the format is
			// detected again from the first block of each new connection.
			mimetype = MIME_TYPE_UNKNOWN;
			try
			{
		    // Filled with each block's headers by getNextBoundaryBlock.
		    final Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();
		    ThreadLocalVariables.getPtrInteger();
			playback_loop:
			for (;;)
			{
				if (currThread.isInterrupted())
				{
					break playback_loop;
				}
				else if (_bIsRecordOn && !_bFullDuplex)
				{
					// half duplex: skip playback while recording
				}
				else
				{
					// Half duplex: close the talk socket before reading; recordSocketPlay
					// reconnects and logs in again when recording resumes.
					if (_recordPart != null && !_bFullDuplex)
					{
						_recordPart.recordSocketStop();
					}
					// Opened lazily only while playback is on; the boundary from the response
					// headers, prefixed with "--", separates blocks, and two bytes are skipped
					// before the first one.
					if (_bIsPlaybackOn && playback_soc == null)
					{
						playback_soc = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, true);
						playback_is = playback_soc.getInputStream();
						List<Header> playback_resp_headers = playback_soc.getResponseHeadersMap();
						playback_end_marker = CameraUtils.getEndMarkerFromHeaders(playback_resp_headers, "--".getBytes());
						ResourceUtils.skipBytes(playback_is, 2);
					}
					
					if (playback_soc != null)
					{
						ByteArrayOutputStream block;

						// 2 MB is the largest block accepted; null ends the inner loop, and the
						// outer loop may then reconnect.
						block = MjpegUtils.getNextBoundaryBlock(playback_is, playback_end_marker, 2 * 1024 * 1024 /* 2MB max size*/, pBlockHeaders);
						if (block == null)
						{
							break playback_loop;
						}
						
						// The format and track are chosen once per connection, on the first block
						// while playback is still null.
						if (playback == null)
						{
							strMimeType = StringUtils.getValueBetween(pBlockHeaders.get(), "Content-Type: ", "\n");
							
							if (strMimeType != null)
							{
								strMimeType = strMimeType.trim().toLowerCase();
							}
				    		if ("audio/pcm".equalsIgnoreCase(strMimeType))
		                    {
		                    	mimetype = MIME_TYPE_PCM;
		                    }
		                    else if ("audio/g711u".equalsIgnoreCase(strMimeType))
		                    {
		                    	mimetype = MIME_TYPE_G711U;
		                    }
		                    else if ("audio/g711a".equalsIgnoreCase(strMimeType))
		                    {
		                    	mimetype = MIME_TYPE_G711A;
		                    }
				    		

							switch (mimetype)
			                {
	                    		case MIME_TYPE_PCM:
			                	{
		                			final int iMinBufSize = AudioTrack.getMinBufferSize (8000,
                                            											 AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                            											 AudioFormat.ENCODING_PCM_16BIT);
		                			// Each track is 8 kHz mono 16-bit streaming with a buffer of
		                			// at least 8000 bytes; G711 is decoded to 16-bit PCM, so one
		                			// track format serves all three types.
		                			playback = new AudioTrack(AudioManager.STREAM_MUSIC,
		                                    8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
		                                    AudioFormat.ENCODING_PCM_16BIT, iMinBufSize > 8000 ? iMinBufSize : 8000,
		                                    AudioTrack.MODE_STREAM);
		                			playback.play();
	                        		break;
			                	}
	                    		case MIME_TYPE_G711U:
	                    		case MIME_TYPE_G711A:
			                	{
		                			final int iMinBufSize = AudioTrack.getMinBufferSize (8000,
                                            											 AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                            											 AudioFormat.ENCODING_PCM_16BIT);
		                			playback = new AudioTrack (AudioManager.STREAM_MUSIC,
		                                    					8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
		                                    					AudioFormat.ENCODING_PCM_16BIT,
		                                    					iMinBufSize > 8000 ? iMinBufSize : 8000,
		                                    					AudioTrack.MODE_STREAM);
		                			playback.play();
		                			_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(Math.max(iMinBufSize, 2048));
	                        		break;
		                		}
	                    		// An unsupported type ends the inner loop; if nothing had started,
	                    		// bPlaybackNeverStarted stays true and run does not retry.
	                    		default:
	                    		{
	                    			Log.e(TAG, "audio format " + strMimeType + " not supported yet.");
	                    			break playback_loop;
	                    		}
			                }
				    		bPlaybackNeverStarted = false;
						}
						switch(mimetype)
		                {
		                    case MIME_TYPE_PCM:
		                    {
		                    	// Without audio focus the block is still read and dropped, so the
		                    	// stream position stays in step.
		                    	if (_bAudioFocusGained)
		                    	{
		                    		byte[] buf = block.toByteArray();
									// Each block carries a 28-byte header ahead of its audio; a
									// block of 28 bytes or fewer plays nothing.
									final int iHeaderSize = 28;
									if (buf.length > iHeaderSize)
									{
										playback.write(buf, iHeaderSize, buf.length - iHeaderSize);
									}
		                    	}
		                    	break;
		                    }
		                    case MIME_TYPE_G711U:
		                    {
		                    	if (_bAudioFocusGained)
		                    	{
		                    		byte[] buf = block.toByteArray();
									final int iHeaderSize = 28;
									int iBytes = buf.length - iHeaderSize;
	                        		// Each G711 byte decodes to one 16-bit sample, so iChunk
	                        		// counts both. Example: a 5028-byte block with a 2048-sample
	                        		// buffer gives iBytes 5000, decoded in chunks of 2048, 2048
	                        		// and 904.
	                        		for (int iOffset = 0; iOffset < iBytes; )
	                        		{
	                        			int iChunk = Math.min(iBytes - iOffset, _playback_out_buf.length);
	                        			G711.ulaw2linear(buf, iHeaderSize + iOffset, _playback_out_buf, iChunk);
	                        			
	                        			playback.write(_playback_out_buf, 0, iChunk);
	                        			iOffset += iChunk;
	                        		}
		                    	}
		                    	break;
		                    }
		                    case MIME_TYPE_G711A:
		                    {
		                    	if (_bAudioFocusGained)
		                    	{
		                    		byte[] buf = block.toByteArray();
									final int iHeaderSize = 28;
									int iBytes = buf.length - iHeaderSize;
	                        		for (int iOffset = 0; iOffset < iBytes; )
	                        		{
	                        			int iChunk = Math.min(iBytes - iOffset, _playback_out_buf.length);
	                        			G711.alaw2linear(buf, iHeaderSize + iOffset, _playback_out_buf, iChunk);
	                        			playback.write(_playback_out_buf, 0, iChunk);
	                        			iOffset += iChunk;
	                        		}
		                    	}
		                		break;
		                    }
		                }
					}
				}

				// Runs after the playback step in the same pass, so each pass plays at most one
				// block and sends at most one packet.
				if (_bIsRecordOn)
				{
					// Half duplex: drop the playback connection; it reopens on a later pass once
					// recording is off.
					if (playback_is != null && !_bFullDuplex)
					{
						CloseUtils.close(playback_is);
						playback_is = null;
						WebCamUtils.close(playback_soc);
						playback_soc = null;
					}
					// A false result ends the inner loop; success counts as a started session.
					if (_recordPart.recordSocketPlay())
					{
						if (bPlaybackNeverStarted)
						{
							bPlaybackNeverStarted = false;
						}
					}
					else
					{
						break playback_loop;
					}
				}
			}

			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception", ex);
			}
			finally
			{
				// Runs after every outer pass, so a retry starts with fresh connections and a new
				// track.
				CloseUtils.close(playback_is);
				playback_is = null;
				WebCamUtils.close(playback_soc);
				playback_soc = null;

				if (playback != null)
				{
					try {
						playback.stop();
						playback.release();
					} catch (Exception e) {
					}
					playback = null;
				}
				
				if (_recordPart != null)
				{
					try
					{
						// The ignore-thread-cancelled flag is set around recordSocketStop, and the
						// inner finally clears it even if stopping throws.
						WebCamUtils.setIgnoreThreadCancelled(true);
						_recordPart.recordSocketStop();
					}
					finally
					{
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}
			}
		}
		while ((_bIsPlaybackOn || _bIsRecordOn) && !bPlaybackNeverStarted && !currThread.isInterrupted());

		// The recorder outlives all retries and is released only here; the delegate is then
		// dropped, so a later run needs setRecordOnlyDelegate again.
		if (_recordPart != null)
		{
			_recordPart.recordAudioDispose();
			_recordPart = null;
		}
		// Both directions are reported as failed when nothing ever started; otherwise both are
		// reported as stopped.
		if (bPlaybackNeverStarted)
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

	public void setRecordOnlyDelegate(RecordOnlyDelegate delegate) {
		// Replaces any earlier delegate without disposing it; run reads the field on each pass.
		_recordPart = delegate;
	}
}
