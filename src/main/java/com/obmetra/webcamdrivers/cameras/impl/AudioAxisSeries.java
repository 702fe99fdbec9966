/*
 * Streams two-way camera audio on a worker thread. Playback opens an HTTP audio stream, decodes it
 * as 16-bit PCM or u-law, and plays it through an AudioTrack. Recording captures the microphone at
 * 8000 Hz, encodes it to u-law, and writes it as the body of an HTTP POST over a raw socket. Flags
 * inherited from AudioStub steer each pass: the playback and record flags pick the direction, and
 * the full-duplex flag decides whether both sockets may be open together. After any error the
 * finally block tears everything down, and the outer loop reconnects unless no connection ever
 * succeeded.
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
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/*
    Axis audio: playback is read from an HTTP audio stream,
    recording is sent as u-law over an HTTP POST.
 */
public class AudioAxisSeries extends AudioStub {

    /**
     * Codes taken from the playback Content-Type header: audio/raw maps to PCM, and audio/basic or
     * audio/PCMU map to BASIC. Any other type stays UNKNOWN, which stops playback with an error.
     */
    static final int MIME_TYPE_UNKNOWN   = 0x00;
    static final int MIME_TYPE_PCM       = 0x01;
    static final int MIME_TYPE_BASIC     = 0x02;

    String _strUrlPlayback;
    String _strUrlRecord;
    String _strUsername;
    String _strPassword;

    SetupRecordCallback _setupRecordCallback;

    /**
     * This value is only compared against MIME_TYPE_UNKNOWN. Any other value lets recording start,
     * and the POST always declares audio/basic whatever is stored here.
     */
    int    _iRecordMimeType = MIME_TYPE_UNKNOWN;
    /**
     * Samples requested from the recorder on each pass. At one u-law byte per sample, 240 samples
     * go out as 240 bytes. A shorter read drops the whole frame.
     */
    int    _iRecordSampleSize = 240; // 30ms at 8kHz

    /**
     * run calls this when the record URL or MIME type is still unset, then checks both fields
     * again. An implementation must therefore set them, for example through initializeRecord, or
     * the pass ends with an error.
     */
    public interface SetupRecordCallback {
        public void setupRecordAudioAxis();
    }


    /**
     * The record MIME type starts as UNKNOWN. Recording therefore cannot begin until
     * initializeRecord or the setup callback supplies one.
     */
    public AudioAxisSeries(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
        this._strUrlPlayback = strUrlPlayback;
        this._strUrlRecord   = strUrlRecord;
        this._strUsername  = strUsername;
        this._strPassword  = strPassword;
    }

    public void setSetupRecordCallback(SetupRecordCallback setupRecordCallback) {
        this._setupRecordCallback = setupRecordCallback;
    }
    /**
     * run reads these fields only when it opens a record socket. A change therefore applies from
     * the next record connection onward.
     */
    public void initializeRecord(String strUrlRecord, int iRecordMimeType, int iRecordSampleSize) {
        this._strUrlRecord = strUrlRecord;
        this._iRecordMimeType  = iRecordMimeType;
        this._iRecordSampleSize = iRecordSampleSize;
    }

    /**
     * The package name serves as the log tag for every message from this class.
     */
    static final String TAG = AudioAxisSeries.class.getPackage().getName();

    /**
     * Conversion buffers kept across passes. They are reassigned whenever a new player or recorder
     * is created, with sizes derived from the platform minimum buffer sizes.
     */
    short[] _playback_out_buf;
    short[] _record_in_buf;

    byte[] _playback_in_buf;
    byte[] _record_out_buf;


    @Override
    public void run() {
        WebCamUtils.CreateSocketResponse pbSocket     = null;
        InputStream                      isPlayback   = null;
        AudioTrack                       player       = null;
        Socket                           recordSocket = null;
        OutputStream                     rcOut        = null;
        AudioRecord                      recorder     = null;

        // Stays true until a playback stream or record socket has been set up once. If the first
        // attempt fails, the outer loop does not retry and run reports failure rather than stop.
        // After one success, later errors lead to reconnect attempts for as long as playback or
        // record is wanted.
        boolean bInitialPlayFailed = true;

        Thread currThread = Thread.currentThread();

        // Each pass of the outer loop is one connection attempt. The per-pass values below reset,
        // so a reconnect negotiates the format and chunk size afresh.
        do {

            boolean bError = false;
            int numInputBufferBytes = 0;
            int iMimeType = MIME_TYPE_UNKNOWN;

            try {

                ThreadLocalVariables.getPtrInteger();

                while (true) {
                    if (currThread.isInterrupted())
                        break;

                    // Playback runs when recording is off, or on every pass in full duplex, where
                    // both directions share this loop.
                    if (!_bIsRecordOn || _bFullDuplex) {
                        // in half duplex the record socket can't stay open during playback
                        if (recordSocket != null && !_bFullDuplex) {
                            CloseUtils.close(rcOut);
                            rcOut = null;
                            CloseUtils.close(recordSocket);
                            recordSocket = null;
                        }

                        // The format comes from the response's Content-Type header. iMimeType is
                        // set only here, so on a pass where no stream is opened it keeps its reset
                        // value.
                        if (_bIsPlaybackOn && pbSocket == null) {
                            pbSocket = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
                            isPlayback = pbSocket.getInputStream();
                            String strMimeType = WebCamUtils.getHeaderValue(pbSocket.getResponseHeadersMap(), "Content-Type");
                            if ("audio/raw".equalsIgnoreCase(strMimeType)) {
                                iMimeType = MIME_TYPE_PCM;
                            } else if ("audio/basic".equalsIgnoreCase(strMimeType) || "audio/PCMU".equalsIgnoreCase(strMimeType)) {
                                iMimeType = MIME_TYPE_BASIC;
                            }

                            // The finally block nulls the player, so every reconnect builds a new
                            // track sized for the newly detected format.
                            if (player == null) {
                                switch (iMimeType) {
                                    case MIME_TYPE_PCM: {
                                        int minBufSize = AudioTrack.getMinBufferSize(8000, // rate
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT);

                                        // The track buffer is at least 8000 bytes. A device
                                        // minimum of 640 bytes, for instance, still yields an
                                        // 8000-byte buffer.
                                        player = new AudioTrack(AudioManager.STREAM_MUSIC,
                                                8000,
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT,
                                                minBufSize > 8000 ? minBufSize : 8000,
                                                AudioTrack.MODE_STREAM);
                                        player.play();

                                        // Sets the chunk read per write, with a floor of 2048
                                        // bytes. A minimum of 640 gives 2048 bytes, which is 1024
                                        // 16-bit samples.
                                        numInputBufferBytes = minBufSize;
                                        numInputBufferBytes = Math.max(numInputBufferBytes, 2048);
                                        _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(numInputBufferBytes);
                                        break;
                                    }
                                    case MIME_TYPE_BASIC: {
                                        int minBufSize = AudioTrack.getMinBufferSize(8000, // rate
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT);

                                        player = new AudioTrack(AudioManager.STREAM_MUSIC,
                                                8000,
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT,
                                                minBufSize > 8000 ? minBufSize : 8000,
                                                AudioTrack.MODE_STREAM);
                                        player.play();

                                        // Each u-law byte decodes to one 16-bit sample. A floor of
                                        // 1024 bytes therefore yields 1024 samples, and both
                                        // buffers are requested with the same count.
                                        numInputBufferBytes  = minBufSize;
                                        numInputBufferBytes  = Math.max(numInputBufferBytes, 1024);
                                        _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(numInputBufferBytes);
                                        _playback_in_buf  = AudioUtils.getMicrophoneInputBuffer(numInputBufferBytes);
                                        break;
                                    }

                                    default:
                                        Log.e(TAG, "audio format " + strMimeType + " not supported yet.");
                                        bError = true;
                                        break;
                                }
                                // An unsupported format leaves the inner loop. On a first attempt
                                // bInitialPlayFailed is still true, so run ends and reports
                                // failure.
                                if (bError)
                                    break;
                            }

                            bInitialPlayFailed = false;
                        }

                        if (pbSocket != null) {

                            int iRead;

                            // Fills the whole chunk before writing, so the player only ever gets
                            // full buffers. A read of zero or less, or an interrupt, ends the
                            // pass.
                            for (int iCurr = 0; iCurr < numInputBufferBytes;) {
                                iRead = ResourceUtils.readIntoBuffer(isPlayback, _playback_in_buf, iCurr, numInputBufferBytes - iCurr);
                                if (iRead <= 0) {
                                    bError = true;
                                    break;
                                }
                                iCurr += iRead;
                                if (currThread.isInterrupted()) {
                                    bError = true;
                                    break;
                                }
                            }
                            if (bError)
                                break;

                            switch (iMimeType) {
                                case MIME_TYPE_PCM: {
                                    // Without audio focus the chunk is still read and then
                                    // dropped. The stream keeps draining while nothing is played.
                                    if (_bAudioFocusGained) {
                                        player.write(_playback_in_buf, 0, numInputBufferBytes);
                                    }
                                    break;
                                }
                                case MIME_TYPE_BASIC: {
                                    if (_bAudioFocusGained) {
                                        G711.ulaw2linear(_playback_in_buf, _playback_out_buf, numInputBufferBytes);
                                        player.write(_playback_out_buf, 0, numInputBufferBytes);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    if (_bIsRecordOn) {

                        // in half duplex the playback socket must be closed before recording
                        if (!_bFullDuplex && pbSocket != null) {
                            CloseUtils.close(isPlayback);
                            isPlayback = null;
                            WebCamUtils.close(pbSocket);
                            pbSocket = null;
                        }

                        if (recordSocket == null) {

                            if (_strUrlRecord == null || _iRecordMimeType == MIME_TYPE_UNKNOWN) { // caller didn't initialize -- do it
                                if (_setupRecordCallback != null)
                                    _setupRecordCallback.setupRecordAudioAxis();

                                // The callback may have filled the fields. If either is still
                                // missing, the pass ends, and on a first attempt run reports
                                // failure.
                                if (_strUrlRecord == null) {
                                    bError = true;
                                    break;
                                }

                                if (_iRecordMimeType == MIME_TYPE_UNKNOWN) {
                                    bError = true;
                                    break;
                                }
                            }

                            URL      rcUrl   = new URL(_strUrlRecord);
                            // For a URL with no explicit port, getPort returns -1. The code then
                            // falls back to 443 for an https scheme and to 80 for anything else.
                            boolean  rcSsl   = rcUrl.getProtocol().startsWith("https");
                            String   rcIp    = rcUrl.getHost();
                            int      rcPort  = rcUrl.getPort();
                            if (rcPort < 0) {
                                if (rcSsl)
                                    rcPort = 443;
                                else
                                    rcPort = 80;
                            }

                            String rcPath;
                            rcPath = rcUrl.getPath();

                            // Opens a socket, with TLS when the scheme is https, and writes the
                            // HTTP request headers by hand. Audio bytes can then be appended to
                            // the body for as long as recording lasts.
                            recordSocket = WebCamUtils.createSocketAndConnect(rcIp, rcPort, rcSsl, WebCamUtils.CONN_TIMEOUT, 15000);
                            rcOut = recordSocket.getOutputStream();

                            StringBuilder sbRequest = new StringBuilder();
                            sbRequest.append("POST " + rcPath + " HTTP/1.1\r\n");
                            sbRequest.append("Host: ").append(rcIp).append(":").append(rcPort).append("\r\n");
                            sbRequest.append("User-Agent: Audio client\r\n");
                            sbRequest.append("Content-Length: 9995999\r\n");
                            sbRequest.append("Connection: Keep-Alive\r\n");
                            sbRequest.append("Cache-Control: no-cache\r\n");
                            sbRequest.append("Content-Type: audio/basic\r\n");

                            String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                            // The Authorization header is added only when the helper returns a
                            // non-null string.
                            if (strAuth != null)
                                sbRequest.append("Authorization: Basic ").append(strAuth).append("\r\n");

                            sbRequest.append("\r\n");

                            rcOut.write(sbRequest.toString().getBytes());

                            // The recorder survives record reconnects within one pass of the outer
                            // loop and is released only in finally. Both record buffers are
                            // requested with the platform minimum for 8000 Hz mono 16-bit capture.
                            if (recorder == null) {

                                int minBufSize = 0;

                                minBufSize =  AudioRecord.getMinBufferSize(8000,
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT);

                                _record_in_buf  = AudioUtils.getRecordInputBuffer(minBufSize);
                                _record_out_buf = AudioUtils.getRecordOutputBuffer(minBufSize);

                                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                                8000,
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT,
                                                minBufSize);

                                recorder.startRecording();

                                // The state is checked after startRecording. An uninitialized
                                // recorder ends the pass, and the finally block still stops and
                                // releases it.
                                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                                    bError = true;
                                    break;
                                }
                            }

                            bInitialPlayFailed = false;
                        }

                        // Reads one frame of _iRecordSampleSize samples. Only a complete frame is
                        // encoded and sent, so with 240 samples the socket receives exactly 240
                        // u-law bytes per pass.
                        int iSamples = audioRecordReadShort(recorder, this, _record_in_buf, _iRecordSampleSize);
                        if (iSamples == _iRecordSampleSize) {

                            G711.linear2ulaw(_record_in_buf, 0, _record_out_buf, iSamples);

                            int iBytes = iSamples; // 1 u-law byte per sample

                            rcOut.write(_record_out_buf, 0, iBytes);
                        } else {
                            Log.e(TAG,"no audiorecord samples!");
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception, including socket and stream failures, ends the current pass.
                // Cleanup and the retry decision are left to the finally block and the loop
                // condition.
                Log.e(TAG, "exception", e);
            } finally {

                // Releases everything opened during this pass, so the next pass starts with no
                // socket, player or recorder. Errors from stop and release are swallowed so the
                // remaining cleanup still runs.
                if (pbSocket != null) {
                    CloseUtils.close(isPlayback);
                    WebCamUtils.close(pbSocket);
                    pbSocket = null;
                    isPlayback = null;
                }

                if (player != null) {
                    try {
                        player.stop();
                        player.release();
                    } catch (Exception e) {
                        // ignore
                    }
                    player = null;
                }

                if (recorder != null) {
                    try {
                        recorder.stop();
                        recorder.release();
                    } catch (Exception e) {
                        // ignore
                    }
                    recorder = null;
                }

                CloseUtils.close(rcOut);
                CloseUtils.close(recordSocket);
                rcOut = null;
                recordSocket = null;
            }

            // loop around while playback or record is still wanted
        } while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());

        // Failure callbacks fire only when no connection ever came up. Otherwise both directions
        // report a normal stop, even if the last pass ended with an error.
        if (bInitialPlayFailed) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        } else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }

}
