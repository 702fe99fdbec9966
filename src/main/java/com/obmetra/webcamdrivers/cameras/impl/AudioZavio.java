/*
 * Carries two-way camera audio: incoming mu-law blocks are decoded into an AudioTrack, and
 * microphone samples are mu-law encoded and POSTed to the record URL. run() owns the lifecycle. It
 * creates the track, loops while the inherited playback or record flags stay on, and then releases
 * both devices and reports stopped or failed. addPlaybackG711Block depends on run() having created
 * track and _playback_out_buf, and drops blocks until then.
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
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioZavio extends AudioStub {
  
  static final String TAG = AudioZavio.class.getPackage().getName();
  String _strUrlRecord;
  String _strUsername;
  String _strPassword;
  
  int _recMinSize;
  short[] _record_in_buf;
  byte[] _record_out_buf;

  short[] _playback_out_buf;

  /**
   * Samples read per outgoing packet; also the floor for _recMinSize.
   */
  static final int PACKET_SIZE = 1000;
  /**
   * Each packet is sent as this prefix, the mu-law bytes, then the postfix, forming one multipart
   * part.
   */
  static final String PACKET_PREFIX = "--myboundary\r\nContent-Type: audio/wav\r\n";
  static final String PACKET_POSTFIX = "\r\n--myboundary\r\n";

  
  // ------------------------------------------------------------------------
  AudioTrack track = null;

  public AudioZavio(
      String strRecordUrl,
      String strUsername, String strPassword) {
    _strUrlRecord = strRecordUrl;
    _strUsername = strUsername;
    _strPassword = strPassword;
  }

  /**
   * Drops the block when recording in half-duplex mode, before run() has built the track, or
   * without audio focus. Mu-law uses one byte per sample, so iLength bytes decode into iLength
   * shorts, and that count is written to the track.
   */
  public void addPlaybackG711Block(byte[] buf, int iOffset, int iLength) {
    if (_bIsRecordOn && !_bFullDuplex) return;

    if (track == null) return;
    if (!_bAudioFocusGained) return;
    
    G711.ulaw2linear(buf, _playback_out_buf, iLength);
    track.write(_playback_out_buf, 0, iLength);
  }
  
  // ------------------------------------------------------------------------
  @Override
  public void run() {
    Socket recordSocket = null;
    OutputStream recordOutputStream = null;
    boolean bInitialPlayFailed = false;

    AudioRecord record = null;
    
    
    int minSize = AudioTrack.getMinBufferSize(
        8000, 
        AudioFormat.CHANNEL_CONFIGURATION_MONO, 
        AudioFormat.ENCODING_PCM_16BIT);

    track = new AudioTrack(
        AudioManager.STREAM_MUSIC,
        8000,
        AudioFormat.CHANNEL_CONFIGURATION_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        minSize > 8000 ? minSize : 8000, 
        AudioTrack.MODE_STREAM);
    track.play();
    
    // The playback buffer is sized from at least 2048, independent of the track's own buffer size.
    if (minSize <= 2048) minSize = 2048;
    _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
    
    Thread currThread = Thread.currentThread();
    
    // After an exception, the outer loop restarts the session unless setup never completed or both
    // flags are off.
    do {
      try {
        while (true) {
          if (!_bIsPlaybackOn && !_bIsRecordOn) break;
          if (currThread.isInterrupted()) break;

          if (_bIsRecordOn) {
            if (recordSocket == null) {
              if (record == null) {
                // Stays true until the request header is written, so a failure or break during
                // setup ends the outer loop and reports failure.
                bInitialPlayFailed = true;
                _recMinSize = AudioRecord.getMinBufferSize(
                    8000, 
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                    AudioFormat.ENCODING_PCM_16BIT);
                _recMinSize = Math.max(PACKET_SIZE, _recMinSize);
                _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
                
                record = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        _recMinSize);
                
                record.startRecording();
                // Leaves the inner loop with bInitialPlayFailed still true, so no retry follows.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) break;
              }

              // Record connect code here
              
              URL url = new URL(_strUrlRecord);
              
              boolean bSsl = url.getProtocol().startsWith("https");
              
              String strIp = url.getHost();
              int iPort = url.getPort();
              // A URL without an explicit port falls back to 443 for https and 80 otherwise.
              if (iPort < 0) {
                if (bSsl)
                  iPort = 443;
                else
                  iPort = 80;
              }
              
              String query = url.getQuery() != null ? "?" + url.getQuery() : "";
              String strPath = url.getPath() + query;
              
              recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);

              recordSocket.getInputStream();
              recordOutputStream = recordSocket.getOutputStream();
              
              StringBuilder sbReq = new StringBuilder();
              sbReq.append("POST " + strPath + " HTTP/1.0" + "\r\n");
              sbReq.append("Content-Type: multipart/form-data; boundary=--myboundary" + "\r\n");
              // The fixed length is 1055, which equals a full 1000-byte packet plus the 39-byte
              // prefix and 16-byte postfix.
              sbReq.append("Content-Length: 1055" + "\r\n");
              
              String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
              if (strAuth != null) {
                sbReq.append("Authorization: Basic "+strAuth+"\r\n");
              }
              sbReq.append("\r\n");
              
              recordOutputStream.write(sbReq.toString().getBytes());
              
              bInitialPlayFailed = false;
            }
            
            // After one packet is sent, the socket is closed and nulled, so the next iteration
            // reconnects and sends a fresh header. This gives one HTTP request per packet.
            int iSamples = AudioStub.audioRecordReadShort(record, this, _record_in_buf, PACKET_SIZE);
            if (iSamples > 0) {
              G711.linear2ulaw(_record_in_buf, 0, _record_out_buf, iSamples);
              
              recordOutputStream.write(PACKET_PREFIX.getBytes());
              recordOutputStream.write(_record_out_buf, 0, iSamples);
              recordOutputStream.write(PACKET_POSTFIX.getBytes());
              
              CloseUtils.close(recordOutputStream); recordOutputStream = null;
              CloseUtils.close(recordSocket); recordSocket = null;
            }
          } else {
            // With only playback on, this thread just idles, and decoding happens in
            // addPlaybackG711Block on the caller's thread.
            Thread.sleep(250);
          }

        }
      } catch (Exception ex) {
        Log.e(TAG, "exception", ex);
      } finally {
        // Runs on every exit from the inner loop, so a socket is never carried into the next outer
        // iteration.
        CloseUtils.close(recordOutputStream); recordOutputStream = null;
        CloseUtils.close(recordSocket); recordSocket = null;
      }

    } while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());
    

    // Teardown errors are ignored so that the recorder is still released and listeners are still
    // notified.
    if (track != null) {
      try {
        track.stop();
        track.release();
      } catch (Exception ex) {}
      track = null;
    }

    if (record != null) {
      try {
        record.stop();
        record.release();
      } catch (Exception ex) {}
    }

    // A session that never finished setup is reported as failed for both directions, and any other
    // exit is reported as stopped.
    if (bInitialPlayFailed) {
      notifyPlaybackFailed();
      notifyRecordFailed();
    } else {
      notifyPlaybackStopped();
      notifyRecordStopped();
    }
  }
}
