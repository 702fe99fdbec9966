/*
 * Runs two-way audio with a camera over a raw TCP socket on port 554, using G.711 mu-law at 8000
 * Hz mono in both directions. createSocketAndLogin sends a fixed command header and keeps the
 * socket only if the reply's first two lines contain "@1@". run() uses that one socket for both
 * directions. Each inner-loop iteration first reads a 4-byte prefix and a 160-byte playback
 * payload, unless it is recording in half-duplex mode. Then, if recording, it captures up to 160
 * microphone samples and writes a 12-byte header followed by the encoded bytes. The outer loop
 * rebuilds after an error only while setup once succeeded and audio is still requested, and failed
 * or stopped notifications go to the base class at the end.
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
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class AudioGrandstreamCmdTalk extends AudioStub {
	final static String TAG = AudioGrandstreamCmdTalk.class.getPackage().getName();

	/**
	 * At one mu-law byte per sample, 160 bytes is 160 samples, or 20 ms at 8000 Hz.
	 */
	final static int PLAYBACK_BYTE_SIZE = 160;
	final static int RECORD_BYTE_SIZE = 160;
	final static byte[] CONNECT_HEADER = new byte[] { 0x43,0x4D,0x44,0x3A,0x54,0x41,0x4C,0x4B,0x20,0x4D,0x43,0x54,0x50,0x2F,0x31,0x2E,0x30,0x20,0x43,0x53,0x0A,0x40,0x30,
        0x40,0x32,0x40,0x0A,0x45,0x4E,0x44,0x0A };
	
	/**
	 * Only MIME_TYPE_G711U is ever assigned; the default branch of the switch in run() logs the
	 * value and leaves the read loop.
	 */
	final static int MIME_TYPE_UNKNOWN = 0;
	final static int MIME_TYPE_G711U = 1;
    
    /**
     * PCM samples captured from the microphone, which linear2ulaw encodes into _record_out_buf.
     */
    short[] _record_in_buf;
    byte[] _record_out_buf;
    byte[] _record_out_header;
    String _strUrlData;
    short[] _playback_out_buf;
    byte[] _playback_in_buf;
    
	public AudioGrandstreamCmdTalk(String strUrlData) {
		this._strUrlData = strUrlData;
	}
	
	/**
	 * Returns a connected, accepted socket or null; any exception, or a reply without the marker,
	 * closes the socket before null is returned, so callers only ever own accepted sockets.
	 */
	static Socket createSocketAndLogin(String strUrlData) {
		boolean bValid = false;
		Socket socket = null;
		try {
		    socket = WebCamUtils.createSocketAndConnect(strUrlData, 554, WebCamUtils.CONN_TIMEOUT, 15000);
		        if ( socket == null ) {
		            return null;
		        }
		        InputStream is = socket.getInputStream();
		        OutputStream os = socket.getOutputStream();
		        
		        os.write(CONNECT_HEADER);

		        // read the response up to the second newline
		        StringBuilder bufResponse = new StringBuilder();
		        // Reads one byte at a time, at most 500, stopping at end of stream or at the
		        // second '\n'.
		        for ( int i=0, iNewline=0;i<500; i++ ) {
		            int iRead = is.read();
                    if ( iRead>=0 ) {
		                bufResponse.append((char)iRead);
                    } else {
                        break;
                    }
		            if ( iRead == '\n' ) {
		                if ( ++iNewline==2 ) {
		                    break;
		                }
		            }
		        }
		        
		        boolean bFound = bufResponse.toString().contains("@1@");
                if ( bFound ) {
		        	bValid = true;
		        }
		} catch ( Exception ex ) {
		} finally {
            if ( ! bValid && socket != null ) {
        		CloseUtils.close(socket);
        		socket = null;
            }
        }
		return socket;
	}

	/**
	 * Playback and recording share one socket and one loop, so in full-duplex mode each iteration
	 * does one playback read and then one record write.
	 */
	@Override
    public void run() {
        boolean bInitial = true;
        Socket socket = null;
        InputStream is = null;
        AudioTrack playbackTrack = null;
        OutputStream recordOutputStream = null;
        AudioRecord audioRecord = null;
        
        final Thread currThread = Thread.currentThread();
        do {
            int mimeType = MIME_TYPE_UNKNOWN;
            try {
            	ThreadLocalVariables.getPtrInteger();
                
                readLoop:
                while ( ! currThread.isInterrupted() ) {
	                // On a pass where login fails, the inner loop ends; if nothing was set up yet,
	                // bInitial stays true and the pass reports failure.
	                if ( socket == null ) {
	                	socket = createSocketAndLogin(_strUrlData);
	                	if ( socket == null ) {
	                		break;
	                	}
	                	is = socket.getInputStream();
	        			recordOutputStream = socket.getOutputStream();
	                }
	                
	                // Recording in half-duplex mode skips reading the playback stream.
	                boolean bRecordOnly = _bIsRecordOn && ! _bFullDuplex;
	                if ( ! bRecordOnly && socket != null ) {
	                	// The track and buffers are built lazily once per pass; the buffers hold
	                	// at least 160 elements so a full payload always fits, e.g. a minimum of
	                	// 640 keeps 640.
	                	if ( playbackTrack == null ) {
			                mimeType = MIME_TYPE_G711U;
			                switch ( mimeType ) {
				                case MIME_TYPE_G711U: {
			            	        int lTrackBufferSize = AudioTrack.getMinBufferSize (8000,
			                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
			                                AudioFormat.ENCODING_PCM_16BIT);
			            	        playbackTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
			            	                   8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
			            	                   AudioFormat.ENCODING_PCM_16BIT, lTrackBufferSize > 8000 ? lTrackBufferSize : 8000, AudioTrack.MODE_STREAM);
			            	        playbackTrack.play();               
				                    lTrackBufferSize = Math.max(lTrackBufferSize, PLAYBACK_BYTE_SIZE);
				                    _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(lTrackBufferSize);
			                        _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(lTrackBufferSize);
			                        // Marks a successful setup, which allows outer-loop retries
			                        // and selects stopped rather than failed notifications.
			                        bInitial = false;
				                    
				                } break;
				                default: {
				                    Log.e(TAG, "audio format "+mimeType+" not supported yet.");
				                    break readLoop;
				                }
			                }
	                	}
	                	
	                    // Both reads start at offset 0, so the payload overwrites the 4-byte
	                    // prefix; a negative result from either read ends the inner loop.
	                    int x = ResourceUtils.readIntoBuffer(is,_playback_in_buf,0,4);
	                    if ( x<0 ) {
	                        break;
	                    }
	                    int y = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, PLAYBACK_BYTE_SIZE);
	                    if ( y<0 ) {
	                        break;
	                    }
	
	                    // The payload is read even when unused so the stream stays aligned; y, the
	                    // value returned by the payload read, is the count decoded and written.
	                    boolean bUse = _bIsPlaybackOn && ( ! _bIsRecordOn || _bFullDuplex );
	                    if ( bUse ) {
		                    switch ( mimeType ) {
		                        case MIME_TYPE_G711U: {
		                            if ( _bAudioFocusGained ) {
		                                int js = y;
		                                G711.ulaw2linear(_playback_in_buf, _playback_out_buf, js);
		                                playbackTrack.write(_playback_out_buf, 0, js);
		                            }
		                            
		                        } break;
		                    }
	                    }
	                }
                
	                // Recording runs after the playback read in the same iteration.
	                if ( _bIsRecordOn ) {
		                if ( audioRecord == null ) {
		                    // The capture buffer holds at least 160 samples; the output buffer is
		                    // four times that size.
		                    int iRecordBufSize = Math.max(AudioRecord.getMinBufferSize(8000,
		                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
		                            AudioFormat.ENCODING_PCM_16BIT), RECORD_BYTE_SIZE);
		                    _record_in_buf = AudioUtils.getRecordInputBuffer(iRecordBufSize);
		                    _record_out_header = new byte[12];
		                    _record_out_buf = AudioUtils.getRecordOutputBuffer(iRecordBufSize*4);
		                    
		                    AudioRecord _audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
		                            8000, 
		                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
		                            AudioFormat.ENCODING_PCM_16BIT, 
		                            iRecordBufSize);
		                    audioRecord=_audioRecord;
		                    audioRecord.startRecording();
		                    int audioRecordState = audioRecord.getState();
		                    // If the recorder is not initialized after startRecording, the inner
		                    // loop ends; with no earlier success, the pass counts as a failure.
		                    if ( audioRecordState != AudioRecord.STATE_INITIALIZED ) {
		                        break;
		                    }
		                    // The header is zeroed once and given fixed bytes at offsets 0, 9 and
		                    // 10; offsets 4–7 are overwritten with a timestamp before each packet.
		                    Arrays.fill(_record_out_header, 0, _record_out_header.length, (byte)0);
		                    _record_out_header[0] = (byte) 0xa4;
		                    _record_out_header[9] = 0x1;
		                    _record_out_header[10] = 0x50;
		                    bInitial = false;
		                }
		                int iReadBytes = AudioStub.audioRecordReadShort(audioRecord, this, _record_in_buf, RECORD_BYTE_SIZE);
		                if ( iReadBytes>0 ) {                                
                            long lNow = System.currentTimeMillis();
                            //timestamp
                            ByteUtils.writeIntTo4BytesLittleEndian((int)lNow, _record_out_header, 4);
		                	recordOutputStream.write(_record_out_header);

	                        // Each sample becomes one mu-law byte, so e.g. 160 samples send 12 +
	                        // 160 bytes.
	                        int outputLength = iReadBytes;
	                        G711.linear2ulaw(_record_in_buf, 0, _record_out_buf, iReadBytes);
	                        recordOutputStream.write(_record_out_buf,0,outputLength);
		                } else {
		                    Log.e(TAG, "no audiorecord samples!");
		                }
	                }
                }
            } catch ( Exception ex ) {
                Log.e(TAG, "exception", ex);
            } finally {
            	// Everything is closed and nulled so that the next pass logs in again and rebuilds
            	// the track and recorder.
            	CloseUtils.close(is);
            	is = null;
            	CloseUtils.close(recordOutputStream);
            	recordOutputStream = null;
            	CloseUtils.close(socket);
            	socket = null;
                if ( playbackTrack != null ) {
                    try {
                    	playbackTrack.stop();
                    	playbackTrack.release();
                    } catch ( Exception ex ) {
                    }
                    playbackTrack = null;
                }
                if ( audioRecord != null ) {
                    try {
                    	audioRecord.stop();
                    	audioRecord.release();
                    } catch ( Exception ex ) {
                    }
                    audioRecord = null;
                }
            }
        } while ( ! bInitial && (_bIsPlaybackOn || _bIsRecordOn) && ! currThread.isInterrupted() );
        // Failure is reported only when no pass ever completed playback or record setup.
        if ( bInitial ) {
            super.notifyPlaybackFailed();
            super.notifyRecordFailed();
        } else {
            super.notifyPlaybackStopped();
            super.notifyRecordStopped();
        }
    }
}
