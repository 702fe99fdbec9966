/*
 * Plays a camera's WAV audio stream. run() opens an HTTP connection to the given URL, pulls
 * boundary-separated blocks through AudioUtils.getNextBoundaryBlock and checks each for a RIFF
 * header. It reads the sample rate from that header and writes the samples after it to one 16-bit
 * mono AudioTrack. The track is created from the first valid block and kept across reconnects,
 * being released only when run() ends. setExtraSkip and setIgnoreWaveLength change where the
 * samples start and how their length is taken, and both values are read on every block.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioToshibaIkWb15 extends AudioStub {
    final static String TAG = AudioToshibaIkWb15.class.getPackage().getName();
    String _strUrl;
    String _strUsername;
    String _strPassword;
    /**
     * Extra bytes between the 44-byte header and the samples; 0 unless setExtraSkip is called.
     */
    int _iExtraSkip;

    public AudioToshibaIkWb15(String strUrl, String strUsername, String strPassword) {
        super();

        _strUrl = strUrl;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }

    public void setExtraSkip(int iExtraSkip) {
        _iExtraSkip = iExtraSkip;
    }

    public void setIgnoreWaveLength(boolean bValue) {
        _bIgnoreWaveLength = bValue;
    }

    /**
     * When true, the sample length is the rest of the block, not the 32-bit length stored just
     * before the samples.
     */
    boolean _bIgnoreWaveLength = true;

    @Override
    public void run() {
        AudioTrack at = null;
        WebCamUtils.CreateSocketResponse socket_playback = null;
        boolean bPlaybackFailed = true;

        Thread currThread = Thread.currentThread();
        // Receives the length of each block from getNextBoundaryBlock.
        Ptr<Integer> resultLength = new Ptr<Integer>();
        try {
            while (true) {
                try {
                    socket_playback = WebCamUtils.createSocketResponse(
                            _strUrl,
                            _strUsername,
                            _strPassword,
                            null,
                            WebCamUtils.READ_TIMEOUT,
                            null,
                            false);
                    InputStream is_playback = socket_playback.getInputStream();

                    readLoop:
                    do {
                        if ((false == _bIsPlaybackOn && false == _bIsRecordOn) ||
                                currThread.isInterrupted()) {
                            break;
                        }

                        byte[] buf = AudioUtils.getNextBoundaryBlock(is_playback, resultLength);
                        // A null block with a reported length of 100 or less ends this connection.
                        if (buf == null && resultLength.get().intValue() <= 100) {
                            break;
                        }

                        do {
                            // each block must start with a RIFF header
                            if (buf[0] != 'R') {
                                // Any mismatch leaves the whole read loop, closing the connection.
                                break readLoop;
                            }
                            if (buf[1] != 'I') {
                                break readLoop;
                            }
                            if (buf[2] != 'F') {
                                break readLoop;
                            }
                            if (buf[3] != 'F') {
                                break readLoop;
                            }

                            int iOffset = 12;
                            // Sample rate from bytes 24 and 25, little-endian, the low half of the
                            // WAV fmt rate field: 0x40 0x1F gives 8000.
                            int iSampleRate = (((int)buf[iOffset + 12]) & 0xFF);
                            iSampleRate |= (((int)buf[iOffset + 13]) & 0xFF) << 8;

                            // Samples start at byte 44 plus _iExtraSkip, e.g. 44 when no skip is
                            // set.
                            iOffset += 32 + _iExtraSkip;

                            int value;
                            if (_bIgnoreWaveLength) {
                                // Example: a 2092-byte block with no extra skip writes 2048 bytes.
                                value = resultLength.get().intValue() - iOffset;
                            }
                            else {
                                // Little-endian 32-bit length from the four bytes just before the
                                // samples.
                                value = (((int)buf[iOffset - 4]) & 0xFF);
                                value |= (((int)buf[iOffset - 3]) & 0xFF) << 8;
                                value |= (((int)buf[iOffset - 2]) & 0xFF) << 16;
                                value |= (((int)buf[iOffset - 1]) & 0xFF) << 24;
                            }
                            long lLength = (long)value;

                            // Only the first valid block's rate configures the track; rates read
                            // from later blocks are not applied.
                            if (at == null) {
                                int iAtSize = AudioTrack.getMinBufferSize(iSampleRate,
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
                                // Cleared once a track exists and never set back, so failures on
                                // later reconnects report stopped, not failed.
                                bPlaybackFailed = false;
                            }

                            // With playback off or no focus, blocks are still read and discarded,
                            // and the loop keeps going while record alone is on.
                            if (_bIsPlaybackOn && _bAudioFocusGained) {
                                at.write(buf, iOffset, (int)lLength);
                            }
                        } while (false);
                    } while (true);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                } finally {
                    WebCamUtils.close(socket_playback);
                    socket_playback = null;
                }

                // Reconnect after a dropped or failing connection only once a track was made, a
                // flag is still on and the thread is not interrupted.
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
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        } finally {
            // The track lives across connections and is released once here.
            if (at != null) {
                try {
                    at.stop();
                    at.release();
                } catch (Exception e) {
                }
            }
        }

        // Failure is reported when no valid block ever created a track, otherwise stopped, for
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
