/*
 * Plays a camera's audio stream on the device. run() opens an HTTP connection to the get_audio URL
 * built in the constructor and reads length-prefixed blocks through readNextBlock. It takes the
 * codec and sample rate from the first block, then decodes each following data block into an
 * AudioTrack. The connection is reopened after it ends or throws, as long as a valid header has
 * been seen, playback or record is still on and the thread is not interrupted. The flags
 * _bIsPlaybackOn, _bIsRecordOn, _bFullDuplex and _bAudioFocusGained are inherited and read on
 * every block, and run() ends with either the failed or the stopped notify calls.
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
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class AudioSanyoVccVdc extends AudioStub {
    final static String TAG = AudioSanyoVccVdc.class.getPackage().getName();

    String _strUrlPlayback;
    String _strUrlRecord;
    String _strUsername;
    String _strPassword;
    ArrayList<Header> _headers;

    /**
     * Codec tags kept in _mimeType; run() maps the header's codec byte 0, 6 and 8 to PCM, A-law
     * and u-law, and any other value leaves MIME_TYPE_UNKNOWN, which ends run().
     */
    final static int MIME_TYPE_UNKNOWN = 0;
    final static int MIME_TYPE_PCM = 1;
    final static int MIME_TYPE_G711_ULAW = 2;
    final static int MIME_TYPE_G726 = 3;	// not supported
    final static int MIME_TYPE_G711_ALAW = 4;

    public AudioSanyoVccVdc(String strUrlRoot, String strUsername, String strPassword) {
        super();

        _strUrlPlayback = strUrlRoot + "/cgi-bin/get_audio.cgi";
        _strUrlRecord = strUrlRoot + "/cgi-bin/post_audio.cgi";
        _strUsername = strUsername;
        _strPassword = strPassword;
    }


    /**
     * Reads one block into buf from index 0 and returns its total length. The first two bytes give
     * that length, big-endian, prefix included. It returns -1 when the prefix or body is short, or
     * the length is below 2 or larger than buf. The do/while(true) only gives each check a break
     * to one exit and never loops.
     */
    int readNextBlock(InputStream is, byte[] buf) throws Exception {
        int iResult = -1;
        int iRead = 0;

        do {
            iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 2);
            if (iRead != 2) {
                break;
            }

            // Example: prefix bytes 0x00 0x2E give 46, so 44 more bytes are read into buf[2..45].
            int iLength = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
            if (iLength < 2 || iLength > buf.length) {
                break;
            }
            iRead = ResourceUtils.readIntoBuffer(is, buf, 2, iLength - 2);
            if (iRead != iLength - 2) {
                break;
            }

            iResult = iLength;
            break;
        } while (true);

        return iResult;
    }

    /**
     * Set up when the header block is parsed; incoming payload bytes go into the in buffer and
     * G.711 decoding fills the out buffer with 16-bit samples.
     */
    short[] _playback_out_buf;
    byte[] _playback_in_buf;
    byte[] _record_out_buf;
    short[] _record_in_buf;
    /**
     * Reset to MIME_TYPE_UNKNOWN for each connection and set from its header block; data blocks
     * are decoded according to it.
     */
    int _mimeType = MIME_TYPE_UNKNOWN;

    @Override
    public void run() {
        WebCamUtils.CreateSocketResponse socket_playback = null;
        InputStream is_playback = null;
        AudioTrack at = null;
        Socket socket_record = null;
        OutputStream os_record = null;
        boolean isRecording = false;
        AudioRecord ar = null;
        // Starts true and is cleared once any connection yields a valid header, and never set
        // back, so it decides both whether a header failure ends the thread and which notify calls
        // are made at the end.
        boolean bPlaybackFailed = true;

        Thread currThread = Thread.currentThread();
        // One pass per connection; a break from inside the try still runs finally before leaving
        // the loop.
        while (true) {
            try {
                socket_playback = WebCamUtils.createSocketResponse(
                        _strUrlPlayback,
                        _strUsername,
                        _strPassword,
                        null,
                        WebCamUtils.READ_TIMEOUT,
                        null,
                        false);
                is_playback = socket_playback.getInputStream();

                byte[] buf = ResourceUtils.getReadBuf();
                // The first block of each connection must be the format header.
                int iRead = readNextBlock(is_playback, buf);
                // stays unknown when the header block is invalid
                _mimeType = MIME_TYPE_UNKNOWN;
                do {
                    // Each break leaves the do/while(false) with _mimeType still unknown.
                    if (iRead < 46) {
                        break;
                    }

                    // header block: buf[13] is the sample rate index, buf[15] the codec
                    int iID = buf[3];
                    if (iID != 2) {
                        break;
                    }

                    int iSampleRate = -1;
                    // Index to rate, e.g. 2 gives 16000 Hz; an index outside 0..6 leaves -1 and
                    // rejects the header.
                    switch (buf[13]) {
                        case 0:
                            iSampleRate = 8000;
                            break;
                        case 1:
                            iSampleRate = 12000;
                            break;
                        case 2:
                            iSampleRate = 16000;
                            break;
                        case 3:
                            iSampleRate = 24000;
                            break;
                        case 4:
                            iSampleRate = 32000;
                            break;
                        case 5:
                            iSampleRate = 44100;
                            break;
                        case 6:
                            iSampleRate = 48000;
                            break;
                    }
                    if (iSampleRate < 0) {
                        break;
                    }

                    switch (buf[15]) {
                        case 6:
                            _mimeType = MIME_TYPE_G711_ALAW;
                            int iAtSize = AudioTrack.getMinBufferSize(iSampleRate,
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT);
                            // A minimum of 8000 bytes or less, including a negative error code
                            // from getMinBufferSize, becomes 8000.
                            if (iAtSize <= 8000) {
                                iAtSize = 8000;
                            }
                            at = new AudioTrack(AudioManager.STREAM_MUSIC,
                                    iSampleRate,
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    iAtSize, AudioTrack.MODE_STREAM);
                            at.play();

                            // Since iAtSize is at least 8000 here, this yields iAtSize.
                            int iSize = Math.max(iAtSize, 2950);
                            _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iSize);
                            _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iSize);
                            break;
                        case 8:
                            _mimeType = MIME_TYPE_G711_ULAW;
                            iAtSize = AudioTrack.getMinBufferSize(iSampleRate,
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT);
                            if (iAtSize <= 8000) {
                                iAtSize = 8000;
                            }
                            at = new AudioTrack(AudioManager.STREAM_MUSIC,
                                    iSampleRate,
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    iAtSize, AudioTrack.MODE_STREAM);
                            at.play();

                            iSize = Math.max(iAtSize, 2950);
                            _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iSize);
                            _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iSize);
                            break;
                        case 0:
                            _mimeType = MIME_TYPE_PCM;

                            // buf[11] equal to 1 selects 16-bit samples; any other value plays the
                            // bytes as 8-bit PCM.
                            int iBitPerSample = buf[11] == 1 ?
                                    AudioFormat.ENCODING_PCM_16BIT :
                                    AudioFormat.ENCODING_PCM_8BIT;

                            iAtSize = AudioTrack.getMinBufferSize(iSampleRate,
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    iBitPerSample);
                            if (iAtSize <= 8000) {
                                iAtSize = 8000;
                            }
                            at = new AudioTrack(AudioManager.STREAM_MUSIC,
                                    iSampleRate,
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    iBitPerSample,
                                    iAtSize, AudioTrack.MODE_STREAM);
                            at.play();

                            iSize = Math.max(iAtSize, 2950);
                            _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iSize);
                            _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iSize);
                            break;
                        default:
                            _mimeType = MIME_TYPE_UNKNOWN;
                    }
                } while (false);

                // This break leaves the outer while loop after finally; on the first connection
                // bPlaybackFailed is still true, so failure is reported, while on a later
                // reconnect stopped is reported.
                if (_mimeType == MIME_TYPE_UNKNOWN) {
                    break;
                }
                bPlaybackFailed = false;

                do {
                    // Checked before every block, so turning both flags off or interrupting the
                    // thread ends the stream within one block.
                    if ((false == _bIsPlaybackOn && false == _bIsRecordOn) ||
                            currThread.isInterrupted()) {
                        break;
                    }

                    iRead = readNextBlock(is_playback, buf);
                    // Data blocks need at least 20 bytes because the payload size sits at
                    // buf[18..19].
                    if (iRead < 20) {
                        break;
                    }

                    int iID = buf[3];
                    if (iID != 0) {
                        break;
                    }

                    // Payload length follows the block on the stream, big-endian, e.g. 0x01 0x40
                    // gives 320 bytes; a size larger than either buffer ends the connection.
                    int iSize = (((int)buf[18] & 0xFF) << 8) | ((int)buf[19] & 0xFF);
                    if (iSize > _playback_in_buf.length || iSize > _playback_out_buf.length) {
                        break;
                    }
                    // The payload is read even when it is dropped below, so the next readNextBlock
                    // starts at the next length prefix.
                    iRead = ResourceUtils.readIntoBuffer(is_playback, _playback_in_buf, 0, iSize);
                    if (iRead < iSize) {
                        break;
                    }

                    // if we are recording and not full duplex, ie no echo cancelled, then do not process outgoing audio
                    // since it would just go into the microphone and make a mess.
                    if (_bIsRecordOn && false == _bFullDuplex) {
                        continue;
                    }

                    // Without audio focus the payload is still consumed and discarded.
                    switch(_mimeType) {
                        case MIME_TYPE_G711_ULAW:
                            if (_bAudioFocusGained) {
                                // iRead equals iSize here; G.711 expands each 8-bit code to one
                                // 16-bit sample, so iRead codes fill iRead shorts, written as
                                // iRead samples.
                                G711.ulaw2linear(_playback_in_buf, _playback_out_buf, iRead);
                                at.write(_playback_out_buf, 0, iRead);
                            }
                            break;
                        case MIME_TYPE_G711_ALAW:
                            if (_bAudioFocusGained) {
                                G711.alaw2linear(_playback_in_buf, _playback_out_buf, iRead);
                                at.write(_playback_out_buf, 0, iRead);
                            }
                            break;
                        case MIME_TYPE_PCM:
                            if (_bAudioFocusGained) {
                                // PCM payload is written as raw bytes, in the 8- or 16-bit
                                // encoding chosen for the track.
                                at.write(_playback_in_buf, 0, iRead);
                            }
                            break;
                    }
                } while (true);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            } finally {
                // Each connection's stream, socket and AudioTrack are released here, so a
                // reconnect builds a fresh track from its own header.
                CloseUtils.close(is_playback);
                is_playback = null;
                WebCamUtils.close(socket_playback);
                socket_playback = null;

                if (at != null) {
                    try {
                        at.stop();
                        at.release();
                    } catch (Exception e) {
                    }
                    at = null;
                }

                if (isRecording) {
                    try {
                        ar.stop();
                        ar.release();
                    } catch (Exception e) {
                    }
                    isRecording = false;
                    ar = null;
                }

                CloseUtils.close(os_record);
                os_record = null;
                CloseUtils.close(socket_record);
                socket_record = null;
            }

            // Reconnect only when a header has been accepted, playback or record is still on and
            // the thread is not interrupted.
            if (bPlaybackFailed) {
                break;
            }

            if (false == _bIsPlaybackOn && false == _bIsRecordOn) {
                break;
            }

            if (currThread.isInterrupted()) {
                break;
            }
        }

        // Failure is reported when no connection ever gave a valid header, otherwise stopped, for
        // both playback and record.
        if (bPlaybackFailed) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        } else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }
}
