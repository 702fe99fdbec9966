/*
 * Drives a pan/tilt network camera. Snapshots come over HTTP, with the credentials in the query
 * string. Movement, stop, centering, horizontal and vertical pan, and relay commands go as fixed
 * binary packets over one persistent TCP socket. Each control method maps its input to a one-byte
 * command and calls sendBinary. On first use, sendBinary builds a login packet and opens the
 * socket with a three-step handshake; it then writes the command packet. The socket and its
 * streams are shared state until lostFocus() or a failure closes it, and the next command then
 * reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraHungtek
	extends CameraInterface.Stub
{
	public static final String CAMERA_WIFI_CAM = "Hungtek WiFi Cam";

	/**
	 * Handed unchanged to the provider base class by CameraProvider below.
	 */
	static final int CAPABILITIES = 523;

	static final String URL_PATH_IMAGE =
		"/snapshot.jpg?user=%1$s&pwd=%2$s";

	/**
	 * Command codes that sendBinary writes into byte 23 of the PTZ packet.
	 */
	static final byte CMD_UP = 0;
	static final byte CMD_LEFT = 4;
	static final byte CMD_RIGHT = 6;
	static final byte CMD_DOWN = 2;
	static final byte CMD_STOP = 1;
	static final byte CMD_CENTER = 25;
	static final byte CMD_PAN_VERT = 26;
	static final byte CMD_PAN_HORZ = 28;
	static final byte CMD_RELAY_ON = 94;
	static final byte CMD_RELAY_OFF = 95;

	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return (new CameraProviderInterface.CompatibleMakeModel[] { 
			new CameraProviderInterface.CompatibleMakeModel("TriVision", "TriVision NC-306W", CAMERA_WIFI_CAM) 
		});
	}

    /**
     * Taken from m_socket when it connects and replaced on every reconnect.
     */
    InputStream m_in;
    OutputStream m_out;
    Socket m_socket;
	
    static final byte[] CONN_START = 
    {
    	'M', 'O', '_', 'O', 0, 0, 0, 0, 0, 0, 
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    	0, 0, 0, 
    };

    static final byte[] CONN_LOGIN = 
    {
    	'M', 'O', '_', 'O', 2, 0, 0, 0, 0, 0, 
    	0, 0, 0, 0, 0, 26, 0, 0, 0, 26, 
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    	0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 
    };
    /**
     * Built once, on the first sendBinary call, from the credentials passed then; later calls
     * reuse it even after a reconnect.
     */
    byte[] m_connLogin;
    
    static final byte[] CONN_SET = 
    {
    	'M', 'O', '_', 'O', 16, 0, 0, 0, 0, 0, 
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    	0, 0, 0, 
    };

    /**
     * 24 bytes long, so offset 23, where sendBinary puts the command, is its last byte.
     */
    static final byte[] CMD_PTZ = 
    {
    	'M', 'O', '_', 'O', 14, 0, 0, 0, 0, 0, 
    	0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 
    	0, 0, 0, 0, 
    };
    
	/**
	 * Array order fixes which label each extra button index gets through getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = 
	{
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	public CameraHungtek(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).
			append(String.format(URL_PATH_IMAGE, 
					getUsernameUrlEncoded(), getPasswordUrlEncoded())).toString();
		
        // The scale-down factor depends on whether the view is visible and is passed to the
        // loader.
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
   		return 
   			WebCamUtils.loadWebCamBitmapManual(strUrl, 
                getUsername(), getPassword(), iScaleDown);
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot;
		boolean bRet = sendBinary(strUrl, getUsername(), 
				getPassword(), CMD_CENTER);
		return bRet;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bRet = false;
		
		String strUrl = m_strUrlRoot; 
		// Stays -1 for any direction other than the four handled, so nothing is sent and false is
		// returned.
		byte cmd = -1;
		switch(pan) {
		case Up:
			cmd = CMD_UP;
			break;
			
		case Down:
			cmd = CMD_DOWN;
			break;
			
		case Left:
			cmd = CMD_LEFT;
			break;
		case Right:
			cmd = CMD_RIGHT;
			break;
		}
		
		if (cmd != -1) {
		    // downCmdStart and downCmdEnd bracket the send, and downCmdEnd is told whether it
		    // succeeded.
		    downCmdStart();
			bRet = sendBinary(strUrl, getUsername(), 
				getPassword(), cmd);
            downCmdEnd(bRet);
		}
		
		return bRet;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
        // The same stop command is sent whatever direction is released.
        upCmdStart(500);
		String strUrl = m_strUrlRoot;
		boolean bRet = sendBinary(strUrl, getUsername(), 
				getPassword(), CMD_STOP);
		return bRet;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		String strUrl = m_strUrlRoot;
		boolean bRet = sendBinary(strUrl, getUsername(), 
				getPassword(), bOn ? (byte)94 : (byte)95);
		return bRet;
	}

	@Override
	public void lostFocus() {
		// Dropping the socket forces the next sendBinary to reconnect and repeat the handshake.
		CloseUtils.close(m_socket);
		m_socket = null;
	}
	
	// The socket is kept open between commands and closed on lostFocus() or on error.
	public boolean sendBinary(String strUrl, String strUsername, String strPassword, byte cCmd) {
		boolean bRet = false;

		if(m_connLogin == null) {
			m_connLogin = new byte[CONN_LOGIN.length];
			System.arraycopy(CONN_LOGIN, 0, m_connLogin, 0, 
					CONN_LOGIN.length);
			
			// username at offset 23 (up to 7 bytes), zero-terminated
			{
				byte[] abUsername = strUsername.getBytes();
				int i=0;
				// Each pass copies one byte and zeroes the next, so the terminator follows the
				// last byte; "admin" fills 23..27 with a zero at 28, and longer names stop after 7
				// bytes.
				while(abUsername != null && i < abUsername.length && i < 7) {
					m_connLogin[23+i] = abUsername[i++];
					m_connLogin[23+i] = 0;
				}
			}
			
			// password at offset 36 (up to 11 bytes), zero-terminated
			{
				byte[] abPassword = strPassword.getBytes();
				int i=0;
				// At most 11 bytes, so the terminator lands at index 47 at the latest, inside the
				// 49-byte packet.
				while(abPassword != null && i < abPassword.length && i < 11) {
					m_connLogin[36+i] = abPassword[i++];
					m_connLogin[36+i] = 0;
				}			
			}
		}
		
		// Holds the handshake replies and is then reused to assemble the outgoing command.
		byte[] abReadBuf = new byte[1024];
		
		if(m_socket == null) {
			try {
			    m_socket = WebCamUtils.createSocketAndConnect(
			        strUrl, -1, WebCamUtils.CONN_TIMEOUT, 15000);
				
				m_in = m_socket.getInputStream();
				m_out = m_socket.getOutputStream();
				
				// handshake: start, login, settings; each answered by the camera
				m_out.write(CONN_START);
				// Each reply is read once and not examined; the read only waits for the camera
				// before the next step.
				m_in.read(abReadBuf);
				m_out.write(m_connLogin);
			    m_in.read(abReadBuf);
				m_out.write(CONN_SET);
				m_in.read(abReadBuf);
			}
			catch(Exception e) {
				// A failed connect leaves m_socket null, so the command step is skipped and false
				// is returned.
				lostFocus();
			}
		}
		
		if(m_socket != null) {
			try {				
				System.arraycopy(CMD_PTZ, 0, 
						abReadBuf, 0, CMD_PTZ.length);
				
				// command byte follows the PTZ header
				abReadBuf[23] = cCmd;
				// Only the 24 packet bytes are written, so leftover reply data in the buffer is
				// not sent.
				m_out.write(abReadBuf, 0, CMD_PTZ.length);
				m_out.flush();
				
				// True means the packet was written and flushed; no reply is read.
				bRet = true;
			}
			catch(Exception e) {
				lostFocus();
			}
		}
		
		return bRet;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return (ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex));
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bRet = false;
		
		String strUrl = m_strUrlRoot; 
		// -1 marks labels with no command, which send nothing and return false.
		byte cCmd = -1;
		switch(extra) {
		case PAN_HORZ:
			cCmd = CMD_PAN_HORZ;
			break;
		case PAN_VERT:
			cCmd = CMD_PAN_VERT;
			break;
		case STOP:
			cCmd = CMD_STOP;
			break;
		}
		
		if(cCmd != -1) {
			bRet = sendBinary(strUrl, getUsername(), 
				getPassword(), cCmd);
		}

		return bRet;
	}

	/**
	 * Registers a category and model with this driver's fixed capabilities value.
	 */
	public static class CameraProvider
		extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
