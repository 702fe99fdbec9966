/*
 * Streams two-way audio with a camera over HTTP. run() opens a chunked playback stream, decodes
 * each chunk from G.711 µ-law to 16-bit PCM and writes it to an AudioTrack. An optional
 * RecordOnlyDelegate, such as RecordPart, captures microphone samples, encodes them to µ-law and
 * posts them in framed packets. Both directions share run()'s thread and follow the inherited
 * flags _bIsRecordOn, _bIsPlaybackOn and _bFullDuplex. Unless full duplex is on, entering record
 * mode closes the playback socket and returning to playback stops the record socket. The outer
 * loop reconnects after an error or end of stream until both directions are off, the thread is
 * interrupted, or nothing ever started.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.G711;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebCamUtils.CreateSocketResponse;
import com.obmetra.webcamdrivers.WebCamUtils.PostPart;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AudioCanonVbc60 extends AudioStub {
	static final String TAG = AudioCanonVbc60.class.getPackage().getName();
	
	String _strUrlPlayback;
	
	String _strUsername;
	String _strPassword;
	
	byte[] _playback_in_buf;
	short[] _playback_out_buf;

	/**
	 * The first recordSocketPlay call opens the microphone and sends an empty POST whose reply
	 * carries a packet id. Each later call sends 800 samples tagged with the latest id.
	 * recordSocketStop only drops the connection; the AudioRecord lives until recordAudioDispose.
	 */
	public static class RecordPart implements RecordOnlyDelegate {
		/**
		 * Written unchanged before every 80-byte µ-law payload.
		 */
		final static byte[] AUDIO_RECORD_PACKET_PREFIX = {0x35,0x36,0xd,0xa,0x2,0,0,0,0,0};
		/**
		 * Sent whole to end each request body; its bytes at offset 1 and 2 also follow each
		 * payload as a separator.
		 */
		final static byte[] AUDIO_RECORD_END = {0x30,0xd,0xa,0xd,0xa};
		/**
		 * 10 packets of 80 bytes carry 800 µ-law bytes, one byte per sample, which matches the 800
		 * samples read per send.
		 */
		final static int PACKET_SIZE = 80;
		final static int SEND_PACKET_COUNT = 10;

		String _strUrlRecord;

		String _strUsername;
		
		String _strPassword;

		short[] _record_in_buf;
		byte[] _record_out_buf;
		
		CreateSocketResponse	_recordSocketResponse = null;
		AudioRecord _record = null;;
		
		/**
		 * Taken from the latest reply and appended as "&i=" to the next send URL, so each post
		 * continues the camera's sequence.
		 */
		int _iPacketId;
		
		ArrayList<Header> _requestHeaders;
		
		AudioStub _parent;
		
		public RecordPart(AudioStub parent,String strUrlRecord, String strUsername, String strPassword) {
			_parent = parent;
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
			
			_requestHeaders = new ArrayList<Header>();
			
			_requestHeaders.add(new Header("Connection", "Keep-Alive"));
			_requestHeaders.add(new Header("Content-Type", "application/x-wva-100"));
		}
		
		public void recordAudioInitialize(AudioStub audioPlayer) {}
		
		public boolean recordSocketPlay() throws Exception {
			if(_recordSocketResponse==null){
				if(_record==null){
					//the record buffer holds at least 800 samples
					int recMinSize = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) ;
					recMinSize = Math.max(800, recMinSize);
					
					_record_in_buf = AudioUtils.getRecordInputBuffer(recMinSize);
					// The same buffer receives both the encoded samples and each reply body, so a
					// reply overwrites the previous audio bytes.
					_record_out_buf = AudioUtils.getRecordOutputBuffer(recMinSize*2);
					_record = new AudioRecord(AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recMinSize);
					_record.startRecording();
					
					// False ends run's inner loop before any request is made.
					if(_record.getState()!= AudioRecord.STATE_INITIALIZED) {
						return false;
					}
				}
				
				//get the first ping
				WebCamUtils.setThreadLocalHttpVersion("1.1");
				ArrayList<PostPart> postParts = new ArrayList<PostPart>();
				// The handshake body is only the terminator, with no audio; it just obtains the
				// first packet id.
				postParts.add(new PostPart(AUDIO_RECORD_END, AUDIO_RECORD_END.length));				
				_recordSocketResponse = WebCamUtils.createSocketResponse(null, _strUrlRecord, _strUsername, _strPassword, _requestHeaders, 15000, postParts, false);
				if(_recordSocketResponse != null && _recordSocketResponse.getStatusCode()==200) 
				{
					// Reads exactly Content-Length bytes; a short body is treated as failure.
					int iRead = ResourceUtils.readIntoBuffer(_recordSocketResponse.getInputStream(), _record_out_buf, 0, _recordSocketResponse.getContentLength());
					
					//at least 18 bytes expected as the response, the packet id is at offset 12
					if(iRead < _recordSocketResponse.getContentLength() || iRead < 18) return false;
					
					_iPacketId = ByteUtils.convert4BytesBigEndianToInt(_record_out_buf, 12);
				} 
				else 
				{
					return false;
				}				
			}
			
			//iRead is how many shorts...
			int iRead = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf,800);
			//if less than 800 samples, nothing to send yet.
			if(iRead==800) {
				// Fills bytes 0..799 of _record_out_buf, one µ-law byte per sample.
				G711.linear2ulaw(_record_in_buf, 0, _record_out_buf, iRead);
				
				ArrayList<PostPart> postParts = new ArrayList<PostPart>();
				
				//should send 10 80 byte packets
				for(int iSend = 0;iSend < SEND_PACKET_COUNT;iSend++){
					postParts.add(new PostPart(AUDIO_RECORD_PACKET_PREFIX, AUDIO_RECORD_PACKET_PREFIX.length));
					// Packet iSend takes its slice at iSend*80; for example, iSend 3 sends bytes
					// 240..319.
					postParts.add(new PostPart(_record_out_buf, (iSend*PACKET_SIZE),PACKET_SIZE));
					postParts.add(new PostPart(AUDIO_RECORD_END,1,2));
				}
				postParts.add(new PostPart(AUDIO_RECORD_END, AUDIO_RECORD_END.length));
				
	    		// For id 7 this becomes the record URL followed by "&i=7".
	    		String strUrlRecordContinuation = _strUrlRecord + "&i=" + _iPacketId;								
				// The return value is not kept; status and body are then read from
				// _recordSocketResponse itself.
				WebCamUtils.createSocketResponse(_recordSocketResponse, strUrlRecordContinuation, _strUsername, _strPassword, _requestHeaders, 15000, postParts, false);
				if(_recordSocketResponse != null && _recordSocketResponse.getStatusCode()==200) 
				{
					int iRead2 = ResourceUtils.readIntoBuffer(_recordSocketResponse.getInputStream(), _record_out_buf, 0, _recordSocketResponse.getContentLength());
					
					//at least 18 bytes expected as the response, the packet id is at offset 12
					if(iRead2 < _recordSocketResponse.getContentLength() || iRead2 < 18) return false;
					
					_iPacketId = ByteUtils.convert4BytesBigEndianToInt(_record_out_buf, 12);
				} 
				else 
				{
					return false;
				}
			}		
			
			// Also reached when fewer than 800 samples were available, so the caller keeps looping
			// without sending.
			return true;
		}

		/**
		 * After this the next recordSocketPlay repeats the handshake to get a new packet id, while
		 * the recorder keeps running.
		 */
		public void recordSocketStop() {
			if(_recordSocketResponse!=null){
				WebCamUtils.close(_recordSocketResponse);
				_recordSocketResponse = null;
			}
		}

		public void recordAudioDispose() {
			if(_record != null) {
				try {
					_record.stop();
					_record.release();
				}catch(Exception ex) {}
				_record = null;
			}
		}
	}
	
	RecordOnlyDelegate _recordPart;
	
	public AudioCanonVbc60(String strUrlPlayback, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_G711_ULAW = 1;
	
    /**
     * readPacket treats the returned count as including the two-byte line terminator.
     */
    int readLine(InputStream input, byte[] buf) throws IOException {
		int iOffset = 0;
		
		int iReadWriteLen = ResourceUtils.readIntoBufferUntilBytes(input, buf, iOffset,(byte)0x0d,(byte)0x0a,(byte)0xff);
		
		return iReadWriteLen;
	}	
    
    // a packet is a hex length line, followed by the data and a CRLF
    int readPacket(InputStream playbackInput, byte[] playback_in_buf) throws IOException {
    	int iReadLenOut = readLine(playbackInput, playback_in_buf);
    	
    	if(iReadLenOut>2) {
    		int iBytesToRead = Integer.parseInt(new String(playback_in_buf,0,iReadLenOut-2),16);
    		
    		if(iBytesToRead > playback_in_buf.length) {
    			throw new IOException("chunk length " + iBytesToRead + " exceeds buffer size " + playback_in_buf.length);
    		}
    		
    		if(iBytesToRead>0) {
    			int iBytesRead = ResourceUtils.readIntoBuffer(playbackInput, playback_in_buf, 0, iBytesToRead);
    			
    			if(iBytesRead>0) {
    				ResourceUtils.skipBytes(playbackInput, 2);
    			}
    			iReadLenOut = iBytesRead;
    		}
    	}
    	
    	return iReadLenOut;
    }
	
	@Override
	public void run() {
		// Set to 1024 for µ-law; the decode buffers are then at least this size.
		int iPlaybackPacketSizeLimit = 0;
		
		CreateSocketResponse playbackSocketResponse = null;
        InputStream playbackInput = null;
        AudioTrack track = null;				
        // Cleared by the first successful playback handshake or record send. While it stays true,
        // the outer loop exits and both failures are reported.
        boolean bInitialPlayFailed = true;

		if (_recordPart != null) _recordPart.recordAudioInitialize(this);
		
		Thread currThread = Thread.currentThread();
		
		while(true){
			// Re-detected from Content-Type on each new connection.
			int iMimeType = MIME_TYPE_UNKNOWN;
	        try {
	        	ThreadLocalVariables.getPtrInteger(); 	        	//call to force the allocation of thread local variables if it wasnt already allocated.
	        	
	        	playbackLoop:
	        	while (currThread.isInterrupted() == false) {
	    			if ((_bIsRecordOn == false) || _bFullDuplex) {
	    				// Half duplex: free the record connection before playback uses the camera.
	    				if ((_recordPart != null) && (_bFullDuplex == false)) {
	    					_recordPart.recordSocketStop();
	    				}
		        		// Opens playback only when none is open, so it reconnects after record
		        		// mode closed it.
		        		if(_bIsPlaybackOn && playbackSocketResponse == null) {
			       	        playbackSocketResponse = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
				            playbackInput = playbackSocketResponse.getInputStream();
				            String strMimeType = WebCamUtils.getHeaderValue(playbackSocketResponse.getResponseHeadersMap(), "Content-Type");
				            
				            if("application/x-wva-100".equalsIgnoreCase(strMimeType)) {
				            	iMimeType = MIME_TYPE_G711_ULAW;
				            }
				
							// opens up the speaker
							if(track==null) {
				            	// The track exists only once per outer pass, because finally
				            	// releases it. An unsupported type leaves playbackLoop, and the
				            	// cleanup in finally then runs.
				            	switch(iMimeType){
				            	case MIME_TYPE_G711_ULAW:
				            		int iMinSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
									
									iPlaybackPacketSizeLimit = 1024;
				
									// The track buffer is at least 8000 bytes.
									track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinSize > 8000 ? iMinSize : 8000, AudioTrack.MODE_STREAM);
				
									track.play();
									int iMinOutBufSize = Math.max(iMinSize, iPlaybackPacketSizeLimit);
									_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iMinOutBufSize);
									_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iMinOutBufSize);
				            		break;
				            	default:
				            		Log.e(TAG, "audio format " + strMimeType + " not supported yet.");
				            		break playbackLoop;
				            	}
							}
							
							readPacket(playbackInput, _playback_in_buf);					//skip the 1st, then get 2nd
							if(readPacket(playbackInput, _playback_in_buf) < 0) break;		//skip the 1st, then get 2nd
							// Reached only after the second packet read succeeds.
							bInitialPlayFailed = false;
				        }
				        
				        if(playbackSocketResponse != null) {
				        	int iReadLen = readPacket(playbackInput, _playback_in_buf);
				        	// End of stream or an empty read ends the inner loop, so the outer
				        	// loop reconnects.
				        	if(iReadLen <= 0) {
				        		break;
				        	}
				        	
			        		if (_bIsPlaybackOn && ((_bIsRecordOn == false) || _bFullDuplex)) {
					        	switch(iMimeType) {
					        	case MIME_TYPE_G711_ULAW:
					        		// Without audio focus, chunks are still read and dropped,
					        		// which keeps the stream flowing.
					        		if(_bAudioFocusGained) {
					        			// One µ-law byte decodes to one sample: 80 bytes give 80
					        			// samples, of which 74 are written.
					        			G711.ulaw2linear(_playback_in_buf, _playback_out_buf, iReadLen);
					        			// the last 6 samples are left out
					        			track.write(_playback_out_buf, 0, iReadLen-6);
					        		}
					        		break;
					        	default: 
					        		break;
					        	}
			        		}
				        }
	    			}
	    			
	    			if ((_bIsRecordOn) && (_recordPart != null)) {
	    				// Half duplex: the playback socket must be closed before recording.
	    				if ((playbackInput != null) && (_bFullDuplex == false)) {
		           			// close the playback socket first. 
		        			CloseUtils.close(playbackInput);
		        			playbackInput = null;
		        			WebCamUtils.close(playbackSocketResponse);
		        			playbackSocketResponse = null;
		        		}
	    				if (_recordPart.recordSocketPlay() == false) {
	    					break;
	    				} else {
	    					// A successful record send also counts as a successful start.
	    					if (bInitialPlayFailed) {
		    					bInitialPlayFailed = false;
		    				}
	    				}
	    			}
	        	}
	        }catch(Exception ex){
	        	Log.e(TAG, "exception", ex);
	        	
	        }finally {
	        	// This cleanup runs on every exit from the inner loop, whether normal or by
	        	// exception.
	        	CloseUtils.close(playbackInput);
	        	playbackInput = null;
	        	WebCamUtils.close(playbackSocketResponse);
	        	playbackSocketResponse = null;
	        	if(track!=null) {
					try {
		        		track.stop();
		        		track.release();
					}catch(Exception ex) {}
					
	        		track = null;
	        	}
	        			
	        	if(_recordPart != null) {
					try {
						// The flag is raised around recordSocketStop and restored in a nested
						// finally, even if the stop throws.
						WebCamUtils.setIgnoreThreadCancelled(true);
						_recordPart.recordSocketStop();
					}finally {
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
	        	}
			}        	
	        
			// The loop exits on an initial failure, when both directions are off, or on interrupt;
			// otherwise it reconnects.
			if (bInitialPlayFailed) break;
			if (_bIsPlaybackOn == false) {
				if (_bIsRecordOn == false) {
					break;
				}
			}
	        if (currThread.isInterrupted()) break;
		}
    	
        // The recorder is released only here, so reconnects keep the same AudioRecord.
        if(_recordPart!=null){
        	_recordPart.recordAudioDispose();
        	_recordPart = null;
        }
        
        if (bInitialPlayFailed) {
            notifyPlaybackFailed();  
            notifyRecordFailed();
        } else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
	}

	/**
	 * run reads _recordPart on each pass; when it is null, only playback happens.
	 */
	public void setRecordOnlyDelegate(RecordOnlyDelegate recordPart) {
		_recordPart = recordPart;
	}
}
