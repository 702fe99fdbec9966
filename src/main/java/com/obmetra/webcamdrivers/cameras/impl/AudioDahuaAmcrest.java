/*
 * Streams two-way audio with an IP camera. A worker loop reads camera audio from the playback URL,
 * decodes G.711 A-law or mu-law or passes PCM through, and writes it to an AudioTrack. The nested
 * RecordPart captures the microphone, encodes it as A-law and POSTs it to the record URL. run()
 * reconnects the playback stream until both playback and record flags clear or the thread is
 * interrupted. Unless full duplex, the directions exclude each other: recording closes the
 * playback socket, and playback closes the record socket.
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
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class AudioDahuaAmcrest extends AudioStub {

	static final String TAG = AudioDahuaAmcrest.class.getPackage().getName();

	/**
	 * Codes chosen from the playback response's Content-Type; with UNKNOWN the pass skips the read
	 * loop entirely.
	 */
	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_PCM = 1;
	static final int MIME_TYPE_G711A = 2;
	static final int MIME_TYPE_G711U = 3;

	/**
	 * Bytes read from the camera per loop iteration; playback buffers are sized to at least this.
	 */
	static final int PLAYBACK_PACKET_SIZE_BYTES = 1448;

	int _mimeType = MIME_TYPE_UNKNOWN;

	ArrayList<Header> _headers;

	String _strUrlPlayback;
	String _strUsername;
	String _strPassword;

	// for playback
	byte _playback_in_buf[];
	/**
	 * Holds decoded 16-bit samples for the G.711 types; PCM data is written straight from the
	 * input buffer.
	 */
	short _playback_out_buf[];
	// for playback end
	
	// for record
	RecordPart _recordPart;

	
	/**
	 * Only stores settings and builds the record delegate; sockets, AudioTrack and AudioRecord are
	 * opened later inside run().
	 */
	public AudioDahuaAmcrest(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {

		_strUrlPlayback = strUrlPlayback;
		_strUsername = strUsername;
		_strPassword = strPassword;

		_recordPart = new RecordPart(this, strUrlRecord, strUsername, strPassword);
	}
	
	@Override
	public void run() {
		
		InputStream is = null;
		WebCamUtils.CreateSocketResponse playbackSocket = null;
		AudioTrack at = null;
		// Stays true until a stream with a known type opens; if still true after a pass, the loop
		// stops without retrying and failure is reported.
		boolean bInitialPlayFailed = true;

		if (_recordPart != null){
			_recordPart.recordAudioInitialize(this);
		}
		
		Thread currThread = Thread.currentThread();
		
		while(true){

			try {
				// Opens the playback stream with the credentials; its Content-Type decides the
				// decoder below.
				playbackSocket = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
				
				is = playbackSocket.getInputStream();
				
				String strType = playbackSocket.getContentType();
				
				if (StringUtils.equals(strType, "Audio/PCM"))
					_mimeType = MIME_TYPE_PCM;
				else if (StringUtils.equals(strType, "Audio/G.711A"))
					_mimeType = MIME_TYPE_G711A;
				else if (StringUtils.equals(strType, "Audio/G.711Mu"))
					_mimeType = MIME_TYPE_G711U;
				
				int minSize = 0;
				
				if (StringUtils.equals(strType, "Audio/PCM")){
					
					int iSampleRate = 8000;
					// The value 2 matches AudioFormat's CHANNEL_CONFIGURATION_MONO and
					// ENCODING_PCM_16BIT.
					int channelConfig = 2;
					int encoding = 2;

					minSize = AudioTrack.getMinBufferSize(iSampleRate, channelConfig, encoding);
					
					// Buffer is at least 8000 bytes: at 8 kHz 16-bit mono (16000 bytes per
					// second), that is half a second of audio.
					int bufSize = (minSize > iSampleRate) ? minSize : iSampleRate;		
					
					at = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate,
							channelConfig, encoding, bufSize, AudioTrack.MODE_STREAM);
				    
				    at.play();
					
					// Kept at least PLAYBACK_PACKET_SIZE_BYTES so the fixed-length read always
					// fits.
					int audioBufSize = Math.max(minSize, PLAYBACK_PACKET_SIZE_BYTES);
					
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(audioBufSize);
					
				}
				else if (StringUtils.equals(strType, "Audio/G.711A") || StringUtils.equals(strType, "Audio/G.711Mu")){
					
					_mimeType = StringUtils.equals(strType, "Audio/G.711A") ? MIME_TYPE_G711A : MIME_TYPE_G711U;

					int iSampleRate = 8000;
					int channelConfig = 2;
					int encoding = 2;

					minSize = AudioTrack.getMinBufferSize(iSampleRate, channelConfig, encoding);
					int bufSize = (minSize > 8000) ? minSize : 8000;		
					at = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate,
							channelConfig, encoding, bufSize, AudioTrack.MODE_STREAM);
				    at.play();

					int audioBufSize = Math.max(minSize, PLAYBACK_PACKET_SIZE_BYTES);

					// One G.711 byte decodes to one sample, so the count read equals the number of
					// samples written.
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(audioBufSize);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(audioBufSize);
				}
				else {
					// unrecognized mime type
				}
				
				if (_mimeType != MIME_TYPE_UNKNOWN){
					bInitialPlayFailed = false;
					
					int iLength = PLAYBACK_PACKET_SIZE_BYTES;
					int read;
					
					while((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) {
						
						if (is != null){
							read = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iLength);
							
							// A short read is treated as end of stream and leaves the inner loop,
							// which leads to a reconnect.
							if (read < iLength)
								break;
						}
						else if (!_bIsRecordOn){
							// playback connection was closed for recording, reconnect it
							break;
						}
						else {
							// Record-only with playback closed: nothing is played and the
							// iteration just drives recording.
							read = 0;
						}

						if (!_bIsRecordOn){
							
							// In half duplex, playback takes over and the record socket is closed.
							if (!_bFullDuplex){
								
								// stop the record part
								_recordPart.recordSocketStop();
							}
							
							switch(_mimeType){
							
							case MIME_TYPE_PCM:
								// Without audio focus, data is still read but dropped, which keeps
								// the stream drained.
								if (_bAudioFocusGained)
									at.write(_playback_in_buf, 0, read);
								break;
		
							case MIME_TYPE_G711A:
								
								if (_bAudioFocusGained){
									G711.alaw2linear(_playback_in_buf, _playback_out_buf, read);
									at.write(_playback_out_buf, 0, read);
								}
								
								break;
								
							case MIME_TYPE_G711U:
								if (_bAudioFocusGained){
									G711.ulaw2linear(_playback_in_buf, _playback_out_buf, read);
									at.write(_playback_out_buf, 0, read);
								}
								break;
							}
						}

						if (_bIsRecordOn){

							if (!_bFullDuplex){
								
								// Closing playback sets the stream to null; later iterations take
								// the read-zero path, and once recording stops the null stream
								// breaks out so playback reconnects.
								if (playbackSocket != null){
									// shutdown the playback part
									CloseUtils.close(is);
									is = null;
									WebCamUtils.close(playbackSocket);
									playbackSocket = null;
								}
							}
							
							// Sends one microphone packet per iteration; false only when the
							// AudioRecord did not initialize.
							if (!_recordPart.recordSocketPlay()){
								// recording failed, end the thread
								break;
							}

							bInitialPlayFailed = false;
						}
					}
				}
			} catch(Exception e){
				Log.e(TAG, "exception", e);
			} finally {
				
				CloseUtils.close(is);
				is = null;
				
				WebCamUtils.close(playbackSocket);
				playbackSocket = null;
				
				if (at != null){
					try{
						at.stop();
						at.release();
					} catch(Exception e){
						
					}
					at = null;
				}
				

				try {
					// The flag is reset in a nested finally even if stopping or disposing the
					// recorder throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					_recordPart.recordSocketStop();
					_recordPart.recordAudioDispose();
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
			
			if (bInitialPlayFailed)
				break;
			
			// Otherwise a normal end of stream loops back and reconnects.
			if (!(_bIsPlaybackOn || _bIsRecordOn) || currThread.isInterrupted())
				break;	// done
			
		} // for playback while loop
		
		// Both directions share one thread, so both are reported failed or stopped together.
		if (bInitialPlayFailed){
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	/**
	 * Owns the microphone and the upload socket. recordSocketStop closes only the socket and keeps
	 * the AudioRecord, so a later recordSocketPlay reconnects with the same recorder;
	 * recordAudioDispose releases the microphone.
	 */
	public static class RecordPart implements RecordOnlyDelegate {

		AudioStub _parent;
		String _strUrlRecord;
		String _strUsername;
		String _strPassword;
		
		// for record
		// record in order to go through microphone
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;

		AudioRecord _record = null;

		int _recMinSize;

		short[] _record_in_buf;
		byte[] _record_out_buf;

		static final int PACKET_SIZE = 1448;
		
		public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword){
			_parent = parent;
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}
		
		@Override
		public void recordSocketStop() {
			
			if ((_recordOutputStream != null) || (_recordSocket != null)) {
				
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}

		/**
		 * No setup here; the recorder is created on the first recordSocketPlay.
		 */
		@Override
		public void recordAudioInitialize(AudioStub parent) {
			
		}
		
		@Override
		public void recordAudioDispose() {
			
			if (_record != null){

				try{
					_record.stop();
					_record.release();
				} catch(Exception e){
					
				}
				
				_record = null;
			}
		}

		@Override
		public boolean recordSocketPlay() throws Exception {

			boolean bRet = true;
			
			// Connects only when no socket exists, so the first call after recordSocketStop opens
			// a new POST.
			if (_recordSocket == null){
				
				if (_record == null){
					
					_recMinSize = AudioRecord.getMinBufferSize(8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					
					// Ensures the buffers hold at least PACKET_SIZE samples for the fixed-size
					// read.
					_recMinSize = Math.max(PACKET_SIZE, _recMinSize);

					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(2*_recMinSize);
					
					_record = new AudioRecord(
							MediaRecorder.AudioSource.MIC, 8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
					
					 _record.startRecording();
					 
					 // Returning false makes run() leave its loop without sending anything.
					 if (_record.getState() != android.media.AudioRecord.STATE_INITIALIZED){
						 bRet = false;
						 return bRet;
					}

				}

				URL uri = new URL(_strUrlRecord);
				boolean bIsSecured = uri.getProtocol().startsWith("https");

				String strIp = uri.getHost();
				int iPort = uri.getPort();
				if (iPort < 0){
					if (bIsSecured)
						iPort = 443;
					else
						iPort = 80;
				}

				// Rebuilds the request target, so /audio with query a=1 becomes /audio?a=1.
				String query = (uri.getQuery() != null) ? "?" + uri.getQuery() : "";
				String strPath = uri.getPath() + query;

				_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bIsSecured, WebCamUtils.CONN_TIMEOUT, 15000);

				_recordSocket.getInputStream();

				_recordOutputStream = _recordSocket.getOutputStream();
				
				StringBuilder sb = new StringBuilder();

				sb.append("POST " + strPath + " HTTP/1.1\r\n");
				sb.append("Content-Type: Audio/G.711A\r\n");
				// A large fixed Content-Length lets the body run as an open-ended stream of audio
				// bytes.
				sb.append("Content-Length: 9999999\r\n");
				
				String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
				// The Authorization header is sent only when a Basic string could be built.
				if (strBasicAuth != null){
					sb.append("Authorization: Basic ").append(strBasicAuth).append("\r\n");
				}

				sb.append("\r\n");

				_recordOutputStream.write(sb.toString().getBytes());
			}
			
			// read microphone samples and send them as G.711 a-law
			int audioSize = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE);

			// A-law gives one byte per sample, so 1448 samples become 1448 bytes sent.
			if (audioSize > 0) {

				G711.linear2alaw(_record_in_buf, 0, _record_out_buf, audioSize);
				_recordOutputStream.write(_record_out_buf, 0, audioSize);
			}
			
			return bRet;
		}
	}
}
