/*
 * Streams a camera's cached frames as an MJPEG multipart response that ends once no new frame
 * arrives in time. Request checks and camera lookup mirror the single-frame handler, with an added
 * upgrade check and no enabledIndex option. The response wraps a VideoFrameBuffer, an InputStream
 * that the server pulls from; each time its buffer is drained it looks in the shared last-bitmap
 * cache for a frame with a new timestamp, wraps it as one multipart part and hands out its bytes.
 * A blocking read that finds no new frame within fifteen seconds returns end of stream.
 */
package com.selberio.neteyeIntel.webserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.UpgradeUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamLastFrameMjpeg extends BaseWebServer.CommonGatewayInterface {
    /**
     * Polling runs once a second, so a blocking read checks the cache about fifteen times before
     * giving up.
     */
    static final long WAIT_FOR_FRAME_MILLIS = (15 * 1000);

    /**
     * Holds one encoded multipart part at a time; _iBufferIndex is the next byte to hand out and
     * _lLastFrameMillis the cache timestamp of the frame last encoded, so an unchanged frame is
     * not sent again.
     */
    static class VideoFrameBuffer extends InputStream {
        String _strUrlRoot;
        ByteArrayOutputStream _baBuffer;
        byte[] _baBufferArray;
        long _lLastFrameMillis;
        int _iBufferIndex;

        VideoFrameBuffer(String strUrlRoot) {
            _strUrlRoot = strUrlRoot;

            _baBuffer = new ByteArrayOutputStream();
            _baBufferArray = null;
            _lLastFrameMillis = 0;
            _iBufferIndex = 0;
        }

        /**
         * While bytes remain in the current part this does nothing; otherwise it clears the buffer
         * and builds a new part only if the cache time is nonzero and differs from the last one
         * sent. Returns whether a part with bytes is ready.
         */
        boolean fetchFrameIfNeeded(boolean bWaitIfNeeded) {
            boolean bFetchFrame;

            if ((_baBufferArray == null) || (_iBufferIndex >= _baBufferArray.length)) {
                _baBuffer.reset();
                _baBufferArray = null;
                _iBufferIndex = 0;

                bFetchFrame = false;
                long lFrameTimestamp = LastBitmapCache.getLastBitmapTime(_strUrlRoot);
                if ((lFrameTimestamp != 0) && (lFrameTimestamp != _lLastFrameMillis)) {
                    bFetchFrame = true;
                } else if (bWaitIfNeeded) {
                    try {
                        long lWaitStarted = System.currentTimeMillis();
                        for (;;) {
                            Thread.sleep(1000);

                            lFrameTimestamp = LastBitmapCache.getLastBitmapTime(_strUrlRoot);
                            if ((lFrameTimestamp != 0) && (lFrameTimestamp != _lLastFrameMillis)) {
                                bFetchFrame = true;
                                break;
                            }

                            // Thread.interrupted also clears the interrupt flag, so an interrupt
                            // ends the wait without a part.
                            if (((System.currentTimeMillis() - lWaitStarted) >= WAIT_FOR_FRAME_MILLIS) || Thread.interrupted())
                                break;
                        }
                    } catch (InterruptedException ex) {
                    }
                }

                if (bFetchFrame) {
                    Bitmap frame = LastBitmapCache.getLastBitmap(_strUrlRoot);
                    // If the bitmap is gone although a timestamp was seen, no part is built and
                    // the timestamp is not recorded.
                    if (frame != null) {
                        _lLastFrameMillis = lFrameTimestamp;

                        try {
                            // The digits 12345678 are an eight-character placeholder overwritten
                            // once the JPEG size is known.
                            String strHeader = "--myboundary\r\nContent-Length: 12345678\r\nContent-Type: image/jpeg\r\n\r\n";
                            byte bufHeader[] = strHeader.getBytes();
                            _baBuffer.write(bufHeader);

                            frame.compress(Bitmap.CompressFormat.JPEG, StreamLastFrame.FRAME_COMPRESSION, _baBuffer);

                            _baBuffer.write("\r\n".getBytes());

                            _baBufferArray = _baBuffer.toByteArray();

                            // Fix content length
                            String strImageLength = StringUtils.toStringMinDecimalPlaces((_baBufferArray.length - bufHeader.length - 2), 8);
                            byte bufImageLength[] = strImageLength.getBytes();
                            // The length is the whole part minus header and trailing CRLF, that is
                            // the JPEG alone; it lands at byte 30 because "--myboundary\r\n" is 14
                            // bytes and "Content-Length: " 16 more.
                            System.arraycopy(bufImageLength, 0, _baBufferArray, 30, bufImageLength.length);
                        } catch (Exception ex) {
                            // After a failure here _baBufferArray stays null, so the call reports
                            // no part while _lLastFrameMillis has already moved to this frame.
                            Log.e(StreamLastFrameMjpeg.class.getSimpleName(), "stream exception", ex);
                        }
                    }
                }
            }

            return (_baBufferArray != null) && (_baBufferArray.length > 0);
        }

        @Override
        public int available() throws IOException {
            // Bytes left in the current part, or 0 when no new frame is ready, without waiting.
            return fetchFrameIfNeeded(false) ? (_baBufferArray.length - _iBufferIndex) : 0;
        }

        @Override
        public int read() throws IOException {
            if (!fetchFrameIfNeeded(true))
                return -1;
            // Masking maps the signed byte to 0..255 as InputStream requires.
            return _baBufferArray[_iBufferIndex++] & 0xFF;
        }

        @Override
        public int read(byte[] outBuffer, int offset, int length) throws IOException {
            if (!fetchFrameIfNeeded(true))
                length = -1;
            else {
                int iAvailable = _baBufferArray.length - _iBufferIndex;
                // Copies at most to the end of the current part, so one call never spans two
                // frames; the next call triggers the next fetch.
                if (length > iAvailable)
                    length = iAvailable;
                System.arraycopy(_baBufferArray, _iBufferIndex, outBuffer, offset, length);
                _iBufferIndex += length;
            }
            return length;
        }

        @Override
        public void close() throws IOException {
            // Releases the buffers; the stream is not meant to be read afterwards.
            CloseUtils.close(_baBuffer);
            _baBuffer = null;
            _baBufferArray = null;
        }
    }

    @Override
    public NanoHTTPD.Response serve(BaseWebServer.WebRequestInfo requestInfo) {
        NanoHTTPD.Response res;

        CgiAuthUtils.USER_TYPE user = CgiAuthUtils.getAuthUser(requestInfo);
        if (user.getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel()) {
            res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", "");
            CgiAuthUtils.addHeaderRequestAuth(res);
            return res;
        }

        String strError = null;
        Context ctx = IpCamWebServerSingleton.getApplicationContext();

        // Without the upgrade the localized upgrade message is returned instead of a stream.
        if (!UpgradeUtils.isUpgraded(ctx)) {
            res = new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
            return res;
        }

        CameraRow row = null;
        int iId = StringUtils.toint(requestInfo.parms.get("id"), -1);
        if (iId < 0) {
            String strName = requestInfo.parms.get("name");
            if (StringUtils.isEmpty(strName)) {
                strError = "camera name or id is required";
            } else {
                row = StreamLastFrame.getCameraRowByNameFromCacheFirst(ctx, strName);
                if (row != null)
                    iId = row._id;
            }
        } else {
            row = StreamLastFrame.getCameraRowByIdFromCacheFirst(ctx, iId);
        }

        if (strError == null) {
            if (row == null)
                strError = "camera not found";
            else if (!Boolean.valueOf(row.enabled))
                strError = "camera not enabled";
        }

        String strLookupValue = null;
        if (strError == null) {
            CameraInterface camera = CameraFactory.getSingleton().createCamera(ctx, row.type, row.url, row.username, row.password, row.camInstance);
            if (camera == null)
                strError = "failed to create camera";
            else {
                strLookupValue = camera.getUrlRoot();
            }
        }

        if (strError != null) {
            res = new NanoHTTPD.Response(strError);
        } else {
            VideoFrameBuffer frames = new VideoFrameBuffer(strLookupValue);
            // The boundary named here must match the --myboundary line written at the start of
            // each part.
            res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "multipart/x-mixed-replace; boundary=myboundary", frames);
            res.setIsStreaming(true);
        }

        return res;
    }
}
