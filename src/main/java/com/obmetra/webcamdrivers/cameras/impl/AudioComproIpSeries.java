/*
 * Streams camera audio both ways. Playback reads fixed 1440-byte µ-law blocks from an HTTP stream,
 * decodes them and writes PCM to an AudioTrack. Recording sends a raw POST over a socket and
 * writes µ-law-encoded microphone samples straight into its body. Both run on run()'s thread:
 * after each playback block, recording (when on) makes one recordSocketPlay call, and in half
 * duplex with recording off the record socket is closed. After any error or short read, everything
 * is released and the loop reconnects unless both directions are off, the thread is interrupted,
 * or the first setup failed.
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
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebCamUtils.CreateSocketResponse;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioComproIpSeries extends AudioStub {
	static final String TAG = AudioComproIpSeries.class.getPackage().getName();
	
	String _strUrlPlayback;
	
	int	_recMinSize;
	short[] _record_in_buf;
	byte[] _record_out_buf;
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	AudioRecord _record = null;

	String _strUrlRoot;
	String _strUrlRecord;
	
	String _strUsername;
	String _strPassword;	
	
	public AudioComproIpSeries(String strUrlRoot, String strUrlRecord, String strUsername, String strPassword) {
		_strUrlRoot = strUrlRoot;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	/**
	 * One block is 1440 µ-law bytes, which is 1440 samples, or 180 ms at 8000 Hz.
	 */
	static final int PLAYBACK_PACKET_SIZE_BYTES = 1440;

	public void run() {
		CreateSocketResponse playbackSocketResponse;
		short[] playback_out_buf = null;
		byte[] playback_in_buf = null;
        // Cleared once the connection and track are set up. If the first attempt throws, the loop
        // exits and failure is reported.
        boolean bInitialPlayFailed = true;
        int iSampleRate = 8000;
		
        playbackSocketResponse = null;
        InputStream playbackInput = null;
        AudioTrack track = null;
	        
		RecordAudioInitialize(this);
		
		Thread currThread = Thread.currentThread();
		
    	do{
        	try{
		       	playbackSocketResponse = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
	            playbackInput = playbackSocketResponse.getInputStream();

	            // opens up the speaker
				int iMinSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// The track buffer is at least 8000 bytes.
				track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinSize > 8000 ? iMinSize : 8000, AudioTrack.MODE_STREAM);

				track.play();
				// Both buffers hold at least one whole block.
				int iMinOutBufSize = Math.max(iMinSize, PLAYBACK_PACKET_SIZE_BYTES);
				playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iMinOutBufSize);
				playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iMinOutBufSize);

				bInitialPlayFailed = false;
				
		        while(_bIsPlaybackOn || _bIsRecordOn) {
		            if (currThread.isInterrupted()) break;
				        
		            int iReadLen = ResourceUtils.readIntoBuffer(playbackInput, playback_in_buf, 0, PLAYBACK_PACKET_SIZE_BYTES);
		        	// A short read ends this session; the outer loop then decides whether to
		        	// reconnect.
		        	if(iReadLen < PLAYBACK_PACKET_SIZE_BYTES) {
		        		break;
		        	}
		        		        		
	        		// Blocks are played only while recording is off; otherwise they are read and
	        		// dropped.
	        		if(_bIsRecordOn == false){
	        			if (_bFullDuplex == false) {
	        				recordSocketStop();
	        			}
	        			
	        			if (_bAudioFocusGained) {
	        				G711.ulaw2linear(playback_in_buf, playback_out_buf, iReadLen);
	        				// One sample per µ-law byte, so iReadLen samples are written.
	        				track.write(playback_out_buf, 0, iReadLen);
	        			}
	        		}
	        		
	        		if(_bIsRecordOn){
	        			if(recordSocketPlay()==false) break;
	        		}
		        }
	
           	} catch  (Exception e) {
        		Log.e(TAG, "exception", e);
        		
        	} finally {
        		CloseUtils.close(playbackInput);
        		playbackInput = null;
        		WebCamUtils.close(playbackSocketResponse);
        		playbackSocketResponse = null;

        		if (track != null) {
        			try {
	                    track.stop();
	                    track.release();
        			}catch(Exception ex) {}
        			
                    track = null;
        		}

        		try {
        			WebCamUtils.setIgnoreThreadCancelled(true);
         	       	// The recorder is disposed too, so after a reconnect recordSocketPlay creates
         	       	// a new AudioRecord.
         	       	recordSocketStop();
         	      	recordAudioDispose();
         	      	
        		}
        		finally {
        			WebCamUtils.setIgnoreThreadCancelled(false);
        		}
        	}
        	
            if (bInitialPlayFailed) break;
            if ((_bIsPlaybackOn == false) && (_bIsRecordOn == false)) break;
            if (currThread.isInterrupted()) break;
    	} while (true);
    	
        if (bInitialPlayFailed) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        } else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
	}

	public void RecordAudioInitialize(AudioStub audioPlayer) {}
	
	int _iHasPushAudio = -1;	
	
	/**
	 * The first call creates the recorder and opens the POST connection. Each call then reads up
	 * to _recMinSize samples and writes one µ-law byte per sample. It returns false only when the
	 * recorder fails to initialise; write errors propagate as exceptions.
	 */
	public boolean recordSocketPlay() throws Exception {
		boolean	bSuccess = true;
		
		//if this is the first play iteration, open the socket.
		if(_recordSocket==null){
			if(_record == null) {
            	_recMinSize = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) ;
         		// Each read asks for at least 1460 samples.
         		_recMinSize = Math.max(1460, _recMinSize);
         		
            	_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
            	_record_out_buf = AudioUtils.getRecordOutputBuffer(4*_recMinSize);
            	_record = new AudioRecord(AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize );
				_record.startRecording();
            	
            	// False comes before any socket is opened and ends run's inner loop.
            	if(_record.getState()!= AudioRecord.STATE_INITIALIZED) return false;
			}
	
			URL url = new URL(_strUrlRecord); 
		    boolean bSsl = url.getProtocol().startsWith("https");
		    String strIp = url.getHost();
		    int iPort = url.getPort();
		    
		    // With no explicit port, "https" URLs use 443 and others use 80.
		    if (iPort < 0) {
		    	iPort = bSsl ? 443 : 80;
		    }
		    
		    // For path "/a" with query "b=1", the request target is "/a?b=1".
		    String strQuery = url.getQuery() != null ? "?" + url.getQuery() : "";
		    String strPath = url.getPath() + strQuery;

		    _recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
		    _recordSocket.getInputStream();
		    _recordOutputStream = _recordSocket.getOutputStream();
	        
			String strRequestLine = "POST " + strPath + " HTTP/1.1\r\n";
			// The declared 409600 bytes equal 51.2 seconds of µ-law at 8000 bytes per second.
			String strRequestHeaders = "Content-Length: 409600\r\n\r\n"; 
			_recordOutputStream.write((strRequestLine + strRequestHeaders).getBytes());
	   	}
    	
    	//read up to _recMinSize samples from the mic
    	int iSamples = AudioStub.audioRecordReadShort(_record, this, _record_in_buf, _recMinSize);
    	if (iSamples > 0) {
    		G711.linear2ulaw(_record_in_buf, 0, _record_out_buf, iSamples); 
    	
    		// Writes iSamples bytes, one per sample.
    		_recordOutputStream.write(_record_out_buf, 0, iSamples);
    		
    	}
    	
        return bSuccess;	        
	}
	
    /**
     * Nulling both fields makes the next recordSocketPlay reconnect and resend the request header.
     */
    public void recordSocketStop(){
    	if(_recordOutputStream!=null || _recordSocket!=null){
    		CloseUtils.close(_recordOutputStream);
    		_recordOutputStream = null;
    		
    		CloseUtils.close(_recordSocket);
    		_recordSocket = null;
    	}
    }    
    
    /**
     * Exceptions from stop or release are swallowed, so the field is always cleared.
     */
    public void recordAudioDispose(){
		if(_record != null) {
			try {
				_record.stop();
				_record.release();
			}catch(Exception ex) {}
			_record = null;
		}
    }
}
