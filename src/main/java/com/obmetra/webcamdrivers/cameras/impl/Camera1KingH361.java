/*
 * Drives a network camera over a raw binary TCP protocol, not HTTP. On the first getBitmap call it
 * opens four sockets in order: a control socket that logs in, then a video data socket and an
 * audio data socket on the same port, then a second control socket on a separate port. Each socket
 * is started by writing a fixed byte block and checking the reply. Later calls read one MJPEG
 * frame per call and, when an audio stub exists, move at most one audio block into it. PTZ,
 * preset, patrol and relay commands patch a template and write it to the first control socket, and
 * any failed or null frame makes lostFocus close everything so the next call repeats the
 * handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;

public class Camera1KingH361 extends CameraInterface.Stub {
	final static String TAG = Camera1KingH361.class.getSimpleName();
	public static final String CAMERA_1KING_H361 = "1King H361";
	public static final String CAMERA_3RDEYE_NC6200 = "3rd Eye NC6200";
	static final int CAPABILITIES = 4877;
	
    static final int DEFAULT_PORT = 3000;

    /**
     * Byte marker handed to readBitmapFromInputStream for every frame read from the video stream.
     */
    static final byte END_MARKER[] = "MJPG".getBytes();
    
    /**
     * Template copied into the shared read buffer before login; the username is written at offset
     * 48 and the password at 68, and only the template's length is sent.
     */
    static final byte CONTROL_LOGIN_BLOCK[] = {
    		120, -74, 58, 18, 118, 105, 100, 101,
    		111, 32, 115, 101, 114, 118, 101, 114,
    		0, 0, 0, 0, 20, -5, 7, 8,
    		-106, -1, 62, 114, 1, 0, 124, 43,
    		26, 18, -72, 11, 0, 0, 0, 0,
    		40, 0, 0, 0, 33, -45, 108, -121,
    		0, 0, 0, 0, 0, 0, 0, 0,
    		0, 0, 115, 101, 3, 0, 0, 0,
    		0, 0, 0, 0, 0, 0, 0, 0,
    		0, 0, 0, 0, 0, 0, 0, 0,
    		69, -99, 115, 118, 0, 0, -128, 0 };
    
    /**
     * Written unchanged to the video data socket right after it connects.
     */
    static final byte VIDEO_WELCOME_BLOCK[] = {
    		120, -74, 58, 18, -2, -1, -1, -1,
    		63, 66, 88, 118, -41, -85, -88, 7,
    		8, 8, 0, 0, -1, -1, 0, 0,
    		1, 16, 0, 0, 2, 0, 7, 8,
    		4, 0, 0, 0, 0, 0, 0, 0,
    		8, 0, 0, 0, 33, -45, 108, -121,
    		74, 0, 0, 0, 1, 0, 0, 0 };
    
    /**
     * Written unchanged to the audio data socket; it differs from the video block in only a few
     * bytes.
     */
    static final byte AUDIO_WELCOME_BLOCK[] = {
    		120, -74, 58, 18, -2, -1, -1, -1,
    		63, 66, 88, 118, -41, -85, -88, 7,
    		8, 8, 0, 0, -1, -1, 0, 0,
    		1, 16, 0, 0, 2, 0, 0, 0,
    		4, 0, 0, 0, 0, 0, 0, 0,
    		8, 0, 0, 0, 33, -45, 108, -121,
    		74, 0, 0, 0, 2, 0, 0, 0 };
    
    /**
     * Template for the second control socket; the password is copied to offsets 20 and 48 and the
     * username to offset 28.
     */
    static final byte CONTROL2_LOGIN_BLOCK[] = {
    		120, -74, 58, 18, 118, 105, 100, 101,
    		111, 32, 115, 101, 114, 118, 101, 114,
    		0, 0, 0, 0, 0, 0, 0, 0,
    		0, 0, 0, 0, 0, 0, 0, 0,
    		0, 0, 0, 0, 0, 0, -128, 0,
    		120, -74, 58, 18, 118, 105, 100, 101,
    		0, 0, 0, 0, 0, 0, 101, 114,
    		0, 0, 0, 0, 20, -5, 7, 8,
    		-106, -1, 62, 114, 120, 0, 1, 0,
    		26, 18, -72, 11, 0, 0, 0, 0,
    		16, 0, 0, 0, 33, -45, 108, -121,
    		3, 0, 0, 0, 1, 0, 0, 0,
    		74, 0, 0, 0, -72, 11, -72, 11 };
    
    /**
     * Byte 30 is replaced by the command code and byte 32 by the speed or preset number before
     * sending.
     */
    static final byte CONTROL_PTZ[] = {
    		120, -74, 58, 18, -24, 5, 0, 0,
    		-1, -1, -1, -1, 0, 0, 0, 0,
    		-24, 115, -109, 11, 80, -103, -102, 5,
    		72, 17, -15, 118, 6, 0, 1, 0,
    		5, 0, 0, 0, 0, 0, 0, 0,
    		0, 0, 0, 0, 33, -45, 108, -121 };
    
    /**
     * Byte 30 carries the on/off state.
     */
    static final byte CONTROL_RELAY[] = {
    		120, -74, 58, 18, -24, 113, -109, 11,
    		-72, 20, 58, 8, -1, -1, -1, -1,
    		0, 0, 0, 0, -24, 113, -109, 11,
    		0, 0, 0, 0, 8, 0, 1, 0,
    		-4, -102, -102, 5, 0, 0, 0, 0,
    		0, 0, 0, 0, 33, -45, 108, -121 };
    
    
    /**
     * Array order fixes which extra-button index maps to which label in getExtraButtonLabel.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
        ExtraButtons.EXTRA_LABEL.PATROL,
        ExtraButtons.EXTRA_LABEL.STOP
    };

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
        	super(strCategory, strModel, CAPABILITIES);
        }
        
        /**
         * Built from getPortLabel and getDefaultPort, so the text follows any change to either.
         */
        public String getComment() {
        	return	"Must use MJPEG coding in camera settings for stream 1. " +
        			"Default " + getPortLabel() + " is " + getDefaultPort() + ". " +
        			"Will not work if also logged in using active-x browser.";
        }
        
        public CameraProviderInterface.PROTOCOL getProtocol() {
        	return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }
        
        @Override
        public String getPortLabel() {
        	return "Data Transfer Port";
        }
        
        @Override
        public int getDefaultPort() {
        	return DEFAULT_PORT;
        }

        @Override
        public int getPortOverrideCount() {
        	return 1;
        }
        
        /**
         * Only one override exists, so the index is ignored; this name is also the key getBitmap
         * looks up in getPortOverrides.
         */
        @Override
        public String getPortOverrideName(int iIndex) {
        	return "Control Port";
        }
	}
	
	public Camera1KingH361(CameraProviderInterface providerInterface,
					 String 				 strUrlRoot, 
					 String 				 strUsername, 
					 String 				 strPassword) {
		super(providerInterface, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * _sControl doubles as the connected flag: getBitmap runs the handshake only while it is null,
	 * and PTZ and relay commands send only while it is set.
	 */
	Socket _sControl;
	Socket _sControl2;
	Socket _sData;
	Socket _sData2;
	InputStream isData;
	OutputStream osData;
	
	/**
	 * Set by createAudio and cleared by lostFocus; while null, getBitmap discards incoming audio.
	 */
	AudioPushBlocks _lastAudioStub;

	public Bitmap getBitmap(int iScreenWidth,
			int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmOut = null;
		try {
			if (_sControl == null) {
		    	Ptr<String> pHost = new Ptr<String>();
		    	Ptr<Integer> pPort = new Ptr<Integer>();
		    	Ptr<Boolean> pbSsl = new Ptr<Boolean>();

		    	// Host and port come from the URL, falling back to the provider default of 3000
		    	// when the URL has no port.
		    	int iDefaultPort = getProvider().getDefaultPort();
		    	WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, pHost, pPort, pbSsl);

		    	_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pbSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

		    	InputStream isControl = _sControl.getInputStream();
		    	OutputStream osControl = _sControl.getOutputStream();

		    	// One shared buffer is reused for every login block and reply in this handshake.
		    	byte buf[] = ResourceUtils.getReadBuf();
		    	System.arraycopy(CONTROL_LOGIN_BLOCK, 0, buf, 0, CONTROL_LOGIN_BLOCK.length);

		    	byte aUsername[] = getUsername().getBytes();
		    	System.arraycopy(aUsername, 0, buf, 48, aUsername.length);

		    	byte aPassword[] = getPassword().getBytes();
		    	System.arraycopy(aPassword, 0, buf, 68, aPassword.length);

		    	osControl.write(buf, 0, CONTROL_LOGIN_BLOCK.length);

		    	// The reply must be at least 56 bytes and begin with 0x78 0xB6, the same two bytes
		    	// every template starts with (120 and -74 as signed bytes). A zero at offset 40
		    	// counts as rejected credentials and is recorded as HTTP 401 in the last URL
		    	// response.
		    	if (isControl.read(buf) < 56 ||
		    			buf[0] != 0x78 ||
		    			buf[1] != (byte)0xB6 ||
		    			buf[40] == 0) {
		    		if (buf[40] == 0)
		    			WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
		    		
		    		return null;
		    	}

		    	_sData = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pbSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

		    	isData = _sData.getInputStream();
		    	// Wraps the socket stream in a BufferedInputStream of READBUF_SIZE whenever it
		    	// lacks mark/reset support, before storing it for frame reads.
		    	if (!isData.markSupported())
		    		isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);

		    	osData = _sData.getOutputStream();

		    	osData.write(VIDEO_WELCOME_BLOCK);
		    	if (isData.read(buf) < 48 || 
		    			buf[0] != 0x78 ||
		    			buf[1] != (byte)0xB6) {
		    		return null;
		    	}

		    	_sData2 = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pbSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

		    	InputStream isData2 = _sData2.getInputStream();
		    	OutputStream osData2 = _sData2.getOutputStream();

		    	osData2.write(AUDIO_WELCOME_BLOCK);
		    	if (isData2.read(buf) < 48 || 
		    			buf[0] != 0x78 ||
		    			buf[1] != (byte)0xB6) {
		    		return null;
		    	}

		    	// The control port defaults to the data port plus one, for example 3000 gives
		    	// 3001. A "Control Port" override that parses as an int replaces it, and the
		    	// result then passes through getRealPort with the SSL flag.
		    	int iControlPort = pPort.get() + 1;
		    	iControlPort = StringUtils.toint(getPortOverrides().get("Control Port"), iControlPort);

		    	iControlPort = WebCamUtils.getRealPort(iControlPort, pbSsl);
		    	_sControl2 = WebCamUtils.createSocketAndConnect(pHost.get(), iControlPort, pbSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

		    	InputStream isControl2 = _sControl2.getInputStream();
		    	OutputStream osControl2 = _sControl2.getOutputStream();

		    	System.arraycopy(CONTROL2_LOGIN_BLOCK, 0, buf, 0, CONTROL2_LOGIN_BLOCK.length);

		    	byte aPass[] = getPassword().getBytes();
		    	System.arraycopy(aPass, 0, buf, 20, aPass.length);
		    	System.arraycopy(aPass, 0, buf, 48, aPass.length);

		    	byte aUser[] = getUsername().getBytes();
		    	System.arraycopy(aUser, 0, buf, 28, aUser.length);
		    	
		    	osControl2.write(buf, 0, CONTROL2_LOGIN_BLOCK.length);

		    	// Only end of stream is treated as failure here; the reply content is not checked.
		    	if (isControl2.read(buf) < 0) {
		    		lostFocus();
		    		return null;
		    	}
			}

			if (_sData != null) {
				// Scale-down factor depends on whether the view is currently visible.
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bmOut = WebCamUtils.readBitmapFromInputStream(isData, false, iScaleDown, END_MARKER, null, -1);

				if (_sData2 != null) {
					// Audio is handled only once more than 512 bytes are buffered. With a stub, 32
					// bytes are skipped and the next 480 are read, so 32 + 480 = 512 bytes are
					// consumed per frame; a block is passed to the stub only when all 480 bytes
					// arrive.
					if ((_sData2.getInputStream()).available() > 512) {
						if (_lastAudioStub == null) {	// no audio consumer, discard the pending audio bytes
							long l = ResourceUtils.skipBytes(_sData2.getInputStream(), 512);
						} else {
							long l = ResourceUtils.skipBytes(_sData2.getInputStream(), 32);
							byte bDest[] = _lastAudioStub.getPlaybackInBuf();
							if (ResourceUtils.readIntoBuffer(_sData2.getInputStream(), bDest, 0, 480) == 480)
								_lastAudioStub.addPlaybackBlock(bDest, 0, 480);
						}
					}
				}
			}

		} catch (Exception e) {
			Log.d(TAG, "failed to get h361 mjpeg", e);
		} finally {
			// Runs for early returns and exceptions alike, so every path that yields no frame
			// tears down all sockets.
			if (bmOut == null)
				lostFocus();
		}

		return bmOut;
	}
	
	
	/**
	 * Nulling the socket fields makes the next getBitmap redo the full handshake. Dropping the
	 * audio stub means audio is fed again only after another createAudio.
	 */
	public void lostFocus() {
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);	_sData = null;
		CloseUtils.close(_sData2);	_sData2 = null;
		CloseUtils.close(_sControl);	_sControl = null;
		CloseUtils.close(_sControl2);	_sControl2 = null;
		_lastAudioStub = null;
	}
	
	/**
	 * Returns false without sending when no control socket is open. Write exceptions are swallowed
	 * and reported as false, and only the template's length of the 256-byte buffer is written.
	 */
	boolean sendPtzCommand(byte bPanCmd, byte bSpeed) {
		boolean bSent = false;

		if (_sControl != null) {
			byte buf[] = new byte[256];
			System.arraycopy(CONTROL_PTZ, 0, buf, 0, CONTROL_PTZ.length);
			buf[30] = bPanCmd;
			buf[32] = bSpeed;

			try {
				_sControl.getOutputStream().write(buf, 0, CONTROL_PTZ.length);
				bSent = true;
			} catch (Exception e) {
			}
		}
		return bSent;
	}
	
	public boolean gotoPreset(int iPreset) {
		// The preset number goes in the speed slot; the byte cast keeps only its low 8 bits.
		return sendPtzCommand((byte)10, (byte)iPreset);
	}
	
	public boolean panKeyDown(PanDirection eDirection) {
		byte bCmd = 0;
		// Any direction outside these four keeps code 0, the same as Left.
		switch (eDirection) {
		case Left:
			bCmd = 0;
			break;
			
		case Right:
			bCmd = 1;
			break;
			
		case Up:
			bCmd = 2;
			break;
		
		case Down:
				bCmd = 3;
			break;
		}
		
		// The send is bracketed so downCmdEnd learns whether it succeeded.
		downCmdStart();
		boolean bResult = sendPtzCommand(bCmd, (byte)5);
		downCmdEnd(bResult);
		
		return bResult;
	}
	
	public boolean panKeyUp(PanDirection eDirection) {
		byte bCmd = 0;
		// Key release uses codes 14 to 17, one per direction, sent after upCmdStart(200).
		switch (eDirection) {
		case Left:
			bCmd = 14;
			break;
			
		case Right:
			bCmd = 15;
			break;
			
		case Up:
			bCmd = 16;
			break;
		
		case Down:
			bCmd = 17;
			break;
		}
		
		upCmdStart(200);
		return sendPtzCommand(bCmd, (byte)5);
	}
	
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
		byte bCmd = 0;
		// Zoom in is code 9 and zoom out is code 8, both at speed 5.
		switch (eZoom) {
		case IN:
			bCmd = 9;
			break;
			
		case OUT:
			bCmd = 8;
			break;
		}
		
		downCmdStart();
		boolean bResult = sendPtzCommand(bCmd, (byte)5);
		downCmdEnd(bResult);
		
		return bResult;
	}
	
	public boolean zoomKeyUp(CameraInterface.ZOOM eZoom) {
		byte bCmd = 0;
		// Release codes are 23 for in and 22 for out.
		switch (eZoom) {
		case IN:
			bCmd = 23;
			break;
			
		case OUT:
			bCmd = 22;
			break;
		}
		
		upCmdStart(200);
		return sendPtzCommand(bCmd, (byte)5);
	}

	public boolean setRelay(int iRelay, boolean bValue) {
		boolean bSent = false;

		if (_sControl != null) {
			// Unlike sendPtzCommand, this uses the shared read buffer instead of allocating one.
			byte buf[] = ResourceUtils.getReadBuf();
			System.arraycopy(CONTROL_RELAY, 0, buf, 0, CONTROL_RELAY.length);
			buf[30] = bValue ? (byte)1 : (byte)0;

			try {
				_sControl.getOutputStream().write(buf, 0, CONTROL_RELAY.length);
				bSent = true;
			} catch (Exception e) {
			}
		}
		return bSent;
	}
	
	public AudioStub createAudio() {
		// Each call replaces the previous stub, and from then on getBitmap feeds 480-byte blocks
		// into the newest one.
		_lastAudioStub = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 512);
		return _lastAudioStub;
	}

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bSent = false;
		// Both commands use speed 0; any other label sends nothing and returns false.
		switch (extra) {
		case PATROL:
			bSent = sendPtzCommand((byte)12, (byte)0);// start round
			break;

		case STOP:
			bSent = sendPtzCommand((byte)32, (byte)0);// stop
			break;
		}

		return bSent;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes only the default data port 3000.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
