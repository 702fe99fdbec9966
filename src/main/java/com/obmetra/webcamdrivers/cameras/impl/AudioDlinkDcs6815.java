/*
 * Plays audio that a camera serves over HTTP through an Android AudioTrack on the thread that runs
 * this object. run() builds an 8000 Hz mono 16-bit track and, while playback is on, opens one
 * authenticated connection. On that connection it repeatedly sends a GET with an authorization
 * header block, reads one boundary block per request and decodes mu-law blocks into the track. The
 * outer do-while rebuilds everything after each pass, but only if some connection once succeeded,
 * audio is still requested and the thread is not interrupted. The finally block releases the
 * socket, track and streams and gives back a held speak token; the last step chooses failed or
 * stopped notifications for the base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.G711;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AudioDlinkDcs6815 extends AudioStub {
    final static String TAG = AudioDlinkDcs6815.class.getPackage().getName();
    
    /**
     * Sample rate of the playback track, read each time a pass of run() builds a new track.
     */
    public static int SOURCE_SAMPLE_RATE = 8000;
    public static int SOURCE_DEC_BITS = 4;
    
    int _iSequence;
    byte[] _bufHeader;

    final static byte[] AUDIO_RECORD_HEADER = new byte[] {
        1,0,0,0,2,1,64,31,-24,3,16,0,0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0
    };

    int _iToken = -1;
    String _strUrl;
    String _strUrlRecord;
    String _strUsername, _strPassword;
    byte[] _bytesAuth;
    byte[] _bytesGet;
    int _iDataBytes;

    /**
     * _strUrl is the full URL used both to connect and as part of the digest cache key, while the
     * request line is built from the path alone; the header lines and the blank line that end the
     * request are added later in _bytesAuth.
     */
    public AudioDlinkDcs6815(String strUrlRoot, String strPath, String strUrlRecord, String strUsername, String strPassword) {
        _strUrl = strUrlRoot + strPath;
        _strUrlRecord = strUrlRecord;
        _strUsername = strUsername;
        _strPassword = strPassword;
        _bytesGet = ("GET " + strPath + " HTTP/1.0\r\n").getBytes();
        _iDataBytes = 1000;
    }

    byte[] _in_buf;
    short[] _out_buf;
    short[] _record_in_buf;
    byte[] _record_out_buf;
    @Override
    public void run() {
        // Stays true until a playback connection answers with a 2xx status and the first request
        // is written; it both ends the outer loop and selects the failure notifications.
        boolean bInitial = true;
        WebCamUtils.CreateSocketResponse socketResponse = null;
        AudioTrack audioTrack = null;
        StringBuilder bufHeader = new StringBuilder();
        boolean bOutputSocketStreams = false;
        Socket socketOut = null;
        OutputStream streamOut = null;
        boolean recordAvailable = false;
        AudioRecord record = null;
        
        final Thread currThread = Thread.currentThread();
        do {
            try {
                // The track gets the platform minimum buffer but at least 8000 bytes, e.g. a
                // minimum of 1280 gives 8000; lTrackBufferSize keeps the raw minimum and later
                // sizes _out_buf.
                int lTrackBufferSize = AudioTrack.getMinBufferSize (SOURCE_SAMPLE_RATE,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, lTrackBufferSize > 8000 ? lTrackBufferSize : 8000, AudioTrack.MODE_STREAM);
                audioTrack.play();
                
                int codec = -1;
                // Reset on every pass so that a pass which cannot connect ends the outer loop
                // instead of retrying.
                bInitial = true;
                while ( ! currThread.isInterrupted() ) {
                    // While recording in half-duplex mode, playback work is skipped entirely.
                    if ( _bIsRecordOn && !_bFullDuplex ) {
                        continue;
                    }
                    if ( bOutputSocketStreams && ! _bFullDuplex ) {
                        CloseUtils.close(streamOut);
                        streamOut = null;
                        CloseUtils.close(socketOut);
                        bOutputSocketStreams = false;
                        socketOut = null;
                    }
                    // The connection is made once per pass; a status outside 200–299, e.g. 401,
                    // leaves the inner loop with bInitial unchanged, which on the first pass ends
                    // in failure notifications.
                    if ( _bIsPlaybackOn && socketResponse==null ) {
                        socketResponse = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
                        if (socketResponse.getStatusCode()<200 || socketResponse.getStatusCode()>299) {
                            break;
                        }
                        
                        StringBuilder buf = new StringBuilder();
                        // A cached Digest value for this URL, user, password and GET is preferred,
                        // with Basic as the fallback; if neither exists, no Authorization line is
                        // sent.
                        String strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(_strUrl, _strUsername, _strPassword, "GET");
                        String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                        if ( strDigestHeaderValue!=null ) {
                            buf.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
                        } else {
                            String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                            if ( encoding!=null ) {
                                buf.append("Authorization: Basic ").append(encoding).append("\r\n");
                            }
                        }
                        // The blank line closes the header block, and keep-alive lets the same
                        // connection carry the repeated GETs below.
                        buf.append("Connection: Keep-Alive\r\n");
                        buf.append("\r\n");
                        _bytesAuth = buf.toString().getBytes();

                        InputStream socketIn = socketResponse.getInputStream();
                        OutputStream socketOut2 = socketResponse.getOutputStream();
                        socketOut2.write(_bytesGet);
                        socketOut2.write(_bytesAuth);
                        bInitial = false;
                    }
                    // Each iteration resends the request line and headers on the same socket and
                    // reads one boundary block; resultLength receives its byte count and bufHeader
                    // collects the block's headers.
                    if ( socketResponse!=null ) {
                        InputStream socketIn = socketResponse.getInputStream();
                        OutputStream socketOut2 = socketResponse.getOutputStream();
                        socketOut2.write(_bytesGet);
                        socketOut2.write(_bytesAuth);
                        Ptr<Integer> resultLength = ThreadLocalVariables.getPtrInteger();

                        _in_buf = AudioUtils.getNextBoundaryBlock(socketIn, 0, resultLength, bufHeader);
                        
                        // A null block ends the inner loop, and the finally block then closes the
                        // connection.
                        if ( _in_buf == null ) {
                            break;
                        }
                        // The codec is decided once per pass, since codec returns to -1 each pass;
                        // a header containing "x-mulaw" selects mu-law with an
                        // lTrackBufferSize-sample buffer, and any other header selects twice that
                        // size.
                        if ( _out_buf==null  || codec==-1 ) {
                            // 0 = mu-law, 1 = any other format
                            codec = 1;
                            if ( bufHeader!=null && bufHeader.toString().contains("x-mulaw") ) {
                               codec = 0;
                            }
                            if ( codec==1 ) {
                                _out_buf = AudioUtils.getMicrophoneOutputBuffer(lTrackBufferSize*2);
                            } else {
                                _out_buf = AudioUtils.getMicrophoneOutputBuffer(lTrackBufferSize);
                            }
                        }
                        
                        if ( _bIsPlaybackOn ) {
                            // Each mu-law byte becomes one 16-bit sample, so a 160-byte block
                            // gives 160 samples, which is 20 ms at 8000 Hz; without audio focus
                            // the block is read and dropped so the stream keeps its place.
                            if ( codec != 1 ) {
                                if ( _bAudioFocusGained ) {
                                    G711.ulaw2linear(_in_buf, _out_buf, resultLength.get());
                                    audioTrack.write(_out_buf, 0, resultLength.get());
                                }
                                continue;
                            }
                            // only mu-law playback is supported
                            break;
                        }
                    }
                }
            } catch ( Exception ex ) {
                // Exceptions only end this pass; the loop condition below decides whether another
                // pass follows.
                Log.e(TAG, "exception", ex);
            } finally {
                // Everything is released and nulled so that the next pass reconnects and rebuilds
                // the track.
                WebCamUtils.close(socketResponse);
                socketResponse = null;
                if ( audioTrack != null ) {
                    try {
                        audioTrack.stop();
                        audioTrack.release();
                    } catch ( Exception ex ) {
                    }
                    audioTrack = null;
                }
                if ( recordAvailable ) {
                    try {
                        record.stop();
                        record.release();
                    } catch ( Exception ex ) {
                    }
                    recordAvailable = false;
                    record = null;
                }
                CloseUtils.close(streamOut);
                streamOut = null;
                CloseUtils.close(socketOut);
                bOutputSocketStreams = false;
                socketOut = null;
                // The token is returned through /vb.htm on the host of the record URL with a 15 s
                // timeout; the ignore-cancel flag lets this request run even when the thread was
                // interrupted, and it is cleared again in the inner finally.
                if ( _iToken >= 0 ) {
                    // give the speak token back to the camera
                    try {
                        WebCamUtils.setIgnoreThreadCancelled(true);
                      String strUrlDomain = "/vb.htm?giveupspeaktoken=" + _iToken;
                      strUrlDomain = WebCamUtils.replaceUrlPath(_strUrlRecord, strUrlDomain);
                      WebCamUtils.loadWebCamTextManual(strUrlDomain, _strUsername, _strPassword, 15000);
                      _iToken=-1;
                    } finally {
                        WebCamUtils.setIgnoreThreadCancelled(false);
                    }
                }
            }
        } while ( ! bInitial && (_bIsPlaybackOn || _bIsRecordOn) && ! currThread.isInterrupted() );
        // If no pass ever got a successful connection, both directions report failure; otherwise
        // both report stopped.
        if ( bInitial ) {
            super.notifyPlaybackFailed();
            super.notifyRecordFailed();
        } else {
            super.notifyPlaybackStopped();
            super.notifyRecordStopped();
        }
    }
}
