/*
 * Streams two-way audio with a network camera over HTTP. A worker loop pulls PCM blocks from the
 * camera's audio CGI and plays them on an AudioTrack, and it captures microphone PCM and posts it
 * back to the same CGI as fixed-size multipart parts. The flags inherited from AudioStub (playback
 * on, record on, full duplex, audio focus) are read on every pass, so another thread switches
 * modes by setting them. In half duplex, opening one direction first closes the other. The outer
 * loop keeps reconnecting while a connection has been made at least once, a direction is still on
 * and the thread is not interrupted, then it reports either stopped or failed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The constructor only stores credentials and builds URLs; all devices and connections are created
 * and released inside run.
 */
public class AudioTrendNet422Series extends AudioStub {
  static final String TAG = AudioTrendNet422Series.class.getPackage().getName();

  public static int SOURCE_SAMPLE_RATE = 8000;
  public static int SOURCE_DEC_BITS = 16;

  // header placed in front of every 4000 byte block of recorded PCM data
  static final byte[] AUDIO_RECORD_HEADER = new byte[]{
    // boundary
    '-', '-', 'F', 'I', 'T', 'I', 'V', 'I', 'S', 'I', 'O', 'N', '_', 'M', 'E', 'D', 'I', 'A', 'C', 'G', 'I', '\r', '\n',
    // part header
    'C', 'o', 'n', 't', 'e', 'n', 't', '-', 'L', 'e', 'n', 'g', 't', 'h', ':', ' ', '4', '0', '2', '8', '\r', '\n',
    // body separator
    '\r', '\n',
    // binary block header
    0, 0, 0, 0, (byte) 0xA0, 0x0F, 0, 0, 'A', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x12, (byte) 0xD2, 0x07,
    0, 0, 0, 0, 0
  };

  /**
   * Stereo detection state: -1 until the first large enough playback block is examined, then 1
   * when left and right samples matched and 0 otherwise. Nothing in this class resets it, so the
   * decision holds for the object's life.
   */
  int _iIsStereoOutput = -1;
  /**
   * Count of PCM bytes already placed after the header in _record_out_buf for the block being
   * filled; reset to 0 on each new record connection and after each 4000-byte send.
   */
  int _iRecordCurrIndex;
  String _strUrlRoot, _strUrlAudio, _strUrlRecordCheck;
  String _strUsername, _strPassword;
  ArrayList<Header> _recordHeaders;
  byte[] _in_buf, _record_out_buf;
  protected Socket _recordSocket;
  protected OutputStream _recordOutputStream;

  public AudioTrendNet422Series(String strUrlRoot, String strUsername, String strPassword) {
    _strUrlRoot = strUrlRoot;
    _strUrlAudio = _strUrlRoot + "/cgi/audio/audio.cgi?type=PCM";
    _strUrlRecordCheck = _strUrlRoot + "/cgi/query/query.cgi?talking";
    _strUsername = strUsername;
    _strPassword = strPassword;

    _recordHeaders = new ArrayList<Header>();
    _recordHeaders.add(new Header("Content-Type", "multipart/mixed;boundary=myboundary"));
  }

  @Override
  public void run() {
    WebCamUtils.CreateSocketResponse playbackSocketResponse = null;
    InputStream is = null;
    AudioTrack audioTrack = null;
    AudioRecord audioRecord = null;
    Thread currThread = Thread.currentThread();
    int iMinBufSize;
    boolean fail = true;
    do {
      try {

        iMinBufSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Raise the playback buffer to at least 8000 bytes, which is half a second of 8 kHz 16-bit
        // mono audio.
        if (iMinBufSize < 8000) iMinBufSize = 8000;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                SOURCE_SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                iMinBufSize,
                AudioTrack.MODE_STREAM);
        audioTrack.play();

        // allocate the record buffers, if supported
        iMinBufSize = 0;
        if ( SystemFeatureUtils.hasSystemFeatureUsingCache(PackageManager.FEATURE_MICROPHONE) ) {
          iMinBufSize = AudioRecord.getMinBufferSize(8000,
                  AudioFormat.CHANNEL_CONFIGURATION_MONO,
                  AudioFormat.ENCODING_PCM_16BIT);
          // The buffer holds the fixed header followed by one 4000-byte PCM block. The header is
          // copied once here and stays intact because recorder reads always start after it.
          _record_out_buf = AudioUtils.getRecordOutputBuffer(Math.max(iMinBufSize, AUDIO_RECORD_HEADER.length+4000));
          System.arraycopy(AUDIO_RECORD_HEADER, 0, _record_out_buf, 0, AUDIO_RECORD_HEADER.length);
          audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                  8000,
                  AudioFormat.CHANNEL_CONFIGURATION_MONO,
                  AudioFormat.ENCODING_PCM_16BIT,
                  iMinBufSize);
          audioRecord.startRecording();
          // This break leaves the outer do-while, so an uninitialized recorder ends the thread
          // once the finally block has cleaned up. On the first pass fail is still true, so
          // failure is reported.
          if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            break;
        }

        // Thread-local holder through which getNextBoundaryBlock reports the length of the block
        // it returns.
        Ptr<Integer> resultLength = ThreadLocalVariables.getPtrInteger();
        while (!currThread.isInterrupted()) {
          // The playback branch runs when recording is off, or in full duplex, where both
          // directions are served on each pass.
          if (!_bIsRecordOn || _bFullDuplex ) {
            // In half duplex the record connection is closed before playback is opened; it is
            // reopened when recording turns on again.
            if( _recordSocket != null && !_bFullDuplex){
              CloseUtils.close(_recordOutputStream);
              _recordOutputStream = null;
              CloseUtils.close(_recordSocket);
              _recordSocket = null;
            }
            if (_bIsPlaybackOn && playbackSocketResponse == null) {
              playbackSocketResponse = WebCamUtils.createSocketResponse(_strUrlAudio, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
              is = playbackSocketResponse.getInputStream();
              // A successful connection clears fail, which lets the outer loop reconnect after
              // later errors instead of reporting failure.
              fail = false;
            }
            if (playbackSocketResponse != null) {
              _in_buf = AudioUtils.getNextBoundaryBlock(is, resultLength);
              // A null block means the stream ended. The break leaves only the inner loop, and the
              // outer loop then decides whether to reconnect.
              if (_in_buf == null)
                break;
              // Without audio focus, blocks are still read, so the stream keeps draining, but
              // nothing is played.
              if (_bAudioFocusGained) {
                if (resultLength.get() > 500 && _iIsStereoOutput < 0) {
                  // treat as stereo only if the first 20 frames have identical left and right samples
                  if (resultLength.get() >= 5000) {
                    _iIsStereoOutput = 1;
                    // Each frame is 4 bytes after the 28-byte block header, with i at the left
                    // 16-bit sample and j at the right. The first pass compares bytes 28-29 with
                    // 30-31, and the twentieth compares 104-105 with 106-107.
                    for (int i = 28, j = 30, iIx = 0; iIx < 20; iIx++, i += 4, j += 4) {
                      if (_in_buf[i] != _in_buf[j] ||
                              _in_buf[i + 1] != _in_buf[j + 1]) {
                        _iIsStereoOutput = 0;
                        break;
                      }

                    }
                  } else
                    _iIsStereoOutput = 0;
                }
                if (_iIsStereoOutput == 1) {
                  // The first 28 bytes of each block are skipped. The mono result is written from
                  // the same offset, using the byte length the helper returns.
                  int iOldLength = resultLength.get() - 28;
                  int iLength = AudioUtils.subsamplePcmStereoToMono(_in_buf, 28, iOldLength);
                  audioTrack.write(_in_buf, 28, iLength);
                } else {
                  audioTrack.write(_in_buf, 28, resultLength.get() - 28);
                }
              }

            }
          }
          if (_bIsRecordOn && audioRecord != null) {
            // In half duplex the playback stream is closed before recording; in full duplex it
            // stays open alongside the upload.
            if( !_bFullDuplex && playbackSocketResponse != null){
              CloseUtils.close(is);
              is = null;
              WebCamUtils.close(playbackSocketResponse);
              playbackSocketResponse = null;
            }
            if (_recordSocket == null) {
              // The upload uses a raw socket with a hand-written POST that carries no
              // Content-Length, so the body is an open-ended stream of multipart parts.
              _recordSocket = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
              _recordOutputStream = _recordSocket.getOutputStream();
              StringBuilder sb = new StringBuilder();
              sb.append("POST /cgi/audio/audio.cgi?type=PCM HTTP/1.1\r\n");
              String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
              if (strAuth != null)
                sb.append("Authorization: Basic ").append(strAuth).append("\r\n");
              sb.append("Content-Type: multipart/mixed;boundary=myboundary\r\n\r\n");

              _recordOutputStream.write(sb.toString().getBytes());
              _iRecordCurrIndex = 0;
              fail = false;
            }
            // Reads never cross the 4000-byte block end. For example, with a 640-byte minimum
            // buffer, six reads fill 3840 bytes, and the seventh asks for min(160, 640) = 160 and
            // completes the block.
            int iNeeded = Math.min(4000 - _iRecordCurrIndex, iMinBufSize);
            int iRead = audioRecord.read(_record_out_buf, AUDIO_RECORD_HEADER.length + _iRecordCurrIndex, iNeeded);
            _iRecordCurrIndex += iRead;
            if (iRead < 0)
              notifyRecordFailed();
            else {
              // A full block is sent with the header in front of it as one multipart part. A
              // failed write is reported, but the index is still reset and the loop continues.
              if (_recordSocket != null && _iRecordCurrIndex >= 4000) {
                try {
                  _recordOutputStream.write(_record_out_buf, 0, AUDIO_RECORD_HEADER.length + 4000);
                  _recordOutputStream.flush();
                } catch (Exception exc) {
                  notifyRecordFailed();
                }
                _iRecordCurrIndex = 0;
              }
            }
          }
        }
      } catch (Exception exc) {
        Log.e(TAG, "exception", exc);
      } finally {
        // This runs on every exit from a pass, including breaks and exceptions, and releases both
        // devices and both connections so the next pass starts from scratch.
        CloseUtils.close(is);
        is = null;
        WebCamUtils.close(playbackSocketResponse);
        playbackSocketResponse = null;
        if (audioTrack != null) {
          try {
            audioTrack.stop();
            audioTrack.release();
          } catch (Exception exc) {
          }
          audioTrack = null;
        }
        if (audioRecord != null) {
          try {
            audioRecord.stop();
            audioRecord.release();
          } catch (Exception exc) {
          }
          audioRecord = null;
        }
        CloseUtils.close(_recordOutputStream);
        _recordOutputStream = null;
        CloseUtils.close(_recordSocket);
        _recordSocket = null;
      }
    } while (!fail && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());

    // fail is still true only if no connection was opened in any pass.
    if (fail) {
      notifyPlaybackFailed();
      notifyRecordFailed();
    } else {
      notifyPlaybackStopped();
      notifyRecordStopped();
    }

  }

}
