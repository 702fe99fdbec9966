/*
 * Streams camera frames over a custom binary TCP protocol on port DEFAULT_PORT, and sends preset,
 * pan/tilt, zoom, focus, iris, light and relay commands over a second connection to the same port.
 * getBitmap opens and logs in the data socket on first use. It then reads length-prefixed packets
 * through getPacket, assembles one JPEG in _bufImage and decodes it. Any error or missing frame
 * closes the socket, so the next call logs in again. The nested Ptz object owns its own control
 * socket with a similar lazy login, and every control method here delegates to it. lostFocus
 * closes both connections.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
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
import java.util.Arrays;

public class CameraAnxinMjpeg extends CameraInterface.Stub {
	static final String TAG = CameraAnxinMjpeg.class.getSimpleName();
	
	final public static String CAMERA_GT_NMS_D2W = "GOING GT-NMS-D2W";
	public static final String CAMERA_GT_DVS_WH900 = "GOING GT-DVS-WH900";
	public static final String CAMERA_BEWARD_B_SERIES_MJPEG = "Beward B Series (MJPEG)";

	/**
	 * Lists the make/model pairs reported as compatible; all three map to the CAMERA_GT_NMS_D2W
	 * model string.
	 */
	public static CameraProviderInterface.CompatibleMakeModel [] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel [] compatibleMakeModels = {
			new CameraProviderInterface.CompatibleMakeModel("Anxin", "AX-HD420SIR/HD520SIR", CAMERA_GT_NMS_D2W),
			new CameraProviderInterface.CompatibleMakeModel("Kong Electronics", "CMP-NWIPCAM11", CAMERA_GT_NMS_D2W),
			new CameraProviderInterface.CompatibleMakeModel("GOING", "GOING GT-NMS-DIR80W", CAMERA_GT_NMS_D2W),
		};
		return compatibleMakeModels;
	}
	
	/**
	 * Capability bit mask handed to every CameraProvider; DvrProvider adds bit 0x10 on top of it.
	 */
	final static int CAPABILITIES = 33549;

	/**
	 * Frame assembly buffer of 240*80*8 = 153600 bytes, reused across getBitmap calls; a JPEG
	 * longer than this is never decoded.
	 */
	byte [] _bufImage = new byte[240*80*8];
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
        	super(strCategory, strModel, CAPABILITIES);
        }
        
        @Override
        public String getComment() { return "Must use MJPEG coding in camera settings for stream 1. Default Data Port is " + DEFAULT_PORT + "."; }
        
        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }

        @Override
        public String getPortLabel() { return "Data Port"; }

        // default port
        @Override
        public int getDefaultPort() { return DEFAULT_PORT; }
   }
    public static class DvrProvider extends CameraProvider {
    	public DvrProvider(String strCategory, String strModel) {
    		super(strCategory, strModel);
    		// Sets bit 0x10 in the capability mask inherited from CAPABILITIES.
    		_iCapabilities |= 0x10;
    	}
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) { return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true); };

	final static int DEFAULT_PORT = 5000;
	
	static final byte[] END_MARKER = {(byte)0x67, (byte)0x45, 0, 0};
	/**
	 * Header bytes shared by the login and command packets; its first two bytes are the 0x67 0x45
	 * pair that getPacket requires at the start of every reply header.
	 */
	static final byte[] LOGIN_PART1 = { (byte)0x67, (byte)0x45, (byte)0, (byte)0, (byte)0x1, };
	static final byte[] LOGIN_PART2 = { (byte)0x64, (byte)0x7E, (byte)0x72, (byte)0x76, (byte)0x15, (byte)0x15, (byte)0x13, (byte)0x6D, };

	/**
	 * Reads one packet: a header of iPacketSize bytes, then a payload stored at
	 * bufPacket[iStartInBuf]. It returns -1 if the header is short, the two leading bytes are not
	 * 0x67 0x45, the length exceeds 16000, or the payload would not fit. Otherwise it returns the
	 * result of ResourceUtils.readIntoBuffer for the payload.
	 */
	static public int getPacket(InputStream is, int iPacketSize, byte [] bufPacket, int iStartInBuf) throws IOException {
		int iRet = -1;
		
		byte [] bufRead = ResourceUtils.getReadBuf();
		int iHeaderSz = iPacketSize;
		int iRead = ResourceUtils.readIntoBuffer(is, bufRead, 0, iHeaderSz);
		
		if (iRead >= iHeaderSz && bufRead[0] == 0x67  && bufRead[1] == 0x45) {
			// payload length is little-endian in the last 4 bytes of the header
			int iLenData = ((int)bufRead[iHeaderSz-4] & 0xff) | (((int)bufRead[iHeaderSz-3] & 0xff)<<8); 
			// The bounds check keeps the payload inside bufPacket. A negative start or a length
			// past the end leaves iRet at -1, so the header is consumed but its payload is not.
			if (iLenData <= 16000 && iStartInBuf >= 0 && iLenData <= bufPacket.length - iStartInBuf) {
				iRet = ResourceUtils.readIntoBuffer(is, bufPacket, iStartInBuf, iLenData);
			}
		}
		
		return iRet;
	}

	/**
	 * A non-null _sData means the data connection is open and logged in; disconnect resets it so
	 * the next getBitmap logs in again.
	 */
	Socket _sData;
	InputStream isData;
	OutputStream osData;
	
	public CameraAnxinMjpeg(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);		
		_ptz = new Ptz(strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Returns one decoded frame, or null on failure. A null result always leaves the data socket
	 * closed, because the finally block and the check after it both call disconnect.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;

		int iStatus = 0;
		try {
			// establish connection
			if (_sData == null) {
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				isData = _sData.getInputStream();
				osData = _sData.getOutputStream();

				// The login request is 112 bytes: the zeroed buffer gets LOGIN_PART1 at 0, the
				// encoded username at 12, the encoded password at 29 and LOGIN_PART2 at 46.
				final int iLoginLen = 112;
				byte [] bufLogin = ResourceUtils.getReadBuf();
				Arrays.fill(bufLogin, 0, iLoginLen, (byte)0);
				System.arraycopy(LOGIN_PART1, 0, bufLogin, 0, LOGIN_PART1.length);
				System.arraycopy(LOGIN_PART2, 0, bufLogin, 30+16, LOGIN_PART2.length);

				byte [] bufToEncode = PasswordUtils.encodeSzGoingCn(getUsername());
				System.arraycopy(bufToEncode, 0, bufLogin, 12, bufToEncode.length);
				bufToEncode = PasswordUtils.encodeSzGoingCn(getPassword());
				System.arraycopy(bufToEncode, 0, bufLogin, 29, bufToEncode.length);

				// For a DVR, byte 8 carries the zero-based channel taken from m_strCamInstance,
				// which defaults to 1. Instance "3" gives byte 8 = 2.
				if (getProvider().isDvr()) {
					bufLogin[8] = (byte)(StringUtils.toint(m_strCamInstance, 1) - 1);
				}
				
				osData.write(bufLogin, 0, iLoginLen);

				int iHeaderSz = 28;
				// The login reply uses a 28-byte header. Returning null here still triggers
				// disconnect in the finally block, because iStatus is still 0.
				int iRead = getPacket(isData, iHeaderSz, bufLogin, 0);
				if (iRead < 0) {
					return null;
				}
			}
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			ResourceUtils.getReadBuf();
			int iRead;
			// Stream packets use a 32-byte header, unlike the 28-byte headers of login and control
			// replies.
			int iHeaderSz = 32;
			int iSkipTotal = 0;
			boolean bIsFirstJpegPacket;
			// The first JPEG packet carries 44 bytes of preamble before the image data, so the
			// 0xFF 0xD8 JPEG start marker is expected at offset 44.
			int iJpegStart = 0+30+14;
			// Each payload is appended at iReadTotal. Before a frame starts, iReadTotal stays 0,
			// so skipped packets are overwritten in place.
			for (int iReadTotal=0; (iRead = getPacket(isData, iHeaderSz, _bufImage, iReadTotal)) >= 0; ) {
				// A packet is accepted either because a frame is already in progress or because it
				// starts with the JPEG start marker. Any other packet falls through to the skip
				// counter.
				if (iReadTotal != 0 || (_bufImage[iJpegStart] == (byte)0xff && _bufImage[iJpegStart+1] == (byte)0xd8)) {
					bIsFirstJpegPacket = iReadTotal == 0;
					if (bIsFirstJpegPacket) {
						bIsFirstJpegPacket = true;
						// Shifts the image data down over the 44-byte preamble. A 1400-byte first
						// packet leaves iReadTotal = 1400 - 44 = 1356 bytes of JPEG at the start
						// of the buffer.
						System.arraycopy(_bufImage, iJpegStart, _bufImage, 0, iRead - (iJpegStart));
						iReadTotal -= iJpegStart;
					}
					
					iReadTotal += iRead;
					// The frame ends at a packet that ends with the 0xFF 0xD9 JPEG end marker, or
					// at one shorter than 1024 bytes. The first packet is never tested, so a frame
					// always needs at least two packets.
					if (!bIsFirstJpegPacket && ((_bufImage[iReadTotal-2] == (byte)0xff && _bufImage[iReadTotal-1] == (byte)0xd9) || iRead < 1024)) {
						bm = WebCamUtils.decodeBitmapFromBuf(_bufImage, iScaleDown);
						break;
					}
					// Assembly continues only while the thread is not interrupted and the buffer
					// has room. Otherwise the loop exits with bm null, which disconnects.
					if (!Thread.currentThread().isInterrupted() && iReadTotal < _bufImage.length)
						continue;
					
					break;
				}
			
				// Bytes of non-frame packets are counted; past 10000 skipped bytes the call gives
				// up and returns null.
				iSkipTotal += iRead;
				if (iSkipTotal > 10000)
					break;
			}

			// Reached only if no exception occurred. It stops the finally block from
			// disconnecting, leaving the decision to the bm check below.
			iStatus = 1;
		} catch(Exception e) {
			Log.d(TAG, "failed to get anxin mjpeg", e);
			return bm;
		} finally {
			// close connection after error to reinitialize
			if (iStatus == 0)
				disconnect();
		}

		// close connection after error to reinitialize
		if (bm == null)
			disconnect();

		return bm;
	}
	
	/**
	 * Closes both streams and the data socket. Clearing _sData makes the next getBitmap reconnect
	 * and log in.
	 */
	void disconnect() {
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		_sData = null;
	}

	/**
	 * Drops both the data and control connections; each reopens on its next use.
	 */
	@Override
	public void lostFocus() {
		disconnect();
		_ptz.close();
	}
	
	Ptz _ptz;

	@Override
	public boolean gotoPreset(int iPreset) {
		return _ptz.gotoPreset(iPreset);
	}
	
	@Override
	public boolean setPreset(int iPreset) { return _ptz.setPreset(iPreset); }
	
	@Override
	public boolean panKeyDown(PanDirection pan) { return _ptz.panKeyDown(pan); }

	@Override
	public boolean panKeyUp(PanDirection pan) { return _ptz.panKeyUp(pan); }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM inOUt) {
    	return _ptz.zoomKeyDown(inOUt);
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM inOUt) {
    	return _ptz.zoomKeyUp(inOUt);
    }

	@Override
	public boolean setRelay(int iRelay, boolean fToSet) {
		return _ptz.setRelay(iRelay, fToSet);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return _ptz.getExtraButtonLabel(index);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label) {
		return _ptz.getExtraButtonList(label);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		return _ptz.extraButtonKeyDown(extra);
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		return _ptz.extraButtonKeyUp(extra);
	}
	
	/**
	 * Holds the control connection separately from the video stream, so commands do not disturb
	 * frame reading. Every public method builds a short payload and returns the result of sendCmd,
	 * or a fixed value for unhandled enum cases.
	 */
	static public class Ptz {
		String _strUrlRoot;
		String _strUsername;
		String _strPassword;
		
		public Ptz(String strUrlRoot, String strUsername, String strPassword) {
			_strUrlRoot = strUrlRoot;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}
		
		/**
		 * Control socket, opened and logged in lazily by sendCmd and cleared by close or by any
		 * exception.
		 */
		Socket _sControl;

		/**
		 * Sends one command and waits for a 28-byte reply header. It returns true only if the
		 * reply passes getPacket's checks.
		 */
		boolean sendCmd(byte bType, byte[] bufCmd) {
			boolean fRet = false;

			try {
				// establish connection
				if (_sControl == null) {
					_sControl = WebCamUtils.createSocketAndConnect(_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();

					final int iLoginLen = 112;
					byte [] bufLogin = new byte[1024];
					Arrays.fill(bufLogin, 0, iLoginLen, (byte)0);
					System.arraycopy(LOGIN_PART1, 0, bufLogin, 0, LOGIN_PART1.length);
					// Unlike the data login, byte 4 is set to 0 instead of LOGIN_PART1's 1, and
					// LOGIN_PART2 is not added.
					bufLogin[4] = 0;

					byte [] bufToEncode = PasswordUtils.encodeSzGoingCn(_strUsername);

					System.arraycopy(bufToEncode, 0, bufLogin, 12, bufToEncode.length);
					bufToEncode = PasswordUtils.encodeSzGoingCn(_strPassword);
					System.arraycopy(bufToEncode, 0, bufLogin, 29, bufToEncode.length);
					osControl.write(bufLogin, 0, iLoginLen);

					int iHeaderSz = 28;
					int iRead = getPacket(isControl, iHeaderSz, bufLogin, 0);
					if (iRead < 0)
						return fRet;
				}
				if (_sControl != null) {
					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();

					byte [] bufControl = new byte[1024];
					Arrays.fill(bufControl, 0, 28+16+4, (byte)0);
					System.arraycopy(LOGIN_PART1, 0, bufControl, 0, LOGIN_PART1.length);
					// Common command header: LOGIN_PART1 at 0, byte 5 = 4, byte 12 = 3 and the
					// command type at byte 24. Byte 4 is then set per type.
					bufControl[5] = 4;
					bufControl[12] = 0x3;
					bufControl[28-4] = bType;

					int iHeaderSz = 28;
					// Type 2 places the payload directly after the 28-byte header, with byte 4 =
					// 9.
					if (bType == 0x2) {
						bufControl[4] = 9;
						System.arraycopy(bufCmd, 0, bufControl, iHeaderSz, bufCmd.length);
					} else if (bType == 0x6) {
						bufControl[4] = 5;
						bufControl[iHeaderSz+2] = (byte)0xff;
						System.arraycopy(bufCmd, 0, bufControl, iHeaderSz+3, bufCmd.length);
					} else {
						return fRet;
					}

					// The length written is the header plus bType bytes. For type 2 that is 30
					// bytes, covering the 2-byte relay payload. For type 6 it is 34 bytes, ending
					// just after the 3-byte payload at 31.
					osControl.write(bufControl, 0, iHeaderSz+bType);

					int iRead = getPacket(isControl, iHeaderSz, bufControl, 0);
					if (iRead < 0)
						return fRet;
					
					fRet = true;
				}
			} catch(Exception e) {
				// close connection after error to reinitialize
				CloseUtils.close(_sControl);
				// Clearing the field makes the next command reconnect and log in again.
				_sControl = null;
			}

			return fRet;
		}

		public void close() {
			CloseUtils.close(_sControl);
			_sControl = null;
		}

		static final byte[] PRESET_GOTO = {(byte)0x14, (byte)0x1, (byte)0x0, };
		/**
		 * Copies the template so the shared constant is never modified, then puts the preset in
		 * byte 1, truncated to a byte. Preset 5 sends 0x05, while 300 sends 44.
		 */
		public boolean gotoPreset(int iPreset) {
			byte [] bufCmd = new byte[PRESET_GOTO.length];
			System.arraycopy(PRESET_GOTO, 0, bufCmd, 0, PRESET_GOTO.length);
			bufCmd[1] = (byte)iPreset;
			return sendCmd((byte)0x6, bufCmd);
		}
		
		static final byte[] PRESET_SET = {(byte)0x13, (byte)0x1, (byte)0x0, };
		public boolean setPreset(int iPreset) {
			byte [] bufCmd = new byte[PRESET_SET.length];
			System.arraycopy(PRESET_SET, 0, bufCmd, 0, PRESET_SET.length);
			bufCmd[1] = (byte)iPreset;
			return sendCmd((byte)0x6, bufCmd);
		}

		// ptz
		static final byte[] PTZ_LEFT = {(byte)0x3, (byte)0x32, (byte)0x0, };
		static final byte[] PTZ_LEFT_STOP = {(byte)0x20, (byte)0x0, (byte)0x0, };
		static final byte[] PTZ_RIGHT = {(byte)0x4, (byte)0x32, (byte)0x0, };
		static final byte[] PTZ_RIGHT_STOP = {(byte)0x21, (byte)0x0, (byte)0x0, };
		static final byte[] PTZ_UP = {(byte)0x1, (byte)0x0, (byte)0x32, };
		static final byte[] PTZ_UP_STOP = {(byte)0x1e, (byte)0x0, (byte)0x0, };
		static final byte[] PTZ_DOWN = {(byte)0x2, (byte)0x0, (byte)0x32, };
		static final byte[] PTZ_DOWN_STOP = {(byte)0x1f, (byte)0x0, (byte)0x0, };
		/**
		 * Key-down sends a move command and the matching key-up sends its STOP counterpart; a
		 * direction not in the switch returns false without sending.
		 */
		public boolean panKeyDown(PanDirection pan) {
			switch (pan) {
			case Left: return sendCmd((byte)0x6, PTZ_LEFT);
			case Right: return sendCmd((byte)0x6, PTZ_RIGHT);
			case Up: return sendCmd((byte)0x6, PTZ_UP);
			case Down: return sendCmd((byte)0x6, PTZ_DOWN);
			}
			return false;
		}
		public boolean panKeyUp(PanDirection pan) {
			switch (pan) {
			case Left: return sendCmd((byte)0x6, PTZ_LEFT_STOP);
			case Right: return sendCmd((byte)0x6, PTZ_RIGHT_STOP);
			case Up: return sendCmd((byte)0x6, PTZ_UP_STOP);
			case Down: return sendCmd((byte)0x6, PTZ_DOWN_STOP);
			}
			return false;
		}

		static final byte[] PTZ_ZOOMIN = {(byte)0x9, (byte)0x0, (byte)0x0, };
		static final byte[] PTZ_ZOOMIN_STOP = {(byte)0x26, (byte)0x0, (byte)0x0, };
		static final byte[] PTZ_ZOOMOUT = {(byte)0xa, (byte)0x0, (byte)0x0, };
		static final byte[] PTZ_ZOOMOUT_STOP = {(byte)0x27, (byte)0x0, (byte)0x0, };
		public boolean zoomKeyDown(final CameraInterface.ZOOM inOUt) {
			switch (inOUt) {
			case IN: return sendCmd((byte)0x6, PTZ_ZOOMIN);
			case OUT: return sendCmd((byte)0x6, PTZ_ZOOMOUT);
			}
			return false;
		}
		public boolean zoomKeyUp(final CameraInterface.ZOOM inOUt) {
			switch (inOUt) {
			case IN: return sendCmd((byte)0x6, PTZ_ZOOMIN_STOP);
			case OUT: return sendCmd((byte)0x6, PTZ_ZOOMOUT_STOP);
			}
			return false;
		}

		// relay
		static final byte[] RELAY_ON = {(byte)0x0, (byte)0x1, };
		static final byte[] RELAY_OFF = {(byte)0x0, (byte)0x0, };
		/**
		 * Sends a type-2 command whose two-byte payload is chosen only by fToSet.
		 */
		public boolean setRelay(int iRelay, boolean fToSet) {
			return sendCmd((byte)0x2, fToSet ? RELAY_ON : RELAY_OFF);
		}

		/**
		 * Extra buttons offered for this camera; LIGHT_OPTIONS opens the on/off list returned by
		 * getExtraButtonList.
		 */
		final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
			ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.IRIS_DECR,
			ExtraButtons.EXTRA_LABEL.IRIS_INCR,
			ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, // on, off
		};
		
		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
			return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
		}

		/**
		 * Returns the light on/off list only when strLabel equals LIGHT_OPTIONS's label, and null
		 * for every other label.
		 */
		public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
			return ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel) ? ExtraButtons.g_extraLabelsLight : null;
		}
		
		static final byte[] LIGHT_ON = {	(byte)0xd, (byte)0x0, (byte)0x0, };
		static final byte[] LIGHT_OFF = { (byte)0x0e, (byte)0x0, (byte)0x0, };

		static final byte[] FOCUS_PLUS = { (byte)0x05, (byte)0x0, (byte)0x0, };
		static final byte[] FOCUS_PLUS_STOP = { (byte)0x22, (byte)0x0, (byte)0x0, };
		static final byte[] FOCUS_MINUS = { (byte)0x06, (byte)0x0, (byte)0x0, };
		static final byte[] FOCUS_MINUS_STOP = { (byte)0x23, (byte)0x0, (byte)0x0, };
		static final byte[] IRIS_PLUS = { (byte)0x07, (byte)0x0, (byte)0x0, };
		static final byte[] IRIS_PLUS_STOP = { (byte)0x24, (byte)0x0, (byte)0x0, };
		static final byte[] IRIS_MINUS = { (byte)0x08, (byte)0x0, (byte)0x0, };
		static final byte[] IRIS_MINUS_STOP = { (byte)0x25, (byte)0x0, (byte)0x0, };
		
		/**
		 * Light on and off act on key-down only. Labels with no case, such as LIGHT_OPTIONS,
		 * return true without sending anything.
		 */
		public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
			switch(extra) {
			case LIGHT_ON: return sendCmd((byte)0x6, LIGHT_ON);
			case LIGHT_OFF: return sendCmd((byte)0x6, LIGHT_OFF);
			
			case IRIS_DECR: return sendCmd((byte)0x6, IRIS_MINUS);
			case IRIS_INCR: return sendCmd((byte)0x6, IRIS_PLUS);

			case FOCUS_DECR: return sendCmd((byte)0x6, FOCUS_MINUS);
			case FOCUS_INCR: return sendCmd((byte)0x6, FOCUS_PLUS);
			}
			return true;
		}

		/**
		 * Only focus and iris have stop commands; every other label, including light on/off,
		 * returns true with nothing sent.
		 */
		public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
			switch(extra) {
			case IRIS_DECR: return sendCmd((byte)0x6, IRIS_MINUS_STOP);
			case IRIS_INCR: return sendCmd((byte)0x6, IRIS_PLUS_STOP);

			case FOCUS_DECR: return sendCmd((byte)0x6, FOCUS_MINUS_STOP);
			case FOCUS_INCR: return sendCmd((byte)0x6, FOCUS_PLUS_STOP);
			}
			return true;
		}
	}


}
