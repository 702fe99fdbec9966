/*
 * Controls a camera in two ways: snapshots come over HTTP from a JPEG URL built in getJpegUrl,
 * while presets, pan/tilt, zoom, focus, iris and relay go as binary packets over one TCP socket
 * opened with an HTTP GET request line. Control methods take a fixed byte template, usually patch
 * a copy, and pass it to sendCmd. sendCmd connects and logs in on first use, writes the session
 * bytes into the packet, sends it and reads one framed reply through readResponse. The socket and
 * session bytes are shared state reused across calls until an error or lostFocus clears them. The
 * preset, PTZ and extra-button methods pick one of two template sets by comparing the provider's
 * make/model string with CAMERA_BOSCH_VIP_X1X2.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.CloseUtils;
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

public class CameraBoschDvr extends CameraStubMjpeg {
	public static final String CAMERA_MAKE_MODEL = "Bosch DVR";

	// http://<hostname>/snap.jpg?JpegCam=<id>
	static final String URL_PATH_IMAGE = "/snap.jpg?JpegCam=%1$s&JpegBurst=1&JpegSize=%2$s";
    static final int CAPABILITIES = 33565;

	/**
	 * First login packet, written right after the tunnel request line; sendCmd takes the session
	 * bytes from offsets 9-11 of its reply.
	 */
	static final byte[] CMD_LOGIN_PART2 = {0x03,0x00,0x00,0x14,(byte) 0xff,(byte) 0xaa,0x08,0x30, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00};
	/**
	 * Second login packet, sent unchanged once the session bytes are stored; only the framing of
	 * its reply is checked.
	 */
	static final byte[] CMD_LOGIN_PART3 = {0x03,0x00,0x00,0x43,(byte) 0xff,(byte) 0x00,0x0c,0x31, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
		0x00,0x00,0x00,0x2f,
		
		0x04,0x00,0x00,0x00, 0x00,0x0f,0x00,0x0c,
		0x01,(byte) 0xc0,0x01,(byte) 0xc1,0x01,(byte) 0xc2,0x01,(byte) 0xc3,
		(byte) 0xff,(byte) 0x03,(byte) 0xff,(byte) 0xcc,(byte) 0xff,0x0d,0x09,0x13,
		0x09,0x26,0x09,(byte) 0x85,0x00,0x2e,0x09,(byte) 0xca,
		
		0x2b,0x73,0x65,0x72,0x76,0x69,0x63,0x65,
		0x3a,0x32,0x36,0x30,0x32,0x39,0x2b
	};

	/**
	 * gotoPreset patches bytes 29 and 30 of a copy of this template; the X1X2 variant below is
	 * used for that model instead.
	 */
	static final byte[] CMD_PRESET = {0x03,0x00,0x00,0x1f, (byte) 0xff,(byte) 0xdd,0x0c,0x31, 0x00,0x00,0x01,0x62,0x00,0x00,0x00,0x00,
			0x00,0x01,0x00,0x0b, 0x00,0x00,0x00,0x05, (byte) 0x86,0x00,0x00,0x07, 0x05,0x01,0x13
	};
	static final byte[] CMD_PRESET_X1X2 = {0x03,0x00,0x00,0x1f, (byte) 0xff,(byte) 0xdd,0x0c,0x31, 0x00,0x00,0x01,0x40,0x00,0x00,0x00,0x00,
		0x00,0x01,0x00,0x0b, 0x00,0x00,0x00,0x05, (byte) 0xff,0x01,0x00,0x07, 0x00,0x01,0x09
	};

	/**
	 * setPreset patches bytes 29 and 30 of a copy, with a different offset added for byte 30 than
	 * gotoPreset uses.
	 */
	static final byte[] CMD_SET_PRESET = {0x03,0x00,0x00,0x1f, (byte) 0xff,(byte) 0xdd,0x0c,0x31, 0x00,0x00,0x01,0x62,0x00,0x00,0x00,0x00,
			0x00,0x01,0x00,0x0b, 0x00,0x00,0x00,0x05, (byte) 0x86,0x00,0x00,0x03, 0x05,0x01,0x13
	};
	static final byte[] CMD_SET_PRESET_X1X2 = {0x03,0x00,0x00,0x1f, (byte) 0xff,(byte) 0xdd,0x0c,0x31, 0x00,0x00,0x01,0x40,0x00,0x00,0x00,0x00,
		0x00,0x01,0x00,0x0b, 0x00,0x00,0x00,0x05, (byte) 0xff,0x01,0x00,0x03, 0x00,0x01,0x09
	};

	/**
	 * setRelay writes the on/off value into the last byte, index 20, of a copy.
	 */
	static final byte[] CMD_RELAY = {0x03,0x00,0x00,0x15, 0x01,(byte) 0xc1,0x00,0x31, 0x00,0x00,0x00,(byte) 0xde,0x00,0x00,0x00,0x00,
		0x00,0x01,0x00,0x01, 0x01
	};
	
	/**
	 * Sent as-is by panKeyUp and zoomKeyUp, and also the base for pan, zoom, focus and iris
	 * packets, whose 4-byte codes replace its last four bytes from offset 28 of its 32.
	 */
	static final byte[] CMD_PTZ_STOP = {0x03,0x00,0x00,0x20, (byte) 0xff,(byte) 0xdd,0x0c,0x31, 0x00,0x00,0x01,0x62,0x00,0x00,0x00,0x00,
			0x00,0x01,0x00,0x0c, 0x00,0x00,0x00,0x05, (byte) 0x87,0x00,0x00,0x05, 0x00,0x00,0x00,0x0c
	};
	/**
	 * Each 4-byte code below is copied over bytes 28-31 of a CMD_PTZ_STOP copy.
	 */
	static final byte[] CMD_PTZ_LEFT = {0x0f,0x78,0x02,0x15
	};
	static final byte[] CMD_PTZ_RIGHT = {0x0f,0x78,0x01,0x14
	};
	static final byte[] CMD_PTZ_UP = {0x0f,0x78,0x08,0x1b
	};
	static final byte[] CMD_PTZ_DOWN = {0x0f,0x78,0x04,0x17
	};
	
	/**
	 * X1X2 counterpart of CMD_PTZ_STOP, 31 bytes long: pan and zoom codes overwrite bytes 27-30,
	 * focus and iris codes overwrite bytes 26-30.
	 */
	static final byte[] CMD_PTZ_STOP_X1X2 = {0x03,0x00,0x00,0x1f, (byte) 0xff,(byte) 0xdd,0x0c,0x31, 0x00,0x00,0x01,(byte) 0xe6,0x00,0x00,0x00,0x00,
		0x00,0x01,0x00,0x0b, 0x00,0x00,0x00,0x05, (byte) 0xff,0x01,0x00,0x00, 0x00,0x00,0x01
	};
	static final byte[] CMD_PTZ_LEFT_X1X2 = {0x04,0x3f,0x3f,(byte) 0x83
	};
	static final byte[] CMD_PTZ_RIGHT_X1X2 = {0x02,0x3f,0x3f,(byte) 0x81
	};
	static final byte[] CMD_PTZ_UP_X1X2 = {0x08,0x3f,0x3f,(byte) 0x87
	};
	static final byte[] CMD_PTZ_DOWN_X1X2 = {0x10,0x3f,0x3f,(byte) 0x8f
	};
	static final byte[] CMD_ZOOM_IN = {0x50,0x00,0x20,0x7c
	};
	static final byte[] CMD_ZOOM_OUT = {0x50,0x00,0x10,0x6c
	};
	static final byte[] CMD_ZOOM_IN_X1X2 = {0x20,0x35,0x35,(byte) 0x8b
	};
	static final byte[] CMD_ZOOM_OUT_X1X2 = {0x40,0x35,0x35,(byte) 0xab
	};
	
	static final byte[] CMD_FOCUS_FAR = {0x00,0x01,0x00,0x0d
	};
	static final byte[] CMD_FOCUS_NEAR = {0x00,0x00,0x40,0x4c
	};
	static final byte[] CMD_IRIS_OPEN = {0x00,0x04,0x00,0x10
	};
	static final byte[] CMD_IRIS_CLOSE = {0x00,0x02,0x00,0x0e
	};
	
	/**
	 * These X1X2 codes are five bytes long because extraButtonKeyDown copies them from offset 26
	 * to the end of the 31-byte template.
	 */
	static final byte[] CMD_FOCUS_AUTO_X1X2 = {0x00,0x2d,0x00,0x00,0x2e
	};
	static final byte[] CMD_FOCUS_FAR_X1X2 = {0x00,(byte) 0x80,0x00,0x00,(byte) 0x81
	};
	static final byte[] CMD_FOCUS_NEAR_X1X2 = {0x01,0x00,0x00,0x00,0x02
	};
	static final byte[] CMD_IRIS_OPEN_X1X2 = {0x02,0x00,0x00,0x00,0x03
	};
	static final byte[] CMD_IRIS_CLOSE_X1X2 = {0x04,0x00,0x00,0x00,0x05
	};
	
    /**
     * The array order sets the buttonIndex-to-label mapping; extraButtonKeyDown switches on the
     * label it gets back.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR
    };
	 
    public CameraBoschDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        // Starts with a 1:1 scale state and HTTP/1.1 for the inherited snapshot requests.
        getScaleState().setInitialScaleDown(1, 1);
        
        setHttpVersion("1.1");
    }
    
    /**
     * Registers this camera type with the shared CAPABILITIES value and a note about the audio
     * port.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
		@Override
		public String getComment() {
			return "For audio, RTSP port 554 needs to be accessible.";
		}    	
    }
    
	/**
	 * Uses size "M" unless the view is visible and option bit 32 is set, in which case "XL" is
	 * requested.
	 */
	@Override
	public String getJpegUrl(final int iScreenWidth, final int iScreenHeight, boolean bIsVisible) {
		String strRes = "M";
		if (bIsVisible && isOptionSet(32L)) {
			strRes = "XL";
		}
		String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append(String.format(URL_PATH_IMAGE, getCamInstance(), strRes)).toString();
		// For "M" the JpegSize parameter is removed. With cam instance 2 the URL ends
		// "/snap.jpg?JpegCam=2&JpegBurst=1".
		if ("M".equals(strRes)) {
			int iEnd = strUrl.indexOf("&JpegSize");
			strUrl = strUrl.substring(0, iEnd);
		}
		return strUrl;
	}

    /**
     * Closes the command socket so the next control call reconnects and logs in again.
     */
    @Override
    public void lostFocus() {
    	CloseUtils.close(_socketCmd);
    	_socketCmd = null;
    	super.lostFocus();
    }
    
    public static final String CAMERA_BOSCH_VIP_X1X2 = "Bosch VIP X1/X2";

    /**
     * Three session bytes from the first login reply; sendCmd writes them into every outgoing
     * packet at offsets 9-11.
     */
    byte[] _bufSession;
    /**
     * Created lazily by sendCmd and set back to null whenever sendCmd catches an exception or
     * lostFocus runs.
     */
    Socket _socketCmd;
    int _iForceLowRes = -1;

    // returns the total packet length, or -1 if the response is not a complete packet
    int readResponse(InputStream is, byte[] buf) throws IOException {
    	// Reads the 4-byte header first, and then only the body length it announces.
    	int iLength = -1;

    	int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
    	if (iRead >= 4) {
    		// A header not starting with 0x03 0x00 leaves the length at -1, and no body is read.
    		if (buf[0] == 0x03 && buf[1] == 0x00) {
        		// Bytes 2 and 3 hold the total length, high byte first: 0x01,0x2c gives 300, so
        		// 296 body bytes follow at offset 4.
        		iLength = ((buf[3] & 0xff) | ((buf[2] & 0xff) << 8));
        		// A length under 4 or beyond the buffer cannot be framed into buf, so the reply
        		// counts as bad.
        		if (iLength < 4 || iLength > buf.length) {
        			return -1;
        		}
        		int iRemainder = iLength-4;

        		iRead = ResourceUtils.readIntoBuffer(is, buf, 4, iRemainder);
        		if (iRead < iRemainder) {
        			iLength = -1;
        		}
        	}
    	}
    	return iLength;
    }
    
    /**
     * Returns true only if the packet was written and a complete framed reply came back; the reply
     * content is not inspected.
     */
    boolean sendCmd(byte[] wbuf, int iBufLen) {
    	byte[] buf = ResourceUtils.getReadBuf();
    	
    	try {
    		// The first use opens the socket and runs the login sequence: request line, first
    		// login packet and reply, session capture, second login packet and reply.
    		if (_socketCmd == null) {
    	    	_socketCmd = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
    			InputStream is = _socketCmd.getInputStream();
    			OutputStream out = _socketCmd.getOutputStream();
    			
    			String strCmd = "GET /rcp_tunnel HTTP1.0\r\n" + "\r\n";
    			out.write(strCmd.getBytes());
    						
    			out.write(CMD_LOGIN_PART2);
    			int iRead = readResponse(is, buf);
    			if (iRead < 0) {
    				CloseUtils.close(_socketCmd);
    				_socketCmd = null;
    				return false;
    			}

    			// session id from the login response, copied into every command
    			byte[] session = _bufSession = new byte[3];
    			// The session is stored before the second login step, so a later call can reuse
    			// the open socket with these bytes.
    			System.arraycopy(buf, 9, session, 0, session.length);
    			
    			out.write(CMD_LOGIN_PART3);
    			iRead = readResponse(is, buf);
    			if (iRead < 0) {
    				return false;
    			}
    		}
    		
			InputStream is = _socketCmd.getInputStream();
			OutputStream out = _socketCmd.getOutputStream();
			byte[] session = _bufSession;

			// Writes into the caller's array in place. Most callers pass a fresh copy, while
			// panKeyUp and zoomKeyUp pass the static stop arrays themselves.
			System.arraycopy(session, 0, wbuf, 9, session.length);
			out.write(wbuf, 0, iBufLen);
			
			// Exactly one reply is read per command, keeping replies paired with their requests on
			// the shared socket.
			int iRead = readResponse(is, buf);
			if (iRead < 0) {
				return false;
			}
    	}
    	catch (Exception e) {
			// Any I/O or other error drops the socket, so the next call starts again with a new
			// connection and login.
			CloseUtils.close(_socketCmd);
			_socketCmd = null;
			return false;
    	}
		return true;
    }
    
    /**
     * Copies the preset template for the model and sets byte 29 to the preset number and byte 30
     * to the number plus a model-specific offset.
     */
    @Override
    public boolean gotoPreset(int iPreset) {
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
	        final byte[] c = CMD_PRESET_X1X2;
	    	byte[] cmd = new byte[c.length];
	    	System.arraycopy(c, 0, cmd, 0, CMD_PRESET_X1X2.length);
	    	cmd[29] = (byte) iPreset;
	    	cmd[30] = (byte) (iPreset+8);
	        return sendCmd(cmd, cmd.length);
		}
		else {
	        final byte[] c = CMD_PRESET;
	    	byte[] cmd = new byte[c.length];
	    	System.arraycopy(c, 0, cmd, 0, CMD_PRESET.length);
	    	// Example: preset 3 gives cmd[29]=3 and cmd[30]=21; the byte cast keeps only the low 8
	    	// bits, so preset 300 gives 44.
	    	cmd[29] = (byte) iPreset;
	    	cmd[30] = (byte) (iPreset+18);
	        return sendCmd(cmd, cmd.length);
		}
    }

    @Override
    public boolean setPreset(int iPreset) {
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
	        final byte[] c = CMD_SET_PRESET_X1X2;
	    	byte[] cmd = new byte[c.length];
	    	System.arraycopy(c, 0, cmd, 0, CMD_SET_PRESET_X1X2.length);
	    	// Example: preset 3 gives cmd[29]=3 and cmd[30]=7 for X1X2; the other branch uses an
	    	// offset of 8, giving 11.
	    	cmd[29] = (byte) iPreset;
	    	cmd[30] = (byte) (iPreset+4);
	        return sendCmd(cmd, cmd.length);
		}
		else {
	        final byte[] c = CMD_SET_PRESET;
	    	byte[] cmd = new byte[c.length];
	    	System.arraycopy(c, 0, cmd, 0, CMD_SET_PRESET.length);
	    	cmd[29] = (byte) iPreset;
	    	cmd[30] = (byte) (iPreset+8);
	        return sendCmd(cmd, cmd.length);
		}
    }
    /**
     * Starts motion by overlaying a direction code on a copy of the stop template. A direction
     * without a case sends the stop template unchanged.
     */
    @Override
    public boolean panKeyDown(PanDirection pan) {
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
	        final byte[] c = CMD_PTZ_STOP_X1X2;
	    	byte[] cmd = new byte[c.length];
	    	System.arraycopy(c, 0, cmd, 0, cmd.length);

	    	switch (pan) {
	    	case Left:
	        	// X1X2 codes go at 27 and fill the 31-byte template to its end; the other branch
	        	// uses offset 28 of 32.
	        	System.arraycopy(CMD_PTZ_LEFT_X1X2, 0, cmd, 27, 4);
	    		break;
	    	case Right:
	        	System.arraycopy(CMD_PTZ_RIGHT_X1X2, 0, cmd, 27, 4);
	    		break;
	    	case Up:
	        	System.arraycopy(CMD_PTZ_UP_X1X2, 0, cmd, 27, 4);
	    		break;
	    	case Down:
	        	System.arraycopy(CMD_PTZ_DOWN_X1X2, 0, cmd, 27, 4);
	    		break;
	    	}
	        return sendCmd(cmd, cmd.length);
		}
		else {
	        final byte[] c = CMD_PTZ_STOP;
	    	byte[] cmd = new byte[c.length];
	    	System.arraycopy(c, 0, cmd, 0, cmd.length);

	    	switch (pan) {
	    	case Left:
	        	System.arraycopy(CMD_PTZ_LEFT, 0, cmd, 28, 4);
	    		break;
	    	case Right:
	        	System.arraycopy(CMD_PTZ_RIGHT, 0, cmd, 28, 4);
	    		break;
	    	case Up:
	        	System.arraycopy(CMD_PTZ_UP, 0, cmd, 28, 4);
	    		break;
	    	case Down:
	        	System.arraycopy(CMD_PTZ_DOWN, 0, cmd, 28, 4);
	    		break;
	    	}
	        return sendCmd(cmd, cmd.length);
		}
    }

	/**
	 * Sends the unchanged stop template for the model, whatever the direction.
	 */
	@Override
	public boolean panKeyUp(PanDirection pan) {
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
			return sendCmd(CMD_PTZ_STOP_X1X2, CMD_PTZ_STOP_X1X2.length);
		}
		else {
	        return sendCmd(CMD_PTZ_STOP, CMD_PTZ_STOP.length);
		}
	}
	
    /**
     * Same overlay scheme as panKeyDown, using the zoom codes at offset 27 or 28.
     */
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
			final byte[] c = CMD_PTZ_STOP_X1X2;
	    	byte[] cmd = new byte[c.length];
	    	System.arraycopy(c, 0, cmd, 0, cmd.length);

	    	switch(dir) {
	    	case IN:
	        	System.arraycopy(CMD_ZOOM_IN_X1X2, 0, cmd, 27, 4);
	    		break;
	    	case OUT:
	        	System.arraycopy(CMD_ZOOM_OUT_X1X2, 0, cmd, 27, 4);
	    		break;
	    	}
	        return sendCmd(cmd, cmd.length);
		}
		else {
	        final byte[] c = CMD_PTZ_STOP;
	    	byte[] cmd = new byte[c.length];
	    	System.arraycopy(c, 0, cmd, 0, cmd.length);

	    	switch(dir) {
	    	case IN:
	        	System.arraycopy(CMD_ZOOM_IN, 0, cmd, 28, 4);
	    		break;
	    	case OUT:
	        	System.arraycopy(CMD_ZOOM_OUT, 0, cmd, 28, 4);
	    		break;
	    	}
	        return sendCmd(cmd, cmd.length);
		}
    }

	/**
	 * Releasing either zoom key sends the same stop template as panKeyUp.
	 */
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
			return sendCmd(CMD_PTZ_STOP_X1X2, CMD_PTZ_STOP_X1X2.length);
		}
		else {
	        return sendCmd(CMD_PTZ_STOP, CMD_PTZ_STOP.length);
		}
	}

	@Override
	public boolean setRelay(final int iRelay, final boolean val) {
        final byte[] c = CMD_RELAY;
    	byte[] cmd = new byte[c.length];
    	System.arraycopy(c, 0, cmd, 0, CMD_RELAY.length);
    	// Any true value sends 1 and false sends 0.
    	cmd[20] = (byte) (val ? 1 : 0);
        return sendCmd(cmd, CMD_RELAY.length);
	}

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }
    
    /**
     * Builds focus or iris packets on the stop template. X1X2 overlays five bytes at offset 26;
     * other models overlay four at offset 28.
     */
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
    	boolean output = false;
        byte[] buf = null;
        String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
	        final byte[] c = CMD_PTZ_STOP_X1X2;
	    	buf = new byte[c.length];
	    	System.arraycopy(c, 0, buf, 0, buf.length);
	    	switch (extra) {
	        case FOCUS_DECR: 
	        	System.arraycopy(CMD_FOCUS_NEAR_X1X2, 0, buf, 26, 5); 
	        	break;
	        case AUTO_FOCUS: 
	        	System.arraycopy(CMD_FOCUS_AUTO_X1X2, 0, buf, 26, 5); 
	        	break;
	        case FOCUS_INCR: 
	        	System.arraycopy(CMD_FOCUS_FAR_X1X2, 0, buf, 26, 5); 
	        	break;
	        case IRIS_DECR: 
	        	System.arraycopy(CMD_IRIS_CLOSE_X1X2, 0, buf, 26, 5); 
	        	break;
	        case IRIS_INCR: 
	        	System.arraycopy(CMD_IRIS_OPEN_X1X2, 0, buf, 26, 5); 
	        	break;
	    	}
		}
		else {
	        final byte[] c = CMD_PTZ_STOP;
	    	buf = new byte[c.length];
	    	System.arraycopy(c, 0, buf, 0, buf.length);
	    	switch (extra) {
	        case FOCUS_DECR: 
	        	System.arraycopy(CMD_FOCUS_NEAR, 0, buf, 28, 4); 
	        	break;
	        // Other models have no auto-focus code, so this button sends the plain stop template.
	        case AUTO_FOCUS: 
	        	break;
	        case FOCUS_INCR: 
	        	System.arraycopy(CMD_FOCUS_FAR, 0, buf, 28, 4); 
	        	break;
	        case IRIS_DECR: 
	        	System.arraycopy(CMD_IRIS_CLOSE, 0, buf, 28, 4); 
	        	break;
	        case IRIS_INCR: 
	        	System.arraycopy(CMD_IRIS_OPEN, 0, buf, 28, 4); 
	        	break;
	    	}
		}
		if (buf != null) {
			output = sendCmd(buf, buf.length);
		}
		return output;
    }
}
