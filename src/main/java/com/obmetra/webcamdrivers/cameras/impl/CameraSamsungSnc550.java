/*
 * Reads a single JPEG frame from a camera over a binary protocol that uses two TCP connections. On
 * its first call, getBitmap connects to the configured port and sends a login packet, which is the
 * CONTROL_LOGIN template with the password and username copied in. It waits for a 16-byte reply,
 * then opens a data connection on the next port and sends DATA_START. The sockets and the data
 * stream persist between calls. Each call reads length-prefixed blocks through readJpegBlock and
 * appends their bodies until a block ends in two zero bytes, then decodes the result. Any call
 * without a bitmap closes both sockets through lostFocus, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/*

 	conn1 = createSocketToControl()
	if(conn1.success)
		send CONTROL_LOGIN
		readIntoBuffer(conn1.input, contrl_recv_buf, 16)
		if(have 16 bytes)
		{
			conn2 = createSocketToData()
			if(conn2.success)
			{
				send DATA_START
				loop
				{
					readIntoBuffer(conn2.input, buf, 8)
					// size includes header size
					size = 8th and 7th byte of header
					readIntoBuffer(conn2.input, buf, size - 8)
					if(have size - 8 bytes)
						baBuf.write(buf)
				}
			}
		}
 */

public class CameraSamsungSnc550 extends CameraInterface.Stub {
    /**
     * Asks the user for a raw port rather than an HTTP URL. The comment reads "The default
     * Connection Port is 4000".
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public PROTOCOL getProtocol() {
            return PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel() {
            return "Connection Port";
        }

        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }

        @Override
        public String getComment() {
            return "The default " + getPortLabel() + " is " + getDefaultPort();
        }
    }

    static final int DEFAULT_PORT = 4000;
    public static final String CAMERA_SAMSUNG_SNC550 = "Samsung SNC-550";
    static final int CAPABILITIES = 1;
    /**
     * Fixed packet templates filled in by the static block: CONTROL_LOGIN is 32 bytes and
     * DATA_START is 12 bytes, and any byte not set stays zero.
     */
    static final byte CONTROL_LOGIN[];
    static final byte DATA_START[];

    static {
        byte tmp[] = new byte[32];
        tmp[0] = 'S';
        tmp[1] = 'D';
        tmp[2] = 'V';
        tmp[3] = 'R';
        tmp[5] = 0x10;
        tmp[6] = 0x0c;
        tmp[8] = 0x11;
        tmp[9] = 'q';
        tmp[12] = 0x14;
        tmp[15] = 0x01;
        CONTROL_LOGIN = tmp;

        tmp = new byte[12];
        tmp[0] = 'S';
        tmp[1] = 'D';
        tmp[2] = 'V';
        tmp[3] = 'R';
        tmp[5] = 0x10;
        tmp[6] = 0x0c;
        tmp[8] = 0x30;
        tmp[9] = 0x11;
        tmp[10] = (byte) 0x80;
        tmp[11] = 0x01;
        DATA_START = tmp;
    }

    public CameraSamsungSnc550(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int iReqWidth, int iReqHeight, boolean hires) {
        Bitmap bitmap = null;
        ByteArrayOutputStream baBuf = null;
        try {
            baBuf = ResourceUtils.getBaBuf();
            byte[] buf = ResourceUtils.getReadBuf();
            // A null data socket, either on the first call or after lostFocus, means the full
            // login and data setup must run again.
            if (_sData == null) {
                Ptr<String>host = new Ptr<String>();
                Ptr<Integer>port = new Ptr<Integer>();
                Ptr<Boolean>ssl = new Ptr<Boolean>();
                int defaultPort = getProvider().getDefaultPort();
                WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, defaultPort, host, port, ssl);
                _sControl = WebCamUtils.createSocketAndConnect(host.get(), port.get(), ssl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                InputStream isControl = _sControl.getInputStream();
                OutputStream osControl = _sControl.getOutputStream();
                // The template goes into the shared read buffer. The password is then written at
                // offset 16 and the username at offset 24, and only the first 32 bytes are sent.
                System.arraycopy(CONTROL_LOGIN, 0, buf, 0, CONTROL_LOGIN.length);
                byte[] tmp = getUsername().getBytes();
                // put username
                System.arraycopy(tmp, 0, buf, 24, tmp.length);
                // put password
                tmp = getPassword().getBytes();
                System.arraycopy(tmp, 0, buf, 16, tmp.length);

                osControl.write(buf, 0, CONTROL_LOGIN.length);
                // probably should be a loop
                int readBytes = ResourceUtils.readIntoBuffer(isControl, buf, 0, 16);
                // A short reply returns at once, but the finally block still runs lostFocus and
                // closes the control socket that was just opened.
                if (readBytes < 16)
                    return null;

                // the data connection is on the next port
                _sData = WebCamUtils.createSocketAndConnect(host.get(), port.get() + 1, ssl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                isData = _sData.getInputStream();
                if(!isData.markSupported())
                    isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
                OutputStream osData = _sData.getOutputStream();
                osData.write(DATA_START);
            }
            int totalBytes = 0;
            do {
                int size = readJpegBlock(isData, buf, 0);
                if(size <= 0)
                    break;
                // The first block loses 76 leading bytes and later blocks lose 4. So a first body
                // of 1000 bytes adds 924, and a next body of 500 adds 496.
                int skip = 4;
                if (totalBytes == 0)
                    skip = 76;
                baBuf.write(buf, skip, size - skip);
                totalBytes += size - skip;
                // maybe MJPEG end marker? append 0x00 0x00
                // not sure firmwares send this!
                if (buf[size - 2] == 0 && buf[size - 1] == 0) {
                    int scaleDown = getScaleState().getScaleDown(hires);
                    bitmap = WebCamUtils.decodeBitmapFromBuf(baBuf.toByteArray(), scaleDown);
                    break;
                }
            } while (!Thread.currentThread().isInterrupted());
        } catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
        } finally {
            // Any call that ends without a frame drops both connections, so a partly read stream
            // is never reused.
            if (bitmap == null)
                lostFocus();
            // Clears the shared byte buffer so the next frame starts empty.
            ResourceUtils.resetBaBuf();
        }
        return bitmap;
    }

    // returns the block body size (without the header) or -1 if error/eof
    int readJpegBlock(InputStream is, byte[] buf, int offset) throws IOException {
        // read block header
        int currentSize = ResourceUtils.readIntoBuffer(is, buf, offset, 8);
        if(currentSize < 8)
            return -1;
        // The block length is a little-endian 16-bit value at bytes 6 and 7 that counts the 8-byte
        // header. For example, 0x10 and 0x02 give 528, so 520 body bytes are read over the header
        // at the same offset.
        currentSize = (buf[offset + 6] & 0xFF) | ((buf[offset + 7] & 0xFF) << 8);
        // A length larger than the buffer is treated as an error rather than read in pieces.
        if(currentSize > buf.length)
            return -1;
        // read the block body
        currentSize -= 8;
        if(ResourceUtils.readIntoBuffer(is, buf, offset, currentSize) < currentSize)
            return -1;
        return currentSize;
    }

    /**
     * The buffered stream of the current data socket. It is set again every time a new data socket
     * is opened.
     */
    InputStream isData;

    /**
     * Nulling _sData is what makes the next getBitmap reconnect and log in again.
     */
    @Override
    public void lostFocus() {
        CloseUtils.close(_sControl);
        _sControl = null;
        CloseUtils.close(_sData);
        _sData = null;
    }

    Socket _sControl, _sData;

    /**
     * The probe checks DEFAULT_PORT, not the port the user configured.
     */
    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }
}
