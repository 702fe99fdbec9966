/*
 * Fetches frames from a multi-channel recorder over two TCP connections: a control socket that
 * logs in, starts streaming and selects a channel, and a data socket on a port named in the
 * control reply. The sockets, data stream, data port and last selected instance are static, so
 * every instance shares them, and getBitmap holds the class lock while using them. getBitmap calls
 * setChannel first, opens the data socket if needed, then sends POLL on the control socket before
 * each frame, scans the data stream for a frame header and reads an MJPEG image. Frames for other
 * channels are cached under their own key, and closeConnections resets all shared state so the
 * next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraEverfocusEdsrSeries extends CameraInterface.Stub {
	public static final String CAMERA_EDSR = "Everfocus EDSR Series";
	static final int CAPABILITIES = 17;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Maxvision",
				"Maxvision MVDRS400", CAMERA_EDSR) };
	}

	static final String TAG = CameraEverfocusEdsrSeries.class.getSimpleName();
	static final int DEFAULT_PORT = 6666;

	/**
	 * Zero-based channel from the camera instance, wrapped into 0..15.
	 */
	byte m_bChannel;

	static int _dataPort;
	static Socket _controlSocket;
	static InputStream _isData;
	static Socket _dataSocket;
	/**
	 * Instance whose XSETCAM was last acknowledged; cleared by closeConnections so the channel is
	 * sent again after a reconnect.
	 */
	static String _lastCamInstance;

	public CameraEverfocusEdsrSeries(CameraProviderInterface provider,
			String strUrlRoot, final String strUsername,
			final String strPassword) {
		// Credentials are upper-cased before they reach the superclass; a null stays null.
		super(provider, strUrlRoot, strUsername != null ? strUsername.toUpperCase()
				: null, strPassword != null ? strPassword.toUpperCase() : null);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		// The instance is one-based, so "3" gives channel 2, and "17" wraps to channel 0.
		int iChannel = StringUtils.toint(strCamInstance, 1) - 1;
		m_bChannel = (byte) (iChannel % 16);
	}

	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight,
			final boolean bIsVisible) {
		Bitmap output = null;
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		synchronized (CameraEverfocusEdsrSeries.class) {
			// Read before setChannel, because setChannel closes the connections when it fails.
			boolean bWasConnected = _controlSocket != null;
			boolean bSetChannel = setChannel();

			// A failure on an existing connection is retried once from scratch; every such failure
			// path has closed the control socket, so the retry sees no connection and cannot
			// recurse again.
			if (!bSetChannel && bWasConnected) {
				if (!Thread.currentThread().isInterrupted())
					return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			} else if (bSetChannel && !Thread.currentThread().isInterrupted()) {
				try {
					// The data socket is opened lazily on the port taken from the ACKSTART reply
					// or the "Data" override.
					if (_dataSocket == null) {
						String strUrl = WebCamUtils.changeToOptionalHttpAndPort(
								m_strUrlRoot, _dataPort);
						_dataSocket = WebCamUtils.createSocketAndConnect(
								strUrl, _dataPort, WebCamUtils.CONN_TIMEOUT,
								15 * 1000);
						_isData = _dataSocket.getInputStream();

						// Wraps the socket stream in a BufferedInputStream, which supports mark,
						// when the raw stream does not.
						if (_isData.markSupported() == false)
							_isData = new BufferedInputStream(_isData,
									ResourceUtils.READBUF_SIZE);
					}

					// Up to 16 frames are read while waiting for one from the selected channel.
					int iTries = 16;
					while (!Thread.currentThread().isInterrupted()
							&& _dataSocket != null) {
						// A failed POLL drops both connections and returns null.
						if (!pollControl()) {
							closeConnections();
							return null;
						}

						int iTotalRead = 0;
						int iReceivedCamInstance = -1;
						int iLast = 0;
						// scan for the frame header bytes 0x12 '4', followed by the channel byte
						while (true) {
							int iRead = _isData.read();

							// End of stream, interruption or a closed socket all reset the
							// connections.
							if (iRead < 0 || Thread.currentThread().isInterrupted()
									|| _dataSocket == null) {
								closeConnections();
								return null;
							}

							// The header is 0x12 followed by '4', and the byte after it is the
							// channel of the frame.
							if (iRead == '4') {
								if (iLast == 0x12) {
									iReceivedCamInstance = _isData.read();
									break;
								}
							}

							iLast = iRead;

							iTotalRead++;
							// After 40000 bytes without a header the stream is treated as broken.
							if (iTotalRead > 40000) {
								closeConnections();
								return null;
							}
						}

						output = WebCamUtils.readBitmapFromInputStreamMjpeg(
								_isData, false, iScaleDown, END_MARKER_BINARY,
								null, 0);

						if (output == null) {
							closeConnections();
							return null;
						}

						// Cache key is the URL root plus the one-based channel, so channel byte 2
						// gives root + "/3".
						String strCamHash = m_strUrlRoot + "/"
								+ (iReceivedCamInstance + 1);

						// Frames from other channels get image options applied and are cached
						// under their own key.
						if (iReceivedCamInstance != m_bChannel) {
							output = CameraUtils.performImageOptions(this, output);

							LastBitmapCache.setBitmap(strCamHash, output);
						}

						// Each mismatch uses one try; on the 16th the last cached bitmap for this
						// camera is returned, with the loading and not-available placeholders
						// turned into null.
						if (iReceivedCamInstance != m_bChannel) {
							iTries--;
							if (iTries != 0)
								continue;

							output = LastBitmapCache.getLastBitmap(getUrlRoot());
							if (output == LastBitmapCache.getBitmapLoading(null)
									|| output == LastBitmapCache
											.getBitmapNotAvailable(null))
								output = null;
						}

						return output;
					}

				} catch (Exception e) {
					// Any error while reading drops both connections.
					Log.d(TAG, "failed to get everfocus edsr image", e);
					closeConnections();
				}
			}

			// Null here when setChannel failed on a fresh connection or the thread was
			// interrupted.
			return output;
		}
	}

	/**
	 * Logs in when there is no control socket and sends XSETCAM when the instance changed; returns
	 * false on failure, with the connections closed in most failure cases.
	 */
	boolean setChannel() {
		try {
			if (_controlSocket == null) {
				_controlSocket = WebCamUtils.createSocketAndConnect(m_strUrlRoot,
						DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, 15 * 1000);
				InputStream is = _controlSocket.getInputStream();
				OutputStream out = _controlSocket.getOutputStream();

				String strValue = "PASSWD                 \n";
				byte[] buf = strValue.getBytes();

				byte[] fieldBytes = getUsername().getBytes();
				// The username overwrites template bytes from offset 7 and the password from
				// offset 15; a field too long for the template makes arraycopy throw, which the
				// catch turns into false.
				System.arraycopy(fieldBytes, 0, buf, 7, fieldBytes.length);

				fieldBytes = getPassword().getBytes();
				System.arraycopy(fieldBytes, 0, buf, 15, fieldBytes.length);

				out.write(buf);
				out.flush();

				buf = ResourceUtils.getReadBuf();
				int iRead = is.read(buf);
				if (iRead <= 0)
					return false;

				String strReply = new String(buf, 0, iRead).trim();

				if (strReply != null && !strReply.startsWith("ACKPASSWD 1")) {
					closeConnections();
					return false;
				}

				out.write("START\n".getBytes());

				iRead = is.read(buf);
				strReply = new String(buf, 0, iRead).trim();

				if (strReply != null && !strReply.startsWith("ACKSTART")) {
					closeConnections();
					return false;
				}

				// The data port is the last space-separated token of the reply, so "ACKSTART 6667"
				// gives 6667.
				_dataPort = Integer
						.parseInt(strReply.substring(strReply.lastIndexOf(' ') + 1));
				// A parsable "Data" port override replaces the announced port.
				_dataPort = StringUtils.toint(getPortOverrides().get("Data"),
						_dataPort);
			}

			if (_controlSocket != null) {

				String camInstance = getCamInstance();
				// With no instance, no channel is selected and the call still succeeds.
				if (camInstance == null || camInstance.length() == 0)
					return true;

				// No XSETCAM when this instance is already the selected one.
				if (camInstance.equals(_lastCamInstance))
					return true;

				InputStream is = _controlSocket.getInputStream();
				OutputStream out = _controlSocket.getOutputStream();

				byte[] buf = ResourceUtils.getReadBuf();
				byte[] channel = ("XSETCAM 1 0000000000000000\n").getBytes();
				// The mask starts at index 10, right after "XSETCAM 1 ", so channel 0 sets index
				// 10 and channel 3 sets index 13.
				channel[10 + m_bChannel] = '1';
				out.write(channel);

				int iRead = is.read(buf);

				if (iRead < 0) {
					closeConnections();
					return false;
				}

				if (!(new String(buf, 0, iRead).startsWith("ACKXSETCAM 1"))) {
					closeConnections();
					return false;
				}

				_lastCamInstance = camInstance;
			}
		} catch (Exception e) {
			Log.d(TAG, "set channel error", e);
			closeConnections();
			return false;
		}

		return true;

	}

	/**
	 * Sends POLL and reads a 9-byte reply; it counts as acknowledged when byte 0 is 'A' or byte 1
	 * is 'C'.
	 */
	boolean pollControl() throws IOException {
		OutputStream os = _controlSocket.getOutputStream();
		os.write("POLL\n".getBytes());
		byte[] buf = ResourceUtils.getReadBuf();
		ResourceUtils.readIntoBuffer(_controlSocket.getInputStream(), buf, 0, 9);
		return buf[0] == 'A' || buf[1] == 'C';
	}

	/**
	 * _dataPort is kept, but the next login in setChannel sets it again.
	 */
	public void closeConnections() {
		CloseUtils.close(_dataSocket);
		CloseUtils.close(_isData);
		_dataSocket = null;

		CloseUtils.close(_controlSocket);
		_controlSocket = null;
		_lastCamInstance = null;
	}

	@Override
	public void lostFocus() {
	}

	@Override
	public boolean canConnect(final NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes the default control port.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

	/**
	 * Registers the driver with port 6666 labelled "Control Port" and one port override named
	 * "Data", which setChannel reads.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "Default port is "
					+ DEFAULT_PORT
					+ ". "
					+ "Use a non-admin user because only one admin user can be logged in.";
		}

		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		public String getPortLabel() {
			return "Control Port";
		}

		public int getDefaultPort() {
			return 6666;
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
}
