/*
 * Drives a DVR over its own text protocol on TCP port 5150 instead of HTTP. The first getBitmap
 * call does three steps. It logs in on a control socket to get a user session number, sends SETUP
 * on a second data socket to get a data session, and sends PLAY on a third socket that is closed
 * when the call ends. Later calls reuse the control and data sockets and pull one frame per call.
 * lostFocus sends TEARDOWN and USERLOGOUT, closes both sockets and clears the session fields, and
 * a null _sControl triggers a full new handshake.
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

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraNuuoDvr extends CameraInterface.Stub {
	public static final String TAG = CameraNuuoDvr.class.getSimpleName();
	
	public static final String CAMERA_EZWATCH_PRO = "EZWatch Pro";
	public static final String CAMERA_NUUO_DVR = "NUUO DVR";
	public static final String CAMERA_DLINK_DNS722 = "DLink DNS-722";

	static final int CAPABILITIES = 			17;
	static final int DEFAULT_PORT =				5150;

	/**
	 * Written to the data socket at the start of every frame read in getBitmap; the reply is read
	 * right after it.
	 */
	static final byte[] NEXT_FRAME_BLOCK =				{(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};

	String _strIp;

	Socket _sControl;
	Socket _sData;
	
	InputStream _isData;
	
	/**
	 * Zero-based channel taken from the camera instance field, so "2" becomes 1; it follows live#
	 * in the SETUP, PLAY and TEARDOWN messages.
	 */
	int _iCamInstance;
	
	/**
	 * User session number parsed from the login reply; lostFocus sends TEARDOWN only while it is
	 * set.
	 */
	String _strUserSession;
	String _strDataSession;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("EZWatch", CAMERA_EZWATCH_PRO, CAMERA_NUUO_DVR),
				new CameraProviderInterface.CompatibleMakeModel("Hesavision", "HESA Mini NVR", CAMERA_NUUO_DVR)
		};
	}

	public CameraNuuoDvr(CameraProviderInterface myCameraProviderInterface, String strUrlRoot,
			String strUsername, String strPassword) {
		super(myCameraProviderInterface, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}

	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		Socket sPlay = null;
		try {
			// A null control socket means no session is open, so the three-step handshake runs
			// before any frame is read.
			if(_sControl == null) {
				_iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;
				
				byte[] bytesPassword = PasswordUtils.encodeNuuo(getPassword()); 
				StringBuilder strBuf = new StringBuilder();
				strBuf.append("USERLOGIN nusp://" + _strIp + " NUSP/1.0\r\n");
				strBuf.append("CSeq: 0\r\n");
				strBuf.append("Username: " + getUsername() + "\r\n");
				// The length sent is that of the plain password, while the bytes written after the
				// header block are the encoded form returned by encodeNuuo.
				strBuf.append("Password-Length: " + getPassword().length() + "\r\n");
				strBuf.append("HasTextSession:1\r\n");
				strBuf.append("NUSP-Version: 2.0\r\n");
				strBuf.append("ClientCodepageCap: 65001\r\n");
				strBuf.append("Client-GUID: 78636027-6216-6216-6216-001056693003\r\n\r\n");
				
				_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream is = _sControl.getInputStream();
				OutputStream os = _sControl.getOutputStream();

				byte[] buf = ResourceUtils.getReadBuf();
				os.write(strBuf.toString().getBytes());
				os.write(bytesPassword);
				int iRead = is.read(buf);
				// A reply shorter than 24 bytes, or without 0x32 at byte 9, is treated as a
				// refusal: lostFocus closes whatever was opened and null is returned.
				if(iRead < 24 || buf[9] != 0x32) {
					lostFocus();
					return null;
				}
				
				String strResponse = new String(buf, 0, iRead);
				int iStart = StringUtils.indexOf(strResponse,"User-Session-No:", 0, true);
				if(iStart < 0) {
					lostFocus();
					return null;
				}
				int iEnd = strResponse.indexOf('\n', iStart);
				_strUserSession = strResponse.substring(iStart, iEnd).trim();

				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, 15000);
				_isData = _sData.getInputStream();
				// The data stream must support mark; when the socket stream does not, it is
				// wrapped in a BufferedInputStream of READBUF_SIZE bytes.
				if(!_isData.markSupported()) 
					_isData = new BufferedInputStream(_isData, ResourceUtils.READBUF_SIZE);
				OutputStream osData = _sData.getOutputStream();
				strBuf.setLength(0);
				strBuf.append("SETUP nusp://" + _strIp + "/live#" + _iCamInstance + "_Minimum NUSP/2.0\r\n");
				strBuf.append("User-Session-No: " + _strUserSession + "\r\n");
				strBuf.append("Transport: TCP\r\n");
				strBuf.append("EnableAudio: 0\r\n");
				strBuf.append("EnableVideo: 1\r\n");
				strBuf.append("Client-GUID: 78636027-6216-6216-6216-001056693003\r\n\r\n");
				osData.write(strBuf.toString().getBytes());
				iRead = _isData.read(buf);
				if(iRead < 24 || buf[9] != 0x32) {
					lostFocus();
					return null;
				}
				
				String strResponse2 = new String(buf, 0, iRead);
				iStart = StringUtils.indexOf(strResponse2,"Session:", 0, true);
				iEnd = strResponse2.indexOf('\n', iStart);
				_strDataSession = strResponse2.substring(iStart, iEnd).trim();
				
				sPlay = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream isPlay = sPlay.getInputStream();
				OutputStream osPlay = sPlay.getOutputStream();
				strBuf.setLength(0);
				// A visible view asks for the Low stream and a hidden one for Minimum; the choice
				// is fixed when the session starts, because PLAY is sent only during the
				// handshake.
				final String strMode = (bIsVisible ? "Low" : "Minimum");
				strBuf.append("PLAY nusp://" + _strIp + "/live#" + _iCamInstance + "_" + strMode + " NUSP/2.0\r\n");
				strBuf.append("CSeq: 2\r\n");
				strBuf.append("Session: " + _strDataSession + "\r\n\r\n");
				osPlay.write(strBuf.toString().getBytes());
				iRead = isPlay.read(buf);
				if(iRead < 24 || buf[9] != 0x32) {
					lostFocus();
					return null;
				}
			}

			if(_sControl != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				try {
					byte[] buf = ResourceUtils.getReadBuf();
					OutputStream os = _sData.getOutputStream();
					os.write(NEXT_FRAME_BLOCK);

					// Consumes up to 0x3C (60) bytes from the data stream into buf before the
					// image is decoded from what follows.
					_isData.read(buf, 0, 0x3C);

					output = WebCamUtils.readBitmapFromInputStream(
						_isData,
						false, iScaleDown,
						END_MARKER_BINARY,
						null, -1);
				}catch(Exception e) {
					Log.d(TAG, "read nuuo bitmap failed", e);
				}

				// Hidden views close everything after each frame, so every background refresh runs
				// a new login, SETUP and PLAY; a null frame or an interrupt also resets the
				// connection.
				if(!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}catch(Exception e) {
			lostFocus();
		}
		finally {
			// The PLAY socket is opened only during the handshake and is closed at the end of that
			// call in every outcome.
			CloseUtils.close(sPlay);
		}
		return output;
	}
	
	@Override
	public void lostFocus() {
		try {
			// Each closing write is bracketed by setIgnoreThreadCancelled(true), with false
			// restored in finally; write errors are ignored, so a failed write still reaches the
			// socket closes below.
			WebCamUtils.setIgnoreThreadCancelled(true);
			if(_sData != null && !_sData.isOutputShutdown()) {
				if(_strUserSession != null) {
					OutputStream os = _sData.getOutputStream();
					String strTeardown = "TEARDOWN nusp://" + _strIp + "/live#" + _iCamInstance + "_Minimum NUSP/2.0\r\n";
					String strSession = "Session: " + _strUserSession + "\r\n\r\n";
					os.write((strTeardown + "CSeq: 3\r\n" + strSession).getBytes());
				}
			}
		} catch (Exception e) {}
		finally {
			WebCamUtils.setIgnoreThreadCancelled(false);
		}
		// USERLOGOUT goes out on the control socket after TEARDOWN has gone out on the data
		// socket.
		try {
			WebCamUtils.setIgnoreThreadCancelled(true);
			if(_sControl != null && !_sControl.isOutputShutdown()) {
				OutputStream os = _sControl.getOutputStream();
				String strLogout = "USERLOGOUT NUTEXTSESSION/1.0\r\nContent-Length:0\r\n\r\n";
				os.write(strLogout.getBytes());
			}
		} catch(Exception e) {
		}finally {
			WebCamUtils.setIgnoreThreadCancelled(false);
		}
		// Clearing _sControl makes the next getBitmap call redo the handshake; _isData is nulled
		// because it reads from the data socket that was just closed.
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
		_isData = null;
		_strUserSession = null;
		_strDataSession = null;
	}


	
	/**
	 * Exposes a custom port setting with its label and a default of 5150, and tells the user the
	 * channel must be set to MJPEG on the recorder.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public String getPortLabel() { return "Server Port"; }
		@Override
		public int getDefaultPort() { return DEFAULT_PORT; }
		@Override
		public String getComment() { return "Must set channel to MJPEG in NVR. The default Server Port is " + DEFAULT_PORT + "."; }
	}
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Reachability is checked on DEFAULT_PORT, the same port getBitmap connects to.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, true, false, true);
	}
}
