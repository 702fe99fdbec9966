/*
 * Streams G.711 μ-law audio from the camera's get_audio CGI to an AudioTrack and, while recording
 * is on, sends microphone audio back to its send_audio CGI over a hand-built HTTP POST. run()
 * drives both directions on one thread: each pass of the inner loop reads one 1448-byte playback
 * packet, plays it if allowed, then pushes one block of microphone samples. The AudioStub flags
 * for playback, recording, full duplex and audio focus are read on every pass. After a dropped
 * connection the outer loop reconnects only if a session had already started, and the final
 * notifications report either failure or a normal stop.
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

public class AudioIcyBoxIbCam200x extends AudioStub
{
	final static String TAG = AudioIcyBoxIbCam200x.class.getPackage().getName();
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
	 * Stays MIME_TYPE_UNKNOWN unless the playback response type is audio/basic; as a field, a
	 * value set on one connection survives a reconnect.
	 */
	int _mimeType = MIME_TYPE_UNKNOWN;
	/**
	 * Every playback read must fill exactly this many bytes, and a shorter read ends the
	 * connection; the record size is a lower bound for the microphone buffer.
	 */
	final static int PLAYBACK_PACKET_SIZE_BYTES = 1448;
	final static int RECORD_PACKET_SIZE_BYTES = 1448;

	final static int MIME_TYPE_UNKNOWN = 0;
	final static int MIME_TYPE_G711_ULAW = 1;
	
	public AudioIcyBoxIbCam200x(String strUrlRoot, String strUsername, String strPassword)
	{
		_strUrlPlayback = strUrlRoot+"/operator/get_audio.cgi?channel=1&audio=0";
		_strUrlRecord = strUrlRoot+"/operator/send_audio.cgi";
		_strUsername = strUsername;
		_strPassword = strPassword;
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
		int iMinRecBufferSize = 0;
		
		Thread currThread = Thread.currentThread();
		
		// Stays true until audio/basic playback is established or the record POST has been sent;
		// while true the do-while does not reconnect, and run() ends by reporting failure.
		boolean bInitialPlayFailed = true;
		do
		{
			try
			{
				socketResponse1 = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
				is1 = socketResponse1.getInputStream();
				
				String strType = socketResponse1.getContentType();
				if (StringUtils.equals(strType,"audio/basic"))
				{
					final int SAMPLE_RATE = 8000;
					_mimeType = MIME_TYPE_G711_ULAW;
					int iMinBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// The track buffer is the larger of the platform minimum and 8000 bytes, which
					// is at least half a second of 16-bit mono at 8000 Hz.
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            SAMPLE_RATE,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            iMinBufferSize>SAMPLE_RATE?iMinBufferSize:SAMPLE_RATE,
                            AudioTrack.MODE_STREAM);
					audioTrack.play();
					
					// The buffers must hold at least one 1448-byte packet, since each read asks
					// for that many bytes.
					iMinBufferSize = Math.max(iMinBufferSize, PLAYBACK_PACKET_SIZE_BYTES);
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iMinBufferSize);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iMinBufferSize);
				}
				
				// On a first connection, any other content type leaves _mimeType unknown, and the
				// else branch leaves the do-while with bInitialPlayFailed still true.
				if (_mimeType != MIME_TYPE_UNKNOWN)
				{
					bInitialPlayFailed = false;

					while (_bIsPlaybackOn || _bIsRecordOn)
					{
						if (currThread.isInterrupted())
						{
							break;
						}

						// The playback stream is read even when output is muted, which keeps the
						// connection flowing and also paces the record side below.
						int iNumRead = ResourceUtils.readIntoBuffer(is1, _playback_in_buf, 0, PLAYBACK_PACKET_SIZE_BYTES);
						if (iNumRead < PLAYBACK_PACKET_SIZE_BYTES)
						{
							break;
						}
						
						// When recording without full duplex the packet is discarded rather than
						// played. Decoding also needs audio focus. One μ-law byte expands to one
						// 16-bit sample, so iNumRead bytes give iNumRead samples.
						if (!_bIsRecordOn || _bFullDuplex)
						{
							switch (_mimeType)
							{
							case MIME_TYPE_G711_ULAW:
								if (_bAudioFocusGained)
								{
									G711.ulaw2linear(_playback_in_buf, _playback_out_buf, iNumRead);
									audioTrack.write(_playback_out_buf, 0, iNumRead);
								}
								break;
							}
						}
						
						if (_bIsRecordOn)
						{
							// The record side is set up lazily the first time recording is seen
							// on, and is torn down only in finally, so it lasts as long as the
							// current playback connection.
							if (socket2 == null)
							{
								if (audioRecord == null)
								{
									int iRecSampleRate = 8000;
									iMinRecBufferSize = AudioRecord.getMinBufferSize(iRecSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
									iMinRecBufferSize = Math.max(RECORD_PACKET_SIZE_BYTES, iMinRecBufferSize);
									_record_in_buf = AudioUtils.getRecordInputBuffer(iMinRecBufferSize);
									_record_out_buf = AudioUtils.getRecordOutputBuffer(iMinRecBufferSize*4);
									audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
											iRecSampleRate,
						                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
						                    AudioFormat.ENCODING_PCM_16BIT,
						                    iMinRecBufferSize);
									
									// If the microphone cannot be opened, it is released and
									// reported, and continue moves on to the next playback packet;
									// a later pass with recording still on tries again.
									if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
									{
										audioRecord.release();
										audioRecord = null;
										notifyRecordFailed();
										continue;
									}
									audioRecord.startRecording();
								}

								URL url2 = new URL(_strUrlRecord);
								boolean bSsl = url2.getProtocol().startsWith("https");
								String strIp = url2.getHost();
								int iPort = url2.getPort();
								if (iPort < 0)
								{
									if (bSsl)
									{
										iPort = 443;
									}
									else
									{
										iPort = 80;
									}
								}

								String strQry = url2.getQuery()!=null?"?"+url2.getQuery():"";
								String strPath = url2.getPath()+strQry;

								socket2 = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
								socket2.getInputStream();
								os2 = socket2.getOutputStream();
								
								StringBuilder sb2 = new StringBuilder();
							    // The request declares a body far larger than any single write,
							    // because the body is streamed packet by packet for as long as
							    // recording lasts.
							    sb2.append("POST "+strPath+" HTTP/1.0\r\n");

							    String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							    if (strBasicAuth != null)
							    {
							    	sb2.append("Authorization: Basic ").append(strBasicAuth).append("\r\n");
							    }
							    
								sb2.append("Accept: */*\r\n");
								sb2.append("Host: " +strIp+"\r\n");
								sb2.append("User-Agent: CamViewer Http\r\n");
								sb2.append("Content-Length: 9995999\r\n");
								sb2.append("\r\n");
							    byte b[] = sb2.toString().getBytes();
							    os2.write(b);

							    // A sent record request also counts as a started session for the
							    // reconnect rule.
							    bInitialPlayFailed = false;
							}

							// Each μ-law byte encodes one sample, so iRead samples become exactly
							// iRead bytes on the socket.
							int iRead = AudioStub.audioRecordReadShort(audioRecord, this, _record_in_buf, iMinRecBufferSize);
							if (iRead > 0)
							{
								G711.linear2ulaw(_record_in_buf, 0, _record_out_buf, iRead);
								os2.write(_record_out_buf, 0, iRead);
							}
						}
					}
				}
				else
				{
					break;
				}
			}
			catch (Exception e)
			{
				// Errors, including a dropped stream, are only logged; finally then frees
				// everything, and the loop condition decides whether to reconnect.
				Log.e(TAG, "exception", e);
			}
			finally
			{
				// Everything is released and nulled so the next attempt starts fresh; stop and
				// release errors are swallowed so that cleanup always reaches the sockets.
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
		
		// Both directions are reported together: failure if no session ever started, otherwise a
		// normal stop.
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
}
