/*
 * Drives a networked camera over raw TCP sockets, keeping one socket for video and one for
 * control. The video socket logs in with a 21-byte credentials block and then returns packets
 * framed by an "FRME" marker, which getBitmap decodes. The control socket logs in with its own
 * wrapped login packet, after which every pan, zoom, focus, iris and preset action goes out as an
 * 8-byte header plus payload. calculatePorts must run before any control packet is wrapped,
 * because each header carries the video port. Both sockets open lazily, reopen after a failure,
 * and are closed by lostFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAgileMeshG2 extends CameraInterface.Stub {
    public static final String CAMERA_AGILEMESH_G2 = "AgileMesh G2";

    static final int CAPABILITIES = 37133;

    /**
     * Describes this driver to the camera list; getPortOverrideName supplies the "Control" and
     * "Audio" keys that calculatePorts looks up among the user's port overrides.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return String.format("The default %1$s is %2$d.",
                    getPortLabel(), getDefaultPort());
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel() {
            return "Video Port";
        }

        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }

        @Override
        public int getPortOverrideCount() {
            return 2;
        }

        @Override
        public String getPortOverrideName(int iIndex) {
            // Any index other than 0 or 1 falls through and returns null.
            String output = null;
            switch (iIndex) {
                case 0:
                    output = "Control";
                    break;
                case 1:
                    output = "Audio";
                    break;
            }
            return output;
        }
    }

    static final int DEFAULT_PORT = 7000;

    /**
     * Size of the frame buffer; getDataPacket rejects any frame whose declared length is larger
     * than this.
     */
    static final int PACKET_SIZE = 100 * 1024;

    /**
     * Stays 0 until calculatePorts runs, which is why calculatePorts uses a non-positive value as
     * its "not yet computed" test.
     */
    int _iVideoPort;

    int _iControlPort;

    int _iAudioPort;

    Socket _sData;

    Socket _sControl;


    public CameraAgileMeshG2(final CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);

        _sData = null;
    }


    /**
     * Runs only while _iVideoPort is non-positive, so the ports are worked out once per instance.
     * For example, URL port 7003 gives node 3, control port 7403 and audio port 7603; a URL with
     * no port falls back to 7000, giving 7400 and 7600. A numeric override replaces the derived
     * control or audio port.
     */
    void calculatePorts() {
        if (_iVideoPort <= 0) {
            Ptr<String> pHost = new Ptr<>();
            Ptr<Integer> pPort = new Ptr<>();
            WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pHost, pPort, null);
            _iVideoPort = pPort.get();

            // control and audio ports are derived from the node number in the video port
            int iNode = pPort.get() % 100;
            _iControlPort = 7400 + iNode;
            _iControlPort = StringUtils.toint(getPortOverrides().get("Control"), _iControlPort);

            _iAudioPort = 7600 + iNode;
            _iAudioPort = StringUtils.toint(getPortOverrides().get("Audio"), _iAudioPort);
        }
    }

    /**
     * Reads an 8-byte header made of "FRME" and a 4-byte big-endian payload length, then reads
     * that payload into bufSrc. It returns -1 if no marker is found or the header is short, and -9
     * if the length exceeds bufSrc. Otherwise it returns whatever readIntoBuffer reports.
     */
    int getDataPacket(InputStream inputStream, byte[] bufSrc) throws IOException {
        int output = -1;

        byte[] buf = ResourceUtils.getReadBuf();
        int iRead = 0;
        iRead = ResourceUtils.readIntoBuffer(inputStream, buf, iRead, 8);

        if (iRead == 8 && buf[0] == 'F' && buf[1] == 'R' && buf[2] == 'M' && buf[3] == 'E') {
            // we're good.  parse it.
        }
        else {
            // Out of sync: discards up to 8 KB until the marker is consumed. The four length bytes
            // are then read into offset 4, so the length parse below works the same in both paths.
            boolean bSync = ResourceUtils.skipUntilMarker(inputStream, 8 * 1024,
                    (byte) 'F', (byte) 'R', (byte) 'M', (byte) 'E');
            if (bSync == true) {
                iRead = 4;
                iRead = ResourceUtils.readIntoBuffer(inputStream, buf, iRead, 4);
                if (iRead < 4) {
                    return output;
                }
            }
            else {
                return output;
            }
        }

        int iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
        if (iLength > bufSrc.length) {
            output = -9;
        }
        else {
            output = ResourceUtils.readIntoBuffer(inputStream, bufSrc, 0, iLength);
        }

        return output;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        int iResult = 0;
        Bitmap output = null;

        try {
            if (_sData == null) {
                calculatePorts();

                // The video login block holds the username from offset 0 and the password from
                // offset 10, zero padded. Byte 20 is set to 1 here, whereas the control login
                // sends 0.
                _sData = WebCamUtils.createSocketAndConnect(
                        m_strUrlRoot, DEFAULT_PORT,
                        WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream is = _sData.getInputStream();
                OutputStream os = _sData.getOutputStream();

                byte[] buf = ResourceUtils.getReadBuf();
                Arrays.fill(buf, 0, 21, (byte) 0);
                byte[] aCreds = getUsername().getBytes();
                System.arraycopy(aCreds, 0, buf, 0, aCreds.length);
                aCreds = getPassword().getBytes();
                System.arraycopy(aCreds, 0, buf, 10, aCreds.length);
                buf[20] = 1;
                os.write(buf, 0, 21);

                // The camera answers the login with one status byte. A value of 0 continues, 1 is
                // recorded as a 401 response, 2 is recorded as -9301, and any other value or end
                // of stream gives up.
                iResult = is.read();
                if (iResult < 0) {
                    return output;
                }
                if (iResult == 1) {
                    WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    return output;
                }
                else if (iResult == 2) {
                    WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
                    return output;
                }
                else if (iResult != 0) {
                    return output;
                }
            }

            if (_sData != null) {
                InputStream is = _sData.getInputStream();

                ByteBuffer bbSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(PACKET_SIZE);
                byte[] bufSrc = bbSrc.array();

                // Reads up to 20 packets, stopping early on a read failure, a decoded bitmap or
                // thread cancellation. Only payloads whose first byte is 0xFF are decoded; other
                // packets are skipped.
                int iMaxTries = 20;
                for (int t = 0; t < iMaxTries && WebCamUtils.isThreadCancelled() == false; t++) {
                    int iLength = getDataPacket(is, bufSrc);
                    if (iLength < 0) {
                        break;
                    }

                    if (bufSrc[0] == (byte) 0xFF) {
                        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                        output = WebCamUtils.decodeBitmapFromBuf(bufSrc, iScaleDown);
                    }

                    if (output != null) {
                        break;
                    }
                }
            }
        }
        catch (OutOfMemoryError e) {
            // Drops cached bitmaps and requests a collection so that the next frame has room to
            // decode.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        }
        catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
        }
        finally {
            // The socket is reused only when a frame was decoded for a visible view. Every other
            // outcome disconnects, so the next call logs in again.
            if (output != null && bIsVisible == true) {
                // keep the connection open
            }
            else {
                disconnect();
            }
        }

        return output;
    }

    void disconnect() {
        CloseUtils.close(_sData);
        _sData = null;
    }

    /**
     * Sends command type 3, 0x12, with no payload before closing the socket. Send errors are
     * ignored so the socket is always closed and cleared.
     */
    void closeControl() {
        if (_sControl != null) {
            try {
                byte[] buf = ResourceUtils.getReadBuf();
                sendControlPayload(3, 0x12, 0, buf); // close
            }
            catch (Exception e) {
            }
            CloseUtils.close(_sControl);
            _sControl = null;
        }
    }

    /**
     * Closes video before control, then lets the superclass run its own focus handling.
     */
    @Override
    public void lostFocus() {
        disconnect();
        closeControl();

        super.lostFocus();
    }


    static final int MAX_CONTROL_PACKET = 1024;

    /**
     * Shifts the payload 8 bytes to the right in place, which System.arraycopy handles correctly
     * for overlapping ranges. It then writes four 2-byte big-endian fields: type, command, video
     * port and payload size. For example, gotoPreset(3) with video port 7003 yields 00 05 00 16 1B
     * 5B 00 01 03, and the method returns 9. The caller's buffer must have room for the payload
     * plus 8 bytes.
     */
    int wrapControlPayload(int iCmdType, int iCmd, int iPayloadSize, byte[] bufPayload) {
        System.arraycopy(bufPayload, 0, bufPayload, 8, iPayloadSize);

        ByteUtils.writeIntTo2BytesBigEndian(iCmdType, bufPayload, 0);
        ByteUtils.writeIntTo2BytesBigEndian(iCmd, bufPayload, 2);
        ByteUtils.writeIntTo2BytesBigEndian(_iVideoPort, bufPayload, 4);

        ByteUtils.writeIntTo2BytesBigEndian(iPayloadSize, bufPayload, 6);

        return iPayloadSize + 8;
    }

    /**
     * Reads an 8-byte header whose bytes 6 and 7 hold the payload length, then reads the payload
     * after it. It returns the total of 8 plus that length, or -1 on a short read or a length
     * above 1016, which keeps the whole packet within MAX_CONTROL_PACKET.
     */
    int readResponse(byte[] buf) throws IOException {
        int output = -1;

        if (_sControl != null) {
            InputStream is = _sControl.getInputStream();

            int iOffset = 0;
            int iRead = 0;
            iRead = ResourceUtils.readIntoBuffer(is, buf, iOffset, 8);
            if (iRead == 8) {
                int iLength = ByteUtils.convert2BytesBigEndianToInt(buf, 6);
                if (iLength > MAX_CONTROL_PACKET - 8) {
                    return output;
                }
                iOffset = 8;
                iRead = ResourceUtils.readIntoBuffer(is, buf, iOffset, iLength);
                if (iRead < iLength) {
                    return output;
                }

                output = iOffset + iLength;
            }
        }

        return output;
    }

    /**
     * Connects and logs in on first use, then sends one wrapped command without reading any reply.
     * Any failure or exception closes and clears the control socket, so the next call starts over
     * with a fresh login.
     */
    boolean sendControlPayload(int iCmdType, int iCmd, int iPayloadSize, byte[] bufPayload) {
        boolean output = false;
        try {
            if (_sControl == null) {
                calculatePorts();
                String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iControlPort);
                _sControl = WebCamUtils.createSocketAndConnect(
                        strUrl, _iControlPort,
                        WebCamUtils.CONN_TIMEOUT,
                        WebCamUtils.READ_TIMEOUT);
                _sControl.getInputStream();
                OutputStream os = _sControl.getOutputStream();

                byte[] buf = ResourceUtils.getReadBuf();
                Arrays.fill(buf, 0, 21, (byte) 0);
                byte[] aCreds = getUsername().getBytes();
                System.arraycopy(aCreds, 0, buf, 0, aCreds.length);
                aCreds = getPassword().getBytes();
                System.arraycopy(aCreds, 0, buf, 10, aCreds.length);
                buf[20] = 0;
                // The 21-byte login block is wrapped as type 1, command 1, making 29 bytes on the
                // wire.
                int iSize = wrapControlPayload(1, 1, 21, buf);
                os.write(buf, 0, iSize);

                int iRead = 0;
                iRead = readResponse(buf);
                if (iRead < 0) {
                    return output;
                }

                // expect a login reply with a one byte result
                if (buf[1] != 0x21 || buf[3] != 1 || buf[7] != 1) {
                    return output;
                }

                int iResult = buf[8];
                if (iResult == 1) {
                    WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    return output;
                }
                else if (iResult == 2) {
                    WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
                    return output;
                }
                else if (iResult != 0) {
                    // error
                    return output;
                }
            }

            // the meat
            {
                if (_sControl != null) {
                    OutputStream os = _sControl.getOutputStream();

                    int iSize = wrapControlPayload(iCmdType, iCmd, iPayloadSize, bufPayload);
                    os.write(bufPayload, 0, iSize);

                    output = true;
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            if (output == false) {
                CloseUtils.close(_sControl);
                _sControl = null;
            }
        }

        return output;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        byte[] buf = ResourceUtils.getReadBuf();
        // The preset number is cast to a byte, so only its low 8 bits are sent; for example, 257
        // goes out as 1.
        buf[0] = (byte) iPreset;
        boolean output = sendControlPayload(5, 0x16, 1, buf);
        return output;
    }

    @Override
    public boolean setPreset(int iPreset) {
        byte[] buf = ResourceUtils.getReadBuf();
        buf[0] = (byte) iPreset;
        boolean output = sendControlPayload(5, 0x14, 1, buf);
        return output;
    }

    @Override
    public boolean panKeyDown(final PanDirection pan) {
        boolean output = false;

        int iCmd = -1;
        // Each direction maps to type 5 with commands 1 to 4. Any other direction sends nothing
        // and returns false.
        switch (pan) {
            case Up:
                iCmd = 1;
                break;
            case Down:
                iCmd = 2;
                break;
            case Left:
                iCmd = 3;
                break;
            case Right:
                iCmd = 4;
                break;
        }

        if (iCmd >= 0) {
            byte[] buf = ResourceUtils.getReadBuf();
            output = sendControlPayload(5, iCmd, 0, buf);
        }

        return output;
    }

    @Override
    public boolean panKeyUp(final PanDirection pan) {
        byte[] buf = ResourceUtils.getReadBuf();
        // Sends the same stop command, 0x17, whatever direction was pressed.
        boolean output = sendControlPayload(5, 0x17, 0, buf);
        return output;
    }

    @Override
    public boolean zoomKeyDown(final CameraInterface.ZOOM dir) {
        boolean output = false;

        int iCmd = -1;
        switch (dir) {
            case IN:
                iCmd = 0xA;
                break;
            case OUT:
                iCmd = 0xB;
                break;
        }

        if (iCmd >= 0) {
            byte[] buf = ResourceUtils.getReadBuf();
            output = sendControlPayload(5, iCmd, 0, buf);
        }

        return output;
    }

    @Override
    public boolean zoomKeyUp(final CameraInterface.ZOOM dir) {
        byte[] buf = ResourceUtils.getReadBuf();
        // Sends stop command 0x18 for either zoom direction.
        boolean output = sendControlPayload(5, 0x18, 0, buf);
        return output;
    }

    @Override
    public AudioStub createAudio() {
        // Makes sure _iAudioPort is computed. The host is taken from the URL without a default
        // port, and the audio port from calculatePorts, so an "Audio" override applies here.
        calculatePorts();
        Ptr<String> pHost = new Ptr<>();
        WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, null, null);
        AudioStub output = new AudioAgileMeshG2(pHost.get(), _iAudioPort, getUsername(), getPassword());
        return output;
    }

    /**
     * The order of this array sets which label each extra-button index returns.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
        ExtraButtons.EXTRA_LABEL.IRIS_DECR,
        ExtraButtons.EXTRA_LABEL.IRIS_INCR,
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
        ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
    };

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    @Override
    public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extra) {
        boolean output = false;

        int iCmd = -1;
        // Focus uses commands 0xC and 0xD, and iris uses 0x10 and 0x11, all as type 5.
        switch (extra) {
            case FOCUS_INCR:
                iCmd = 0xC;
                break;
            case FOCUS_DECR:
                iCmd = 0xD;
                break;
            case IRIS_INCR:
                iCmd = 0x10;
                break;
            case IRIS_DECR:
                iCmd = 0x11;
                break;
        }

        if (iCmd >= 0) {
            byte[] buf = ResourceUtils.getReadBuf();
            output = sendControlPayload(5, iCmd, 0, buf);
        }

        return output;
    }

    @Override
    public boolean extraButtonKeyUp(final ExtraButtons.EXTRA_LABEL extra) {
        boolean output = false;

        int iCmd = -1;
        // Both focus buttons share stop command 0x19, and both iris buttons share 0x1A.
        switch (extra) {
            case FOCUS_INCR:
            case FOCUS_DECR:
                iCmd = 0x19;
                break;
            case IRIS_INCR:
            case IRIS_DECR:
                iCmd = 0x1A;
                break;
        }

        if (iCmd >= 0) {
            byte[] buf = ResourceUtils.getReadBuf();
            output = sendControlPayload(5, iCmd, 0, buf);
        }

        return output;
    }

    @Override
    public boolean canConnect(final NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        // The probe checks the fixed default port rather than any port given in the URL.
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false,
                false, true);
    }
}
