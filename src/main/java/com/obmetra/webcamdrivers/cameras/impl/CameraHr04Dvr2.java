/*
 * Streams frames from a DVR over two TCP connections that stay open between getBitmap calls. A
 * control socket does a binary login handshake. A data socket then does a NUL-terminated text
 * exchange (login, subsession_setup with the returned key, then streaming_realtime with the
 * channel mask), and after that each call reads the next MJPEG frame from the open stream. Any
 * failed step or null frame calls lostFocus, which closes both sockets so the next call starts
 * both handshakes again. setCamInstance must run before streaming begins, because it builds
 * _hexCamInstance for the streaming command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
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
import java.util.Arrays;

public class CameraHr04Dvr2 extends CameraInterface.Stub {
	static final String TAG = CameraHr04Dvr2.class.getSimpleName();

	public static final String CAMERA_HR04_DVR_2 = "HR04 DVR v5.5.4+";
	public static final String CAMERA_EYEMAX_9000_2 = "EYEMAX 9000 v5.5.4+";
	public static final String CAMERA_IMOTION_DVR_2 = "imotion DVR v5.5.4+";
	public static final String CAMERA_TIBETSYSTEM_MAGICRADAR54 = "Tibetsystem MagicRadar 5.4";

	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Control Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getComment() {
			return "Default Control Port is " + DEFAULT_PORT + ".";
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "Data";
		}
	}
	static final int DEFAULT_PORT = 9091;

	/**
	 * Connection state shared across calls; a null socket means its handshake must be redone.
	 */
	Socket _sControl;
	Socket _sData;
	InputStream _isData;
	String _hexCamInstance;

	public CameraHr04Dvr2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// channel bit mask in hex without leading zeros
		int iCamInstance = 1 << StringUtils.toint(strCamInstance, 1) - 1;
		StringBuilder bufHexCamInstance = new StringBuilder();
		HexUtils.appendHex(bufHexCamInstance, (byte) (iCamInstance >> 8));
		HexUtils.appendHex(bufHexCamInstance, (byte) iCamInstance);
		int iStart;
		for (iStart = 0; iStart < 4; ++iStart) {
			if (bufHexCamInstance.charAt(iStart) != '0') {
				break;
			}
		}
		_hexCamInstance = iStart < 4 ? bufHexCamInstance.substring(iStart) : "1";
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bReturn = null;
		try {
			Ptr<String> pHost = new Ptr<String>();
			Ptr<Integer> pPort = new Ptr<Integer>();
			Ptr<Boolean> pSsl = new Ptr<Boolean>();
			// Host, port and SSL come from the root URL, with the port falling back to the
			// provider default of 9091.
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, getProvider().getDefaultPort(), pHost, pPort, pSsl);

			if (_sControl == null) {
				_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isControl = _sControl.getInputStream();
				OutputStream osControl = _sControl.getOutputStream();

				byte [] buf = ResourceUtils.getReadBuf();
				int iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);
				// Login proceeds only after a full 8-byte greeting whose third byte is 1.
				if (iRead >= 8 && buf[2] == 1) {
					byte [] bytesUsername = getUsername().getBytes();
					byte [] bytesPassword = getPassword().getBytes();
					// Payload layout: username length byte at 0, username from 4, then password
					// length byte and password 4 bytes later. For "admin"/"1234", buf[0]=5,
					// buf[9]=4, the password starts at 13, and 17 bytes are sent.
					Arrays.fill(buf, 0, 48, (byte) '\0');
					buf[0] = (byte)bytesUsername.length;
					System.arraycopy(bytesUsername, 0, buf, 4, bytesUsername.length);
					int iStart = bytesUsername.length + 4;
					buf[iStart] = (byte)bytesPassword.length;
					System.arraycopy(bytesPassword, 0, buf, iStart + 4, bytesPassword.length);
					iStart += bytesPassword.length + 4;
					byte [] bytesLoginPacket = new byte [] {
							0, 0, 0, 2, 0, 0, 1, 0
					};
					osControl.write(bytesLoginPacket);
					osControl.write(buf, 0, iStart);
				} else {
					lostFocus();
					return null;
				}

				// The 8-byte reply's content is not checked; only end of stream counts as failure.
				iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);
				if (iRead < 0) {
					lostFocus();
					return null;
				}
			}

			if (_sData == null) {
				// The data port defaults to control port + 1 unless a "Data" port override is set;
				// getRealPort then adjusts it using the SSL flag.
				int iDataPort = pPort.get() + 1;
				iDataPort = StringUtils.toint((String) getPortOverrides().get("Data"), iDataPort);
				iDataPort = WebCamUtils.getRealPort(iDataPort, pSsl);
				_sData = WebCamUtils.createSocketAndConnect(pHost.get(), iDataPort, pSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				_isData = _sData.getInputStream();
				// The wrapper gives the MJPEG reader a stream that supports mark and reset.
				if (!_isData.markSupported()) {
					_isData = new BufferedInputStream(_isData, ResourceUtils.READBUF_SIZE);
				}
				OutputStream osData = _sData.getOutputStream();

				byte [] buf = ResourceUtils.getReadBuf();
				int iRead = ResourceUtils.readIntoBuffer(_isData, buf, 0, 8);
				// The data server must greet with at least 8 bytes starting with "NS".
				if (iRead < 8 || buf[0] != 'N' || buf[1] != 'S') {
					lostFocus();
					return null;
				}

				String strLogin = "login\nid=" + getUsername() + "\n" + "pw=" + getPassword() + "\n";
				byte [] bufLogin = strLogin.getBytes();
				// Commands end in a zero byte in place of the final newline.
				bufLogin[bufLogin.length - 1] = 0;
				osData.write(bufLogin);

				// A reply counts as success only when its ninth byte is '0'.
				if (_isData.read(buf) <= 0 || buf[8] != '0') {
					lostFocus();
					return null;
				}

				// The key is the text between "key=" and the next newline. A missing newline makes
				// substring throw, and the catch turns that into a null result; a key of "0" is
				// treated as refused.
				String strResponse = new String(buf);
				final String KEY_TOKEN = "key=";
				int iStart = strResponse.indexOf(KEY_TOKEN);
				if (iStart < 0) {
					lostFocus();
					return null;
				}

				iStart += KEY_TOKEN.length();
				int iEnd = strResponse.indexOf('\n', iStart);
				String strKey = strResponse.substring(iStart, iEnd);
				if ("0".equals(strKey)) {
					lostFocus();
					return null;
				}
				byte [] bufSubsession = ("subsession_setup\n" + "key=" + strKey + "\n").getBytes();
				bufSubsession[bufSubsession.length - 1] = 0;
				osData.write(bufSubsession);

				if (_isData.read(buf) <= 0 || buf[8] != '0') {
					lostFocus();
					return null;
				}

				// The channel mask from setCamInstance follows j0x in chflags.
				byte [] bufStreaming = ("streaming_realtime\n" + "chflags=j0x" + _hexCamInstance + ",t0x28ffac80000ffff\n").getBytes();
				bufStreaming[bufStreaming.length - 1] = 0;
				osData.write(bufStreaming);

				if (_isData.read(buf) <= 0 || buf[8] != '0') {
					lostFocus();
					return null;
				}
			}

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			// Each call reads just one frame from the open stream; the handshakes above run only
			// after a reconnect.
			bReturn = WebCamUtils.readBitmapFromInputStreamMjpeg(_isData, false, iScaleDown, END_MARKER_BINARY, null, 0);
			return bReturn;
		} catch (Exception e) {
			Log.d(TAG, "failed to get hr04 (2)", e);
			return null;
		} finally {
			// drop the connections whenever no frame was read
			if (bReturn == null) {
				lostFocus();
			}
		}
	}

	@Override
	public void lostFocus() {
		// The sockets are nulled so that getBitmap reconnects; _isData is reassigned whenever the
		// data socket is rebuilt.
		CloseUtils.close(_isData);
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort (tcpProbeInfo, -1, true, false, true);
	}
}
