/*
 * Fetches images from a camera either as single snapshots over HTTP or from a persistent binary
 * socket stream, and sends preset, pan, zoom, focus and iris commands as HTTP GETs. getBitmap
 * chooses between the two and remembers in _iUseMjpeg whether the stream has worked.
 * getBitmapInternal finds the stream port once, opens the socket and logs in once, then on each
 * call reassembles one frame with getVideoPacket and decodes it. The port, socket, stream and
 * frame buffer are kept in fields across calls, and any call that yields no frame drops the
 * connection through lostFocus, so the next call reconnects and logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static com.obmetra.common.ByteUtils.convert4BytesLittleEndianToInt;
import static com.obmetra.common.StringUtils.contains;
import static com.obmetra.common.StringUtils.getValueBetween;
import static com.obmetra.common.StringUtils.toint;
import static com.obmetra.webcamdrivers.ResourceUtils.READBUF_SIZE;
import static com.obmetra.webcamdrivers.ResourceUtils.getReadBuf;
import static com.obmetra.webcamdrivers.ResourceUtils.readIntoBuffer;
import static com.obmetra.webcamdrivers.ResourceUtils.skipBytes;
import static com.obmetra.webcamdrivers.WebCamUtils.CONN_TIMEOUT;
import static com.obmetra.webcamdrivers.WebCamUtils.READ_TIMEOUT;
import static com.obmetra.webcamdrivers.WebCamUtils.createSocketAndConnect;
import static com.obmetra.webcamdrivers.WebCamUtils.decodeBitmapFromBuf;
import static com.obmetra.webcamdrivers.WebCamUtils.getHostAndPortFromUrl;
import static com.obmetra.webcamdrivers.WebCamUtils.getRealPort;
import static com.obmetra.webcamdrivers.WebCamUtils.isThreadCancelled;
import static com.obmetra.webcamdrivers.WebCamUtils.loadWebCamText;
import static com.obmetra.webcamdrivers.WebCamUtils.loadWebCamTextManual;
import static com.obmetra.webcamdrivers.WebCamUtils.postWebCamTextManual;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraCynixIvs100 extends CameraInterface.Stub {
	static final String TAG = CameraCynixIvs100.class.getSimpleName();

	public static final String CAMERA_CYNIX_IVS100 = "IVS-100";
	public final static String CAMERA_AGILEMESH_G1 = "AgileMesh G1";
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		// Both entries map to the same model key, so each is served by this driver.
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Cynix", "Cynix IVS-100", CAMERA_CYNIX_IVS100),
				new CameraProviderInterface.CompatibleMakeModel("BlueNet", "BlueNet Video Encoder", CAMERA_CYNIX_IVS100),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String s1, String s2) {
			super(s1, s2, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Video port must be same on LAN and WAN side.";
		}
		@Override
		public int getPortOverrideCount() { return 1; }
		/**
		 * The index is ignored because getPortOverrideCount reports a single override.
		 */
		@Override
		public String getPortOverrideName(int iIndex) {
			return "VIDEO";
		}			
	}
	
	public CameraCynixIvs100(CameraProviderInterface cb, String strUrlRoot, String strUsername, String strPassword) {
		super(cb, strUrlRoot, strUsername, strPassword);
	}		
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	static final int CAPABILITIES = 33037;
	
	/**
	 * Stays -1 until discovery or an override finds a port; once it is set, getBitmapInternal
	 * skips discovery on later calls.
	 */
	int _iVideoPort = -1;
	Socket _s;
	InputStream _is;
	ByteBuffer _bufSrc;
	
	/**
	 * -1 while undecided, 0 for snapshots only, 1 once the stream has returned a frame; getBitmap
	 * sets it.
	 */
	int _iUseMjpeg = -1;
	
	// header, then username at offset 6 and password at offset 16
	static final byte[] LOGIN_PACKET = {
		67, 84, 82, 76, 48, 20,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		(byte) 0xFF
		};
	/**
	 * Written only after both login replies pass, which starts frame delivery on the socket.
	 */
	static final byte[] START_VIDEO = {
		67, 84, 82, 76, 20, (byte) 0x01, (byte) 0x01,
	    (byte) 0xFF
	};	
	
    static final String URL_PATH_IMAGE =
    		"/cgi-bin/image.cgi?id=%1$s&passwd=%2$s&control=0";
	
	/**
	 * Reads packets until one frame is complete and returns its byte count, or a distinct negative
	 * code: -1 to -4 for short reads, -5 when a chunk would not fit in bufSrc, -10 for an unknown
	 * tag, -11 on cancellation. CTRL packets are skipped; FRME chunks are appended to bufSrc until
	 * the declared total is reached or a chunk carries flag 2.
	 */
	int getVideoPacket(InputStream is, byte[] bufSrc) throws IOException {
		int iTotal = 0;
		int iTotalFrameSize = 0;
		byte[] buf = getReadBuf();	
		do {
			int iRead = readIntoBuffer(is, buf, 0, 4);
			if (iRead < 4)
				return -1;
			if (buf[0] == 0x43 && buf[1] == 0x54 && buf[2] == 0x52 && buf[3] == 0x4C) {
				////////////////////////////
				// CTRL				
				if (readIntoBuffer(is, buf, 0, 2) < 2)
					return -2;
				// The second header byte gives the payload length, and one more checksum byte
				// follows it; both are skipped.
				int iLenData = buf[1]; 
				skipBytes(is, iLenData + 1/* checksum */);
			} else if (buf[0] == 0x46 && buf[1] == 0x52 && buf[2] == 0x4D && buf[3] == 0x45) {
				////////////////////////////
				// FRME				
				if (readIntoBuffer(is, buf, 0, 9) < 9)
					return -3;				
				int iLenData = convert4BytesLittleEndianToInt(buf, 0); 
				// The length field counts the flag byte and the 4-byte total, so these 5 bytes are
				// removed; a field of 1029 means 1024 data bytes.
				iLenData -= 5;
				int iFlag = buf[4];
				// A start chunk restarts assembly at offset 0 and reads the expected frame size;
				// if a chunk arrives without a prior start, the expected size stays 0 and that
				// chunk ends the frame.
				if (iFlag == 0) { // START
					iTotal = 0;
					iTotalFrameSize = convert4BytesLittleEndianToInt(buf, 5);			
				}
				// Keeps the write inside bufSrc: with 100 KB already at offset 102000, any chunk
				// over 400 bytes gives -5.
				if (iLenData < 0 || iLenData > bufSrc.length - iTotal)
					return -5;
				if (readIntoBuffer(is, bufSrc, iTotal, iLenData) < iLenData)
					return -4;				
				iTotal += iLenData;
				if (iTotal >= iTotalFrameSize || iFlag == 2)
					break;
			} else {
				return -10;
			}
			// Checked between packets, so a cancelled thread stops after the current chunk instead
			// of waiting for the frame to finish.
			if (isThreadCancelled())
				return -11;
		} while (true);
				
		return iTotal;		
	}
	
	public Bitmap getBitmapInternal(
			int iScreenWidth,
			int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmp = null;
		do {			
			
			// Discovery reads the port from a "ServerPort = N;" value in the CGI reply; if the
			// value is missing and a login form is returned, the credentials are posted and the
			// reply is parsed again.
			if (_iVideoPort < 0) {
				{
					String strUrl = m_strUrlRoot + "/cgi-bin/client_execute.cgi?tUD=0";
					String strHtml = loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					_iVideoPort = toint(getValueBetween(strHtml, "ServerPort = ", ";"), -1);
					if (_iVideoPort < 0 && contains(strHtml, "login_form")) {
						strUrl = m_strUrlRoot + "/cgi-bin/client_execute.cgi";
						String strPost = String.format("tUD=1&tUI=%1$s&tUP=%2$s", getUsername(), getPassword());
						strHtml = postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
						_iVideoPort = toint(getValueBetween(strHtml, "ServerPort = ", ";"), -1);
					}
				}
				// A positive VIDEO override replaces whatever port discovery found.
				int iTempVideoPort = toint(getPortOverrides().get("VIDEO"), -1);
				if (iTempVideoPort > 0)
					_iVideoPort = iTempVideoPort;
			}
			// With no port, the call returns null and discovery is retried on the next call.
			if (_iVideoPort < 0)
				break;
								
			try {			
				if (_s == null) {
					
					Ptr<String> pHost = new Ptr<String>();
					Ptr<Boolean> pSsl = new Ptr<Boolean>();
					getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, null, pSsl);
					int iRealPort = getRealPort(_iVideoPort, pSsl);
					_s = createSocketAndConnect(pHost.get(), iRealPort, pSsl.get(), CONN_TIMEOUT, READ_TIMEOUT);

					_is = _s.getInputStream();
					// Mark support is needed by the read helpers, so a stream without it is
					// wrapped.
					if (!_is.markSupported()) {
						_is = new BufferedInputStream(_is, READBUF_SIZE);
					}

					OutputStream os = _s.getOutputStream();
					// The login packet is built in the shared read buffer: the template first,
					// then username bytes at offset 6 and password bytes at offset 16, and only
					// the template length is sent.
					byte[] buf = getReadBuf();
					System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);
					byte[] bufUsername = getUsername().getBytes();
					System.arraycopy(bufUsername, 0, buf, 6, bufUsername.length);
					byte[] bufPassword = getPassword().getBytes();
					System.arraycopy(bufPassword, 0, buf, 16, bufPassword.length);
					os.write(buf, 0, LOGIN_PACKET.length);
					int iRead = 0;
					///////////////////////////////////////////
					// CTRL_CLIENT_INIT
					iRead = readIntoBuffer(_is, buf, 0, 8);
					// A break here leaves the do-while with bmp null, so the finally block closes
					// the half-open connection.
					if (iRead < 8)
						break;
					///////////////////////////////////////////
					// CTRL_CONNECT_AUTH
					iRead = readIntoBuffer(_is, buf, 0, 8);
					if (iRead < 8)
						break;
					// A zero flag in the second 8-byte reply is treated as a refused login.
					if (buf[6] == 0) // flag
						break;
					os.write(START_VIDEO);
				}
				
				if (_bufSrc == null) {
					// Allocated once and reused; its size caps the largest frame getVideoPacket
					// will accept.
					_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100 * 1024); 
				}
				byte[] buf = _bufSrc.array();
				int iLen = getVideoPacket(_is, buf);
				if (iLen < 0)
					break;				
				
			    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			    bmp = decodeBitmapFromBuf(buf, iScaleDown);
				
			} catch (Exception e) {
				Log.d(TAG, "failed to get mjpeg", e);
				break;
			} finally {
				// _s is still null only when connecting failed, so the last response is marked
				// with -9302 and the computed port is stored as the host's media port.
				if (_s == null) {
					WebCamUtils.getLastUrlResponse().set(null, -9302, null);
					HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
					int iRealPort = getRealPort(_iVideoPort, null);
					hostInfo._iMediaPort = iRealPort;
				}
				// Any call without a frame closes the socket, so a stream left mid-frame is never
				// read again.
				if (bmp == null) {
					lostFocus();
				}
			}
		
		} while (false);
		
		return bmp;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		CloseUtils.close(_s);		
		_s = null;
	}
	
	
	public Bitmap getBitmapSnapshot(
			int iScreenWidth,
			int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmp = null;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, this.getUsernameUrlEncoded(), getPasswordUrlEncoded());		
	    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, this.getUsername(), getPassword(), iScaleDown);
		return bmp;		
	}
	
	@Override
	public Bitmap getBitmap(
			int iScreenWidth,
			int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmp = null;

		// Option 32 forces snapshot mode before the stream is ever tried.
		if (_iUseMjpeg < 0) {
			if (isOptionSet(32L)) {
				_iUseMjpeg = 0;
			}
		}
		
		do {
			if (_iUseMjpeg == 0) {
				bmp = getBitmapSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
			} else {
				// When the view is hidden and streaming is not confirmed, a snapshot is tried
				// first; for example, hidden with mode -1 tries a snapshot, then the stream only
				// if that returned null.
				boolean bTrySnapshot = (!bIsVisible && _iUseMjpeg != 1);
				if (bTrySnapshot) {
					bmp = getBitmapSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
				}
				
				if (bmp == null && !isThreadCancelled()) {
					bmp = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
					// The first stream attempt settles the mode for good: a frame sets 1, a
					// failure sets 0.
					if (_iUseMjpeg < 0) {
						_iUseMjpeg = (bmp != null ? 1 : 0);
					}				
				}
				
				if (bmp != null)
					break;
				// A snapshot already failed in this call, so it is not repeated.
				if (bTrySnapshot)
					break;
				if (isThreadCancelled())
					break;

				// Last fallback when the stream failed and no snapshot was tried yet.
				bmp = getBitmapSnapshot(iScreenWidth, iScreenHeight, bIsVisible);			
				
			} // useMjpeg
						
		} while (false);
				
		return bmp;		
	}

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		};
	
	/**
	 * Sends one GET to ptz.cgi with credentials, control code and value in the query; the call
	 * counts as successful only if the reply text contains "success".
	 */
	boolean doPtzCmd(int iControl, int iValue) {
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?id=%1$s&passwd=%2$s&control=%3$d&value=%4$d", this.getUsernameUrlEncoded(), getPasswordUrlEncoded(), iControl, iValue);
		String strText = loadWebCamText(strUrl, this.getUsername(), getPassword());
		return (contains(strText, "success"));		
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		return doPtzCmd(75, iPreset);
	}	
	
	@Override
	public boolean setPreset(int iPreset) {
		return doPtzCmd(74, iPreset);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bRet = false;
		do {
			switch(pan) { 
				case Left: bRet = doPtzCmd(22, 0); break;
				case Right: bRet = doPtzCmd(23, 0); break;
				case Up: bRet = doPtzCmd(20, 0); break;
				case Down: bRet = doPtzCmd(21, 0); break;
			}
		} while (false);
		return bRet;
	}	
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		// The same stop code is sent whatever direction was pressed.
		boolean bRet = doPtzCmd(41, 0);
		return bRet;
	}	
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRet = false;
		switch(dir) { 
			case IN: bRet = doPtzCmd(24, 0); break;
			case OUT: bRet = doPtzCmd(25, 0); break;
		}
		return bRet;
	}	
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		// The same stop code ends both zoom directions.
		boolean bRet = doPtzCmd(45, 0);
		return bRet;		
	}	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bRet = false;
		do {
			int iCmd = -1;
			switch(extra) { 
			case FOCUS_DECR: iCmd = 27; break;
			case FOCUS_INCR: iCmd = 26; break;
			case IRIS_DECR: iCmd = 29; break;
			case IRIS_INCR: iCmd = 28; break;
			}
			if (iCmd < 0)
				break;
			bRet = doPtzCmd(iCmd, 0);
		} while (false);
		return bRet;			
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean bRet = false;
		do {
			int iCmd = -1;
			// Only the focus buttons send a stop code; iris buttons send nothing on release and
			// return false.
			switch(extra) { 
			case FOCUS_DECR: /* fall through */
			case FOCUS_INCR: iCmd = 47; break;
			}
			if (iCmd < 0)
				break;
			bRet = doPtzCmd(iCmd, 0);			
		} while (false);
		return bRet;
	}	
	

}
