/*
 * Drives a network camera through two channels: HTTP requests to a CGI endpoint that carry
 * URL-encoded credentials, and a raw TCP socket on a separate media port for a binary device-info
 * exchange. The HTTP requests cover snapshots, pan, zoom, presets, infrared light, cruise and
 * motion detection. getBitmap resolves the real URL root on its first call, and every other HTTP
 * request here builds on that root. Preset and patrol names come from the socket exchange and stay
 * cached in fields until setPreset clears them. The media port is looked up over HTTP, or taken
 * from a configured override, and cached once it is positive.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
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
import java.util.Arrays;

public class CameraFoscam9821 extends CameraInterface.Stub {

    /**
     * Capability bits passed to the provider base class by CameraProvider's constructor.
     */
    static final int CAPABILITIES = 33039;

    public static final String CAMERA_FOSCAM_9821 = "Foscam FI9821";
    public static final String CAMERA_FOSCAM_9802W = "Foscam FI9802W";
    public static final String CAMERA_7LINKS_IPC260 = "7Links IPC-260";

    /**
     * Media TCP port used by getDeviceInfo; zero or negative means not yet known, so getMediaPort
     * queries the camera again on its next call.
     */
    int _iMediaPort;
    /**
     * Names parsed by getDeviceInfo from the media socket, indexed by preset number minus one;
     * null means not loaded and makes getDeviceInfo open a new socket.
     */
    String[] _presetNames;
    /**
     * Patrol map names from the same socket reply; index 0 serves PAN_VERT and index 1 serves
     * PAN_HORZ in extraButtonKeyDown.
     */
    String[] _arrPatrolNames;
    /**
     * Root after following an HTTP 302 redirect. Only getBitmap assigns it, so the PTZ, preset,
     * port and extra-button requests need a getBitmap call to have resolved it first.
     */
    String _strRealUrlRoot;
    /**
     * Tri-state: -1 means snapPicture2 is untried, 1 means it returned a bitmap, and 0 means it
     * failed. Once it is 0, getBitmap goes straight to the snapPicture fallback on every later
     * call.
     */
    int _bHasSnapshot2=-1;

    /**
     * Registers the model with its capability bits and declares one port override, so a user can
     * supply the media port by hand.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory,String strModel) {
            super(strCategory,strModel,CAPABILITIES);
        }

        @Override
        public int getPortOverrideCount(){
            return 1;
        }
        @Override
        public String getPortOverrideName(int iIndex){
            return "MEDIA";
        }
    }

    public CameraFoscam9821(CameraProviderInterface cameraProvider,String strUrlRoot,String strUsername,String strPassword) {
        super(cameraProvider,strUrlRoot,strUsername,strPassword);

        // Seeds the shared scale-down state with 2 and 4 before any frame is fetched; getBitmap
        // reads its current factor from this same state.
        getScaleState().setInitialScaleDown(2,4);
    }

    /**
     * Builds the binary request for the media socket into b and returns how many bytes to send. b
     * must hold at least 176 bytes, because the first 176 are zeroed and the credential fields lie
     * inside them. The username must fit in the 64 bytes before the password offset. Both strings
     * are encoded with getBytes, which uses the platform default charset.
     */
    int getLoginPacket(byte[] b,byte bType) {
        // Zeroing gives the unused tail of each credential field a terminating zero and clears
        // bytes left from an earlier use of the buffer.
        Arrays.fill(b,0,176,(byte)0);
        b[0] = bType;
        b[4] = 'F';
        b[5] = 'O';
        b[6] = 'S';
        b[7] = 'C';

        // For any type except 0, 2 and 3, the length byte is 164, the username starts at 12 and
        // the password at 76. Types 0, 2 and 3 store 0xa1 as the length and shift both fields one
        // byte later, to 13 and 77.
        if (bType != 0 && bType != 2 && bType != 3) {
            b[0] = bType;
            b[8] = (byte)(176-12);

            byte[] arrUsername = getUsername().getBytes();
            System.arraycopy(arrUsername,0,b,12,arrUsername.length);
            byte[] arrPassword = getPassword().getBytes();
            System.arraycopy(arrPassword,0,b,76,arrPassword.length);
        } else {
            b[0] = bType;
            b[8] = (byte)0xa1;

            byte[] arrUsername = getUsername().getBytes();
            System.arraycopy(arrUsername,0,b,12+1,arrUsername.length);
            byte[] arrPassword = getPassword().getBytes();
            System.arraycopy(arrPassword,0,b,12+1+64,arrPassword.length);
        }

        // The packet length is the 12-byte header plus the payload length taken from b[8]. Type
        // 12, as sent by getDeviceInfo, gives 12+164 = 176; types 0, 2 and 3 give 12+161 = 173.
        return 12+(b[8]&0xff);
    }

    /**
     * Reads one framed reply. It reads a 12-byte header whose bytes 4 and 5 must be 'F' and 'O',
     * stores the little-endian type from bytes 0–3 in ptrType, and reads the little-endian payload
     * size from bytes 8–11 into bufSrc at offset 0. It returns the payload byte count, or -1 for a
     * short or unrecognised header, -2 if the extra header cannot be skipped, and -9 if the
     * payload is larger than bufSrc.
     */
    int getPacket(InputStream in,byte[] bufSrc,Ptr<Integer> ptrType) throws IOException {
        int packetType = -1;
        int totalRead2 = 0;
        int read;

        // The header goes into a shared read buffer from ResourceUtils, so bufSrc receives only
        // the payload and its offsets start at the first payload byte.
        byte[] buf = ResourceUtils.getReadBuf();
        int header_size = 12;
        read = ResourceUtils.readIntoBuffer(in,buf,0,header_size);
        if (read >= header_size) {
            if (buf[4] == 'F' && buf[5] == 'O') {
                packetType = ByteUtils.convert4BytesLittleEndianToInt(buf,0);
                if (ptrType != null)
                    ptrType.set(packetType);

                int headerExtraSize = 0;

                int datasize = ByteUtils.convert4BytesLittleEndianToInt(buf,8);

                // Types 26 and 27 carry 36 more header bytes, which are counted in the size field.
                // They are skipped and taken off the size: for a size of 100, 36 bytes are skipped
                // and 64 are read.
                if (packetType == 26 || packetType == 27) {
                    headerExtraSize = 36;
                }

                if (headerExtraSize > 0) {
                    int skipped = ResourceUtils.skipBytes(in,headerExtraSize);
                    if (skipped < headerExtraSize)
                        return -2;

                    datasize -= headerExtraSize;
                }

                // Rejecting an oversized payload keeps readIntoBuffer inside bufSrc; the remaining
                // bytes are left unread on the stream.
                if (datasize > bufSrc.length)
                    return -9;
                totalRead2 = ResourceUtils.readIntoBuffer(in,bufSrc,0,datasize);
            } else
                totalRead2 = -1;
        } else
            totalRead2 = -1;

        return totalRead2;
    }
    /**
     * Returns the media port, querying getPortInfo over HTTP with a 15-second timeout while the
     * cached value is not positive. A missing or unparsable mediaPort tag yields -1, so the next
     * call asks again.
     */
    int getMediaPort() {
        if (_iMediaPort <= 0) {
            String strXml = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getPortInfo",getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
            String strPort = StringUtils.getValueBetween(strXml,"mediaPort>","<");
            _iMediaPort = StringUtils.toint(strPort,-1);

            // a configured media port override takes precedence
            String strMediaOverride = (String) getPortOverrides().get("MEDIA");
            int iMediaOverride = StringUtils.toint(strMediaOverride,-1);
            // The override is only consulted inside this block, so it is applied when no positive
            // port has been cached yet. After that, later calls return the cached value without
            // reading overrides.
            if (iMediaOverride > 0) _iMediaPort = iMediaOverride;
        }

        return _iMediaPort;
    }
    /**
     * Returns the real root with its port switched to the media port, or null when no port is
     * known. It reads _iMediaPort, which the getMediaPort call just before it has filled in.
     */
    String getMediaPortUrl() {
        int iPort = getMediaPort();
        if (iPort <= 0) return null;

        String strUrlRoot = WebCamUtils.changeToOptionalHttpAndPort(_strRealUrlRoot,_iMediaPort);
        // The media port is reached with a plain socket, so an https scheme is turned into http to
        // keep the host parse consistent.
        if (strUrlRoot.startsWith("https://")) strUrlRoot = strUrlRoot.replaceFirst("https://","http://");
        return strUrlRoot;
    }
    @Override
    public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
        Bitmap bitmap = null;

        // The redirect lookup runs while the root is still null, so a failed lookup is retried on
        // the next frame instead of being cached.
        if (_strRealUrlRoot == null)
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        if (_strRealUrlRoot == null) return null;

        int iScaleDown = getScaleState().getScaleDown(bIsVisible);

        if (_bHasSnapshot2 == -1 || _bHasSnapshot2 == 1) {
            String strUrlSnapshot = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=snapPicture2",getUsernameUrlEncoded(),getPasswordUrlEncoded());
            bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSnapshot,null,null,iScaleDown);
            if (bitmap != null) {
                _bHasSnapshot2 = 1;
                return bitmap;
            } else {
                _bHasSnapshot2 = 0;
            }
        }

        // fall back to snapPicture, which returns a page pointing to the image
        String strUrlSnapshot2 = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=snapPicture",getUsernameUrlEncoded(),getPasswordUrlEncoded());
        String strWebPage2 = WebCamUtils.loadWebCamTextManual(strUrlSnapshot2,null,null,15000);
        // Takes the text between "snapPic/" and the next double quote as the file name. For a page
        // with src="../snapPic/abc.jpg" this gives abc.jpg, which is then requested as
        // /snapPic/abc.jpg.
        String strPicPath2 = StringUtils.getValueBetween(strWebPage2,"snapPic/","\"");

        if (strPicPath2 == null) {
            // result -2 means the login failed
            if (strWebPage2 != null && strWebPage2.contains("<result>-2</result>"))
                WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
            return null;
        }

        String urlSnapshot = _strRealUrlRoot + String.format("/snapPic/%1$s",strPicPath2);
        bitmap = WebCamUtils.loadWebCamBitmapManual(urlSnapshot,null,null,iScaleDown);

        return bitmap;
    }

    @Override
    public boolean gotoHomePosition() {
        String strUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzReset",getUsernameUrlEncoded(),getPasswordUrlEncoded());
        String strResult = WebCamUtils.loadWebCamTextManual(strUrl, null, null, null,15000);
        return strResult != null;
    }

    /**
     * Loads preset and patrol names over the media socket unless preset names are already cached.
     * The parameters are not read; it works from the instance's own credentials and root. It
     * returns true after a full parse. If an exception occurs, the result depends on whether
     * _presetNames is non-null.
     */
    boolean getDeviceInfo(String strUrlRoot,String strUsername,String strPassword) {
        if (_presetNames != null)
            return _presetNames != null;

        Socket sock = null;
        try {
            String strHost = getMediaPortUrl();
            // getMediaPort ran inside getMediaPortUrl, so _iMediaPort already holds the port used
            // for the connection.
            sock = WebCamUtils.createSocketAndConnect(strHost,_iMediaPort,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);

            InputStream in = sock.getInputStream();
            OutputStream os = sock.getOutputStream();

            byte[] b = new byte[1024*4];
            final byte cmd_GetDevInfo = 12;

            final int header_extra_size = 36;
            final int length_device_name = 32;

            // Type 12 takes the first layout in getLoginPacket and produces a 176-byte request.
            int packetlen = getLoginPacket(b,cmd_GetDevInfo);
            os.write(b,0,packetlen);

            Ptr<Integer> packetType = new Ptr<Integer>();
            int readBytes = getPacket(in,b,packetType);
            // A valid reply has type 100, at least 36 payload bytes and a zero first byte;
            // anything else returns false and leaves both name arrays unchanged.
            if (readBytes < header_extra_size || packetType.get() != 100 || !(b[0] == 0))
                return false;

            {
                final int offset_h17 = 9;
                // b[8] gives the preset count and each name takes 32 bytes from offset 9. The
                // count is clamped to what the reply holds: with 200 bytes read and b[8] = 8,
                // (200-9)/32 = 5, so 5 names are read. A count byte above 127 is negative as a
                // Java byte, and Math.max turns it into 0.
                int numChannels = Math.max(0,Math.min(b[8],(readBytes - offset_h17) / length_device_name));
                _presetNames = new String[numChannels];
                for (int i = 0; i < _presetNames.length; i++) {
                    int offset_h17_i = offset_h17 + i * length_device_name;
                    // Each name ends at its first zero byte within its 32-byte slot, so the zero
                    // padding from the camera is not included in the string.
                    int len = StringUtils.strlen(b,offset_h17_i,length_device_name);
                    String strField = new String(b,offset_h17_i,len);
                    _presetNames[i] = strField;
                }
            }

            {
                final int offset_unum = 554;
                // The patrol count is at b[553] and names start at 554, using the same clamping.
                // With 700 bytes read and a count of 6, only (700-554)/32 = 4 names fit. Replies
                // of 553 bytes or fewer give an empty array.
                int channelLength = readBytes > 553 ? Math.max(0,Math.min(b[553],(readBytes - offset_unum) / length_device_name)) : 0;
                _arrPatrolNames = new String[channelLength];
                for (int i = 0; i < _arrPatrolNames.length; i++) {
                    int offset_log_i = offset_unum + i * length_device_name;
                    int len = StringUtils.strlen(b,offset_log_i,length_device_name);
                    String strField = new String(b,offset_log_i,len);
                    _arrPatrolNames[i] = strField;
                }
            }


            return true;
        } catch (Exception ex) {

        } finally {
            // The socket is closed on every path, including the early false return and any
            // exception.
            CloseUtils.close(sock);
        }

        return _presetNames != null;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        boolean bRet = false;

        if (getDeviceInfo(_strRealUrlRoot,getUsername(),getPassword())) {
            bRet = true;
            if ((iPreset - 1) < _presetNames.length){
                String strPresetName = _presetNames[iPreset-1];
                String strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzGotoPresetPoint&name=";
                // The name comes from the camera and may contain spaces or other reserved
                // characters, so it is URL-encoded after the credentials are formatted in.
                String strResponse = WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded())+Uri.encode(strPresetName),null,null,15000);
                bRet = strResponse != null;
            }
        }

        return bRet;
    }

    @Override
    public boolean setPreset(int iPreset) {
        boolean bRet = false;

        if (getDeviceInfo(_strRealUrlRoot,getUsername(),getPassword())) {
            boolean bExists = false;
            String strPresetName = Integer.toString(iPreset);
            if ((iPreset - 1) < _presetNames.length){
                bExists = true;
                strPresetName = _presetNames[iPreset-1];
            }

            if (bExists) {
                String strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzDeletePresetPoint&name=";
                WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded())+Uri.encode(strPresetName),null,null,15000);
            } else {
                // Fills the gap from the current count up to iPreset-1. With 2 names and iPreset
                // 5, it adds "3" and "4", and the step after the loop adds "5". The results of
                // these placeholder adds are not checked.
                for (int i = _presetNames.length; i < (iPreset -1); i++) {
                    // fill up the missing preset slots
                    String strTempName = Integer.toString(i+1);
                    String strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzAddPresetPoint&name="+strTempName;
                    WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
                }
            }
            {
                String strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzAddPresetPoint&name=";
                String strResponse = WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded())+Uri.encode(strPresetName),null,null,15000);
                // Only the final add decides the return value; the delete and placeholder requests
                // do not affect it.
                bRet = strResponse != null;
            }

            // The next preset operation reconnects to the media socket to read the list again, so
            // the new name lands at its real index.
            _presetNames = null;// force a reload the next time
        }

        return bRet;
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean bRet = false;

        String strUrl = null;
        switch (pan) {
            case Left:  strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveLeft"; break;
            case Right: strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveRight"; break;
            case Up:    strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveUp"; break;
            case Down:  strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveDown"; break;
        }
        if (strUrl != null) {
            String strResponse = WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
            bRet = strResponse != null;
        }

        return bRet;
    }

    @Override
    public boolean panKeyUp(PanDirection pan) {
        // A single ptzStopRun stops motion in every direction, so the released direction is
        // ignored.
        String strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStopRun";
        String strResponse = WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
        return strResponse != null;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean bRet = false;

        String strUrl = null;
        switch (dir) {
            case IN:
                strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomIn";
                break;
            case OUT:
                strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomOut";
                break;

        }
        if (strUrl != null) {
            String strResponse = WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
            bRet = strResponse != null;
        }

        return bRet;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        String strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomStop";
        String strResponse = WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
        return strResponse != null;
    }

    /**
     * Sub-menu shown for the light menu entry; each label maps to an infrared mode in
     * extraButtonKeyDown.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = {
            ExtraButtons.EXTRA_LABEL.LIGHT_OFF,ExtraButtons.EXTRA_LABEL.LIGHT_ON,ExtraButtons.EXTRA_LABEL.LIGHT_AUTO
    };
    /**
     * Sub-menu for patrol; PAN_VERT and PAN_HORZ start the first and second patrol map, and STOP
     * ends cruising.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {
            ExtraButtons.EXTRA_LABEL.PAN_VERT,
            ExtraButtons.EXTRA_LABEL.PAN_HORZ,
            ExtraButtons.EXTRA_LABEL.STOP
    };
    /**
     * Top-level extra-button menu. Each entry's label is looked up in getExtraButtonList to find
     * its sub-menu.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
            ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
            ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
            ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS
    };

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iListIndex){
        return ExtraButtons.getExtraButtonLabel(g_extraLabels,iListIndex);
    }
    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel){
        ExtraButtons.EXTRA_LABEL[] arrLabels = null;
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
            arrLabels = g_extraLabelsPatrol;
        else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
            arrLabels = ExtraButtons.g_extraLabelsMotion;
        else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
            arrLabels = g_extraLabelsLight;
        return arrLabels;
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
        String strUrl = null;
        String strUrlOff = null;
        switch (label) {
            case LIGHT_OFF:
                // Both fixed light states first switch the infrared LED to mode 1, then send the
                // open or close command as the second request. LIGHT_AUTO sends only the mode-0
                // request.
                strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=1";
                strUrlOff = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=closeInfraLed";
                break;
            case LIGHT_ON:
                strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=1";
                strUrlOff = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=openInfraLed";
                break;
            case LIGHT_AUTO:
                strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=0";
                break;
            case STOP:
                strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStopCruise";
                break;
            case PAN_VERT:
            case PAN_HORZ:
                if (!getDeviceInfo(_strRealUrlRoot, getUsername(), getPassword()))
                    return false;

                // PAN_VERT starts the patrol map at index 0 and PAN_HORZ the one at index 1. If
                // the device reported fewer maps, the method returns false without sending a
                // request.
                int iIndex = label == ExtraButtons.EXTRA_LABEL.PAN_VERT ? 0 : 1;

                if (_arrPatrolNames != null && iIndex < _arrPatrolNames.length) {
                    String strPatrolName = _arrPatrolNames[iIndex];
                    strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStartCruise&mapName="+strPatrolName;
                } else {
                    return false;
                }
                break;
            case MOTION_ON:
            case MOTION_OFF:{
            	// Switches motion detection by reading the current config and writing it back with
            	// only isEnable changed. It tries the getMotionDetectConfig form first. Only if
            	// that reply lacks result 0 does it try the getMotionDetectConfig1 form.
            	boolean bEnable = label == ExtraButtons.EXTRA_LABEL.MOTION_ON;

                // try getMotionDetectConfig first, then getMotionDetectConfig1
                String strGetUrl = _strRealUrlRoot+String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getMotionDetectConfig",getUsernameUrlEncoded(),getPasswordUrlEncoded());
                String strResponse = WebCamUtils.loadWebCamTextManual(strGetUrl, null, null,15000);
                if ( StringUtils.contains(strResponse,"<result>0</result>") ) {
                    String strNewVal = StringUtils.getValueBetween(strResponse,"isEnable>","<");
                    boolean bIsAlreadySet = StringUtils.equals(strNewVal,"1");
                    // If the camera already has the requested state, no write is sent and the
                    // method returns true.
                    if (bIsAlreadySet != bEnable) {
                        // Fields missing from the reply get fixed defaults: linkage 1,
                        // snapInterval 2, sensitivity 1, triggerInterval 0. Schedule and area
                        // values are copied as raw strings.
                        int iLinkage = StringUtils.toint(StringUtils.getValueBetween(strResponse,"linkage>","<"),1);
                        int iSnapInterval = StringUtils.toint(StringUtils.getValueBetween(strResponse,"snapInterval>","<"),2);
                        int iSensitivity = StringUtils.toint(StringUtils.getValueBetween(strResponse,"sensitivity>","<"),1);
                        int iTriggerInterval = StringUtils.toint(StringUtils.getValueBetween(strResponse,"triggerInterval>","<"),0);
                        String strSchedule0 = StringUtils.getValueBetween(strResponse,"schedule0>","<");
                        String strSchedule1 = StringUtils.getValueBetween(strResponse,"schedule1>","<");
                        String strSchedule2 = StringUtils.getValueBetween(strResponse,"schedule2>","<");
                        String strSchedule3 = StringUtils.getValueBetween(strResponse,"schedule3>","<");
                        String strSchedule4 = StringUtils.getValueBetween(strResponse,"schedule4>","<");
                        String strSchedule5 = StringUtils.getValueBetween(strResponse,"schedule5>","<");
                        String strSchedule6 = StringUtils.getValueBetween(strResponse,"schedule6>","<");
                        String strArea0 = StringUtils.getValueBetween(strResponse,"area0>","<");
                        String strArea1 = StringUtils.getValueBetween(strResponse,"area1>","<");
                        String strArea2 = StringUtils.getValueBetween(strResponse,"area2>","<");
                        String strArea3 = StringUtils.getValueBetween(strResponse,"area3>","<");
                        String strArea4 = StringUtils.getValueBetween(strResponse,"area4>","<");
                        String strArea5 = StringUtils.getValueBetween(strResponse,"area5>","<");
                        String strArea6 = StringUtils.getValueBetween(strResponse,"area6>","<");
                        String strArea7 = StringUtils.getValueBetween(strResponse,"area7>","<");
                        String strArea8 = StringUtils.getValueBetween(strResponse,"area8>","<");
                        String strArea9 = StringUtils.getValueBetween(strResponse,"area9>","<");
                        int iIsMovAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(strResponse,"isMovAlarmEnable>","<"),-1);
                        int iIsPirAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(strResponse,"isPirAlarmEnable>","<"),-1);

                        strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setMotionDetectConfig&isEnable=" + (bEnable ? 1 : 0);
                        strUrl += "&snapInterval=" + iSnapInterval;
                        strUrl += "&sensitivity=" + iSensitivity;
                        strUrl += "&linkage=" + iLinkage;
                        strUrl += "&triggerInterval=" + iTriggerInterval;
                        strUrl += "&schedule0=" + strSchedule0;
                        strUrl += "&schedule1=" + strSchedule1;
                        strUrl += "&schedule2=" + strSchedule2;
                        strUrl += "&schedule3=" + strSchedule3;
                        strUrl += "&schedule4=" + strSchedule4;
                        strUrl += "&schedule5=" + strSchedule5;
                        strUrl += "&schedule6=" + strSchedule6;
                        strUrl += "&area0=" + strArea0;
                        strUrl += "&area1=" + strArea1;
                        strUrl += "&area2=" + strArea2;
                        strUrl += "&area3=" + strArea3;
                        strUrl += "&area4=" + strArea4;
                        strUrl += "&area5=" + strArea5;
                        strUrl += "&area6=" + strArea6;
                        strUrl += "&area7=" + strArea7;
                        strUrl += "&area8=" + strArea8;
                        strUrl += "&area9=" + strArea9;
                        // The two alarm flags are sent only when isMovAlarmEnable was present in
                        // the reply, so a reply without it produces a request without either flag.
                        if (iIsMovAlarmEnable >= 0) {
                            strUrl += "&isMovAlarmEnable=" + iIsMovAlarmEnable;
                            strUrl += "&isPirAlarmEnable=" + iIsPirAlarmEnable;
                        }

                        // This break leaves the switch with the set URL ready, so the
                        // getMotionDetectConfig1 attempt below is skipped.
                        break;
                    } else
                        return true;
                }

                strGetUrl = _strRealUrlRoot +String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getMotionDetectConfig1",getUsernameUrlEncoded(),getPasswordUrlEncoded());
                strResponse = WebCamUtils.loadWebCamTextManual(strGetUrl, null, null,15000);
                if ( StringUtils.contains(strResponse,"<result>0</result>") ) {
                    String strNewVal = StringUtils.getValueBetween(strResponse,"isEnable>","<");
                    boolean bIsAlreadySet = StringUtils.equals(strNewVal,"1");
                    if (bIsAlreadySet != bEnable) {
                        int iLinkage = StringUtils.toint(StringUtils.getValueBetween(strResponse,"linkage>","<"),1);
                        int iSnapInterval = StringUtils.toint(StringUtils.getValueBetween(strResponse,"snapInterval>","<"),2);
                        int iTriggerInterval = StringUtils.toint(StringUtils.getValueBetween(strResponse,"triggerInterval>","<"),0);
                        int iIsMovAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(strResponse,"isMovAlarmEnable>","<"),-1);
                        int iIsPirAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(strResponse,"isPirAlarmEnable>","<"),-1);
                        String strSchedule0 = StringUtils.getValueBetween(strResponse,"schedule0>","<");
                        String strSchedule1 = StringUtils.getValueBetween(strResponse,"schedule1>","<");
                        String strSchedule2 = StringUtils.getValueBetween(strResponse,"schedule2>","<");
                        String strSchedule3 = StringUtils.getValueBetween(strResponse,"schedule3>","<");
                        String strSchedule4 = StringUtils.getValueBetween(strResponse,"schedule4>","<");
                        String strSchedule5 = StringUtils.getValueBetween(strResponse,"schedule5>","<");
                        String strSchedule6 = StringUtils.getValueBetween(strResponse,"schedule6>","<");

                        // The config1 form describes three detection rectangles with position,
                        // size, threshold, sensitivity and a valid flag; any missing value is sent
                        // back as 0.
                        int x1 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"x1>","<"),0);
                        int y1 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"y1>","<"),0);
                        int width1 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"width1>","<"),0);
                        int height1 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"height1>","<"),0);
                        int threshold1 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"threshold1>","<"),0);
                        int sensitivity1 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"sensitivity1>","<"),0);
                        int valid1 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"valid1>","<"),0);
                        int x2 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"x2>","<"),0);
                        int y2 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"y2>","<"),0);
                        int width2 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"width2>","<"),0);
                        int height2 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"height2>","<"),0);
                        int threshold2 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"threshold2>","<"),0);
                        int sensitivity2 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"sensitivity2>","<"),0);
                        int valid2 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"valid2>","<"),0);
                        int x3 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"x3>","<"),0);
                        int y3 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"y3>","<"),0);
                        int width3 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"width3>","<"),0);
                        int height3 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"height3>","<"),0);
                        int threshold3 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"threshold3>","<"),0);
                        int sensitivity3 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"sensitivity3>","<"),0);
                        int valid3 = StringUtils.toint(StringUtils.getValueBetween(strResponse,"valid3>","<"),0);


                        // The plain %s placeholders are filled in order by the shared format call
                        // below, with the username first and the password second.
                        strUrl = _strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%s&pwd=%s&cmd=setMotionDetectConfig1&isEnable=" + (bEnable ? 1 : 0);
                        strUrl += "&linkage=" + iLinkage;
                        strUrl += "&snapInterval=" + iSnapInterval;
                        strUrl += "&triggerInterval=" + iTriggerInterval;
                        // Unlike the first form, both alarm flags are always sent here, as -1 when
                        // absent from the reply.
                        strUrl += "&isMovAlarmEnable=" + iIsMovAlarmEnable;
                        strUrl += "&isPirAlarmEnable=" + iIsPirAlarmEnable;
                        strUrl += "&schedule0=" + strSchedule0;
                        strUrl += "&schedule1=" + strSchedule1;
                        strUrl += "&schedule2=" + strSchedule2;
                        strUrl += "&schedule3=" + strSchedule3;
                        strUrl += "&schedule4=" + strSchedule4;
                        strUrl += "&schedule5=" + strSchedule5;
                        strUrl += "&schedule6=" + strSchedule6;
                        strUrl += "&x1=" + x1;
                        strUrl += "&y1=" + y1;
                        strUrl += "&width1=" + width1;
                        strUrl += "&height1=" + height1;
                        strUrl += "&threshold1=" + threshold1;
                        strUrl += "&sensitivity1=" + sensitivity1;
                        strUrl += "&valid1=" + valid1;
                        strUrl += "&x2=" + x2;
                        strUrl += "&y2=" + y2;
                        strUrl += "&width2=" + width2;
                        strUrl += "&height2=" + height2;
                        strUrl += "&threshold2=" + threshold2;
                        strUrl += "&sensitivity2=" + sensitivity2;
                        strUrl += "&valid2=" + valid2;
                        strUrl += "&x3=" + x3;
                        strUrl += "&y3=" + y3;
                        strUrl += "&width3=" + width3;
                        strUrl += "&height3=" + height3;
                        strUrl += "&threshold3=" + threshold3;
                        strUrl += "&sensitivity3=" + sensitivity3;
                        strUrl += "&valid3=" + valid3;
                    }
                    else
                        return true;
                }

            }
                // Reached when neither motion read returned result 0; strUrl is still null, so
                // nothing is sent and false is returned.
                break;
        }

        boolean bRet = false;
        if (strUrl != null) {
            // Credentials are substituted only now, so every case above builds its URL with
            // placeholders and shares this single send path.
            strUrl = String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded());
            String strResponse = WebCamUtils.loadWebCamTextManual(strUrl,null,null,15000);
            bRet = strResponse != null;

            // The second request of a light change is sent only after the mode request succeeds,
            // and its response becomes the result.
            if (bRet && strUrlOff != null) {
                strUrlOff = String.format(strUrlOff,getUsernameUrlEncoded(),getPasswordUrlEncoded());
                strResponse = WebCamUtils.loadWebCamTextManual(strUrlOff, null, null,15000);
                bRet = strResponse != null;
            }
        }

        return bRet;
    }
}
