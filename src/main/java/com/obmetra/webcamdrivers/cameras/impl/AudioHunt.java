/*
 * Carries two-way audio between the device and a network camera. Playback opens an HTTP audio
 * stream, reads framed packets, turns G.711 mu-law bytes into 16-bit PCM and writes them to an
 * AudioTrack. Recording reads 16-bit PCM from the microphone, encodes it to mu-law and sends it in
 * framed chunks after a GET request that is written by hand over a raw socket. run() first works
 * out the codec, then loops until interrupted. When the inherited full-duplex flag is off, it
 * closes one direction before opening the other. After a failure it reconnects only if some
 * connection has worked before.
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
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioHunt extends AudioStub {
	static final String TAG = AudioHunt.class.getPackage().getName();

	public static final int MIME_TYPE_UNKNOWN	= 0;
	public static final int MIME_TYPE_G711_ULAW	= 2;
	public static final int MIME_TYPE_G726_24K	= 7;
	public static final int MIME_TYPE_G726_32K	= 8;

	/**
	 * Zero means the codec has not been probed yet; once set, it is not reset, so the probe runs
	 * at most once per instance.
	 */
	int mimeType	= MIME_TYPE_UNKNOWN;
	int _mimeTypeDefault	= MIME_TYPE_G711_ULAW;
	
	short[] _playback_out_buf;
	byte[] _playback_in_buf;
	
	short[] _record_in_buf;
	byte[] _record_out_buf;
	
	String _strUrlRoot;
	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;

	static final byte[] RECORD_START_HEADER = new byte[] {
		0x33, 0x32, 0x39, 0x37, 0x14, 0x0B, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x02, 0x41, 0x00
	};

	static final byte[] RECORD_AUDIO_HEADER = new byte[] {
		0x33, 0x32, 0x39, 0x37, 0x14, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0A, 0x00, 0x00,
		0x00, 0x00, 0x02, 0x00
	};
		
	/**
	 * Only derives the playback and record URLs from the root; no connection is made here.
	 */
	public AudioHunt(String strUrlRoot, String strUsername, String strPassword) {
		_strUrlRoot = strUrlRoot;
		_strUrlPlayback	= _strUrlRoot + "/GetStream.cgi?Audio=0";
		_strUrlRecord = _strUrlRoot + "/Chatting.cgi?Chatting=1";
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
	public void setDefaultMimeType(int iMimeType) {
		_mimeTypeDefault	= iMimeType;
	}
		
	/**
	 * Reads a 20-byte header, then its payload into bufSrc, and returns the payload length. It
	 * returns -1 for a short header or one not starting with '3','2', -9 when the payload would
	 * not fit bufSrc, and -10 when the stream ends before the payload does.
	 */
	int getPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pType) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		int iLength = -1;
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 20);
		if (iRead >= 20) {
			if ((buf[0] == '3') && (buf[1] == '2')) {
				// The byte at offset 5 is the packet type that run() tests against 5.
				int iType = buf[5];
				if (pType != null)
					pType.set(iType);
				
				// Example: a field of 2560 at offset 12 gives 2560>>1 = 1280 payload bytes.
				iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 12);
				iLength	= (iLength >> 1)&0x00FFFFFF; //halve the length field, keep the low 24 bits
				if (iLength > bufSrc.length)
					iLength = -9;
				else {
					iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
					if (iRead < iLength)
						iLength = -10;
				}
			}
		}
		return iLength;
	}
	
	@Override
	public void run() {
		InputStream is	= null;
		WebCamUtils.CreateSocketResponse sr = null;
		
		AudioTrack track = null;
		
		AudioRecord record = null;
		Socket socketRecord = null;
		OutputStream osRecordRequest = null;
		
		boolean bInitialPlayFailed	= true;
		Thread currThread	= Thread.currentThread();
		
		while (true) {
			int recMinSize = 0;
			try {
				// If the query fails or has no Audio_Type, mimeType stays at the default.
				if (mimeType==MIME_TYPE_UNKNOWN) {
					mimeType	= _mimeTypeDefault;
					
					String strUrlQuery = _strUrlRoot + "/GetMultimedia.cgi";
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrlQuery, _strUsername, _strPassword, 15000);
					if (strHtml != null) {
						int iStart = StringUtils.indexOf(strHtml, "Audio_Type=", 0, true);
						if (iStart > 0) {
							int iEnd = strHtml.indexOf("<", iStart);
							strHtml = strHtml.substring(iStart, iEnd);
							// If parsing yields 0, the check below ends run() with failure
							// notifications.
							mimeType	= StringUtils.toint(strHtml, 0);
						}
					}
				}
				
				if (mimeType == MIME_TYPE_UNKNOWN)
					break;
				
				ThreadLocalVariables.getPtrInteger();
				
				while (!currThread.isInterrupted()) {
					int iRead = -1;
					boolean bError = false;

					if (!_bIsRecordOn || _bFullDuplex) { //don't do playback if recording and it's half duplex
						// In half duplex, leaving record mode drops the record socket before
						// playback reconnects.
						if ((socketRecord != null) && !_bFullDuplex) {
							CloseUtils.close(osRecordRequest);
							osRecordRequest = null;

							CloseUtils.close(socketRecord);
							socketRecord = null;
						}

						if (_bIsPlaybackOn && (sr == null)) {
							// The track and its buffers are made once per try block and reused
							// while it lasts.
							if (track==null) {
								switch (mimeType) {
									case MIME_TYPE_G711_ULAW: {
										final int SAMPLE_RATE = 8000;
										int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										// The buffer is at least 8000 bytes, which holds 4000
										// samples, or half a second of mono audio at 8 kHz.
										track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize>SAMPLE_RATE ? minSize : SAMPLE_RATE, AudioTrack.MODE_STREAM);
										track.play();
										
										_playback_out_buf	= AudioUtils.getMicrophoneOutputBuffer(minSize);
										_playback_in_buf	= AudioUtils.getMicrophoneInputBuffer(minSize);
										}
										break;
									default:
										//not supported
										bError = true;
										break;
								}
								// This break leaves the play loop. Because no connection has
								// succeeded yet, run() then reports failure instead of retrying.
								if (bError)
									break;
							}

							String strUrl = _strUrlPlayback;
							sr = WebCamUtils.createSocketResponse(strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
							is = sr.getInputStream();

							iRead = getPacket(is, _playback_in_buf, null);
							if (iRead < 21) { //first packet must hold at least 21 bytes
								bError = true;
								break;
							}
							bInitialPlayFailed = false;
						}

						if (sr != null) {
							Ptr<Integer> pType	= new Ptr<>();
							iRead = -1;
							for (int i=0; i<2; i++) { //must find an audio packet within two loops
								iRead = getPacket(is, _playback_in_buf, pType);
								if (iRead < 0)
									break;
								if (pType.get()==5)
									break;
							}

							if (iRead < 0) {
								bError = true;
								break;
							}
							// A non-audio packet on the second try counts as a stream error and
							// forces a reconnect.
							if (pType.get()==5) {
								switch (mimeType) {
									case MIME_TYPE_G711_ULAW:
										// Without audio focus, the packet is still read so the
										// stream keeps draining, but it is dropped.
										if (_bAudioFocusGained) {
											G711.ulaw2linear(_playback_in_buf, _playback_out_buf, iRead);
											// Each mu-law byte decodes to one 16-bit sample, so
											// iRead bytes become iRead samples.
											track.write(_playback_out_buf, 0, iRead);
										}
										break;
									case MIME_TYPE_G726_24K:
									case MIME_TYPE_G726_32K:
									default:
										//not supported
										break;
								}
							}
							else {
								bError = true;
								break;
							}
						}						
					}
										
					if (bError)
						break;

					
					if (_bIsRecordOn) {
						if (!_bFullDuplex && (sr!=null)) { //are we recording (and playback was on when the recording started) and it's half duplex?
							CloseUtils.close(is);
							is = null;
							WebCamUtils.close(sr);
							sr = null;
						}

						if (socketRecord == null) {
							if (record==null) {
								recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
								// Keeps at least 1280 bytes so that a 1280-sample read has room in
								// the input buffer.
								recMinSize = Math.max(1280, recMinSize);
								
								_record_in_buf	= AudioUtils.getRecordInputBuffer(recMinSize);
								
								_record_out_buf	= AudioUtils.getRecordOutputBuffer(recMinSize*4);
								
								record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recMinSize);
								if (record.getState() != AudioRecord.STATE_INITIALIZED)  {
									record.release();
									record = null;
									notifyRecordFailed();
									// Retries on the next pass of the play loop; the socket is not
									// opened while the recorder is missing.
									continue;
								}
								record.startRecording();
							}
							
							URL url = new URL(_strUrlRecord);
							
							String strIp = url.getHost();
							int iPort = url.getPort();
							// An URL with no explicit port returns -1, so 80 is used.
							if (iPort<0)
								iPort = 80;
					
							String query	= url.getQuery();
							if (query!=null)
								query	= "?"+query;
							else
								query	= "";
							
							// For the default record URL this gives "/Chatting.cgi?Chatting=1".
							String strPath = url.getPath()+query;
							
							// A raw socket keeps the GET request open, so audio frames can follow
							// it on the same output stream.
							socketRecord = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, 15000);
							InputStream isRecordRequest = socketRecord.getInputStream();
							osRecordRequest = socketRecord.getOutputStream();
							
							StringBuilder sbu	= new StringBuilder();
							sbu.append("GET "+strPath+" HTTP/1.1\r\n");
							String strAuthString = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							if (strAuthString!=null)
								sbu.append("Authorization: Basic ").append(strAuthString).append("\r\n");
							sbu.append("\r\n");
							
							osRecordRequest.write(sbu.toString().getBytes());
							
							byte[] buf = ResourceUtils.getReadBuf();
							// One read takes in the camera's reply; its contents are not checked
							// before the start header is sent.
							iRead	= isRecordRequest.read(buf);
							
							osRecordRequest.write(RECORD_START_HEADER);
							
							bInitialPlayFailed = false;
						}
						
						int iSamples	= audioRecordReadShort(record, this, _record_in_buf, 1280); //header declares 1280 bytes of payload
						if (iSamples>0) {
							// One mu-law byte per sample, so iSamples bytes are sent after each
							// audio header.
							G711.linear2ulaw(_record_in_buf, 0, _record_out_buf, iSamples);
							
							osRecordRequest.write(RECORD_AUDIO_HEADER);
							osRecordRequest.write(_record_out_buf, 0, iSamples);
						}
					}

				} //while play loop
			} //try
			catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			}
			finally {
				// Cleanup runs after any exit from the play loop, whether by error, interruption
				// or exception, so each retry starts with no streams, track or recorder.
				CloseUtils.close(is);
				is	= null;
				WebCamUtils.close(sr);
				sr	= null;
				
				if (track!=null) {
					try {
						track.stop();
						track.release();
					} catch (Exception ex) {
					}
					track = null;
				}
				
				if (record!=null) {
					try {
						record.stop();
						record.release();
					} catch (Exception ex) {
					}
					record	= null;
				}
				
				CloseUtils.close(osRecordRequest);
				osRecordRequest	= null;
				
				CloseUtils.close(socketRecord);
				socketRecord	= null;				
			}
			
			//reconnect while audio is still wanted
			if (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted())
				continue;
			break;
		}
		
		// The failure notifications are sent only when no playback or record connection ever
		// succeeded.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

}
