/*
 * Drives a recorder that sends JPEG frames over one persistent binary TCP connection, always on
 * the default port. On the first getBitmap call, it connects and writes a login block with the
 * credentials patched in, then checks the reply. It then writes a start-video block carrying
 * channel bitmasks set by setCamInstance. Later calls just read the next frame from the same
 * stream. lostFocus shares the socket and stream fields and closes them, so an error or an
 * invisible call makes the next call repeat the whole handshake.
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

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraPowerTelecommJupiter extends CameraInterface.Stub {

	public final static String CAMERA_POWER_TELECOMM_JUPITER = "Power Telecomm Jupiter PDVR-x500";

	final static String TAG = CameraPowerTelecommJupiter.class
			.getSimpleName();

	/**
	 * The provider has the port entered as a custom TCP port, labelled "Server Port", with 9350 as
	 * the default.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}

		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		public String getPortLabel() {
			return "Server Port";
		}

		@Override
		public String getComment() {
			return "The default Server Port is " + DEFAULT_PORT + ".";
		}

	}

	final static int DEFAULT_PORT = 9350;
	
	
	final static int CAPABILITIES = 17;

	/**
	 * Template copied into the read buffer; the username then overwrites it from offset 16 and the
	 * password from offset 24.
	 */
	static final byte[] LOGIN_BLOCK = {
  /*  0 */1, 2, 3, 4, 5, 6, 7, 8,
  /*  8 */1, 0, 0, 0, 1, 0, 0, 0,
  /* 16 */0, 0, 0, 0, 0, 0, 0, 0,
  /* 24 */0, 0, 0, 0, 0, 0, 0, 0,
  /* 32 */0, 0, 0, 0, (byte) 0xb3, 40, 68, 119,
  /* 40 */120, 0, 0, 0, 1, 0, 0, 0,
  /* 48 */65, 105, (byte) 0xC7, 118, 1, 105, (byte) 0xC7, 118,
  /* 56 */66, 108, 37, (byte) 0x8c, 21, 2, 0, 0,
  /* 64 */(byte) 0xb3, 40, 68, 119, 0, 0, 0, 0,
  /* 72 */36, 0, 0, 0};

	/**
	 * Template for the start-video request; bytes 16 and 17 are replaced by the channel masks.
	 */
	static final byte[] START_VIDEO_START = {
  /*  0 */1, 2, 3, 4, 5, 6, 7, 8,
  /*  8 */5, 0, 0, 0, 0, 0, 0, 0,
  /* 16 */1, 0, 0, 0, 1, 0, 0, 0,
  /* 24 */0, 0, 0, 0, (byte) 0xe0, 121, 106, 4,
  /* 32 */(byte) 0xb4, (byte) 0xfc, 18, 54, (byte) 0xd3, 5, (byte) 0x9b, 114,
  /* 40 */(byte) 0xbc, (byte) 0xdb, (byte) 0xa9, 114, 4, 55, 24, 39,
  /* 48 */2, 0, 0, 0, 0, 0, 0, 0,
  /* 56 */97, (byte) 0xf8, 65, 119, 22, 8, 80, 117,
  /* 64 */120, 14, 0, 0, 0, 0, 0, 0,
  /* 72 */73, 8, 80, 117};

	/**
	 * Non-null only while a connection is open; reset together with is by lostFocus.
	 */
	Socket s = null;

	InputStream is = null;

	/**
	 * Channel bitmasks: one bit per channel, with channels 1–8 in the first byte and 9–16 in the
	 * second.
	 */
	byte m_iCamInstance1;
	byte m_iCamInstance2;

	public CameraPowerTelecommJupiter(CameraProviderInterface cp, String strUrl,
			String strUsername, String strPassword) {
		super(cp, strUrl, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		// With null or empty text, the mask selects channel 1 only.
		m_iCamInstance1 = 1 << 0;

		m_iCamInstance2 = 0;
		if (strCamInstance != null && strCamInstance.length() > 0) {
			int iCamInstance = StringUtils.toint(strCamInstance) - 1;

			// For "3", iCamInstance is 2, so mask1 is 4 and mask2 is 0. For "10", iCamInstance is
			// 9: 1 << 9 cast to byte is 0, and mask2 is 1 << 1 = 2.
			m_iCamInstance1 = (byte) (1 << iCamInstance);
			if (iCamInstance >= 8) {
				m_iCamInstance2 = (byte) (1 << (iCamInstance - 8));
			}
		}
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes only the fixed default port.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap = null;

		try {
			// The handshake runs only when no socket is open; otherwise the call goes straight to
			// reading the next frame.
			if (s == null) {
				s = WebCamUtils.createSocketAndConnect(m_strUrlRoot,
						DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT,
						WebCamUtils.READ_TIMEOUT);
				is = s.getInputStream();
				if (!is.markSupported()) {
					is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
				}
				OutputStream os = s.getOutputStream();

				byte[] rb = ResourceUtils.getReadBuf();

				// login
				{
					System.arraycopy(LOGIN_BLOCK, 0, rb, 0, LOGIN_BLOCK.length);

					// username at offset 16
					byte[] d = getUsername().getBytes();
					System.arraycopy(d, 0, rb, 16, d.length);

					// password at offset 24
					d = getPassword().getBytes();
					System.arraycopy(d, 0, rb, 24, d.length);

					os.write(rb, 0, LOGIN_BLOCK.length);
					
					int iBytesRead = is.read(rb);
					// No reply bytes, or a value of 2 in byte 12, is treated as a login failure,
					// and the call returns null.
					if (iBytesRead <= 0 || rb[12] == 2) {
						// auth fail
						return bitmap;
					}
				}

				{
					System.arraycopy(START_VIDEO_START
							, 0, rb, 0,
							START_VIDEO_START.length);

					// camera instance mask 1 at offset 16
					rb[16] = m_iCamInstance1;

					// camera instance mask 2 at offset 17
					rb[17] = m_iCamInstance2;

					os.write(rb, 0, START_VIDEO_START.length);
					// The reply to the start request is read once and discarded before frames are
					// parsed.
					is.read(rb); // discard
				}

			}

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(is, false,
					iScaleDown, END_MARKER_BINARY, null, 2097152);
			// An invisible view doesn't keep the stream open; the next visible call logs in again.
			if (!bIsVisible) {
				lostFocus();
			}

		} catch (OutOfMemoryError ex) {
			// Frees cached bitmaps and asks for garbage collection before dropping the connection,
			// so the retry has memory to work with.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", ex);
			lostFocus();
		} catch (Exception ex) {
			// Any I/O or parse failure closes the connection, and the call returns null.
			Log.d(TAG, "failed to get pdvr image", ex);
			lostFocus();
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(is);
		is = null;
		CloseUtils.close(s);
		s = null;
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

}
