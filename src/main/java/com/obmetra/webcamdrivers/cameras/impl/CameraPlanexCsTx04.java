/*
 * Drives a network camera that normally streams JPEG frames over a raw TCP connection and falls
 * back to HTTP snapshots. On first use, getBitmap finds the stream port by reading it from a
 * status page or from the "Video" port override. It then opens a socket, sends a 120-byte login
 * record and keeps the socket and its input stream in fields shared with lostFocus. Each later
 * call sends a 120-byte frame request and parses one JPEG from the same stream. If the stream
 * yields no frame, the instance switches to snapshot mode, which the shown code never turns off
 * again. Pan, zoom and preset moves are separate one-shot HTTP requests to a PTZ CGI endpoint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraPlanexCsTx04 extends CameraInterface.Stub {

	public final static String CAMERA_PLANEX_CS_TX04 = "Planex CS-TX04";
	public final static String CAMERA_LEVELONE_FCS1020 = "LevelOne FCS-1020";
	public final static String CAMERA_GEMBIRD_CAM78IP = "Gembird CAM78IP";
	public final static String CAMERA_EMINENT_EM4484 = "Eminent EM4484";

	/**
	 * Declares one port override named "Video"; getBitmap lets its value replace the port scraped
	 * from the status page.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "Video";
		}
	}

	final static int CAPABILITIES = 269;

	final static String URL_PATH_IMAGE = "/snapshot.jpg";

	/**
	 * Zero means not yet discovered; once set, it is kept across reconnects, so the status page is
	 * scraped only on the first connection.
	 */
	int _iPort; // 4321
	/**
	 * Non-null only while a logged-in stream connection is open; lostFocus resets it and _is
	 * together.
	 */
	Socket _controlSocket;
	InputStream _is;

	/**
	 * Loaded once, on the first gotoPreset call.
	 */
	String[] _presetNames;

	/**
	 * Starts true; cleared after the first stream attempt that produces no frame, so later calls
	 * take the snapshot path.
	 */
	boolean m_bUseMjpeg = true;

	public CameraPlanexCsTx04(CameraProviderInterface cp, String strUrl,
			String strUsername, String strPassword) {
		super(cp, strUrl, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap = null;

		boolean bDone = false;

		// Snapshot mode closes any stream connection still open from an earlier stream attempt.
		if (!m_bUseMjpeg) {
			lostFocus();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);
			bDone = true;
		}

		if (!bDone) {
			if (_controlSocket == null) {
				if (_iPort == 0) {
					String strUrl = m_strUrlRoot + "/camera_right.asp";
					String strPage = WebCamUtils.loadWebCamTextManual(strUrl,
							getUsername(), getPassword(), 15000);
					if (strPage == null) {
						return null;
					}
					// The text from this index up to the next quote is parsed as the port number.
					int iIndexPort = StringUtils.indexOf(strPage, "port = \"", 0,
							true);
					if (iIndexPort < 0) {
						return null;
					}

					int iIndexEndQuote = strPage.indexOf("\"", iIndexPort);
					// If the quoted text doesn't parse, 4321 is used.
					_iPort = StringUtils.toint(
							strPage.substring(iIndexPort, iIndexEndQuote), 4321);
					
					// When the "Video" override doesn't parse, the port just scraped is kept.
					_iPort = StringUtils.toint((String) getPortOverrides().get("Video"), _iPort);
					
				}

				try {
					String strUrl = WebCamUtils.changeToOptionalHttpAndPort(
							m_strUrlRoot, _iPort);
					_controlSocket = WebCamUtils.createSocketAndConnect(strUrl,
							_iPort, WebCamUtils.CONN_TIMEOUT, 15000);
					_is = _controlSocket.getInputStream();
					// Buffering gives the frame reader a stream that supports mark.
					if (!_is.markSupported()) {
						_is = new BufferedInputStream(_is,
								ResourceUtils.READBUF_SIZE);
					}
					OutputStream os = _controlSocket.getOutputStream();

					final int LEN = 120;

					byte[] rb = ResourceUtils.getReadBuf();
					Arrays.fill(rb, 0, LEN, (byte) 0);

					// Login record: byte 3 is 1, the username starts at offset 4, one zero byte
					// follows, then the password. For example, a 5-byte username fills offsets
					// 4–8, offset 9 stays zero and the password starts at 10.
					rb[3] = 1;
					byte[] aUsername = getUsername().getBytes();
					System.arraycopy(aUsername, 0, rb, 4, aUsername.length);
					int iOffset = 4 + aUsername.length + 1;
					byte[] aPassword = getPassword().getBytes();
					System.arraycopy(aPassword, 0, rb, iOffset, aPassword.length);
					os.write(rb, 0, LEN);

					int iRead = _is.read(rb);
					// The reply must be at least 4 bytes long and have bit 8 set in byte 3;
					// otherwise the connection is closed and this call returns null.
					if (iRead < 4 || (rb[3] & 8) == 0) {
						lostFocus();
						return null;
					}
				} catch (Exception ex) {
					// A connect or login failure returns null straight away, skipping the snapshot
					// fallback below.
					lostFocus();
					return null;
				}
			}

			if (_controlSocket != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				try {
					OutputStream os = _controlSocket.getOutputStream();

					final int LEN = 120;

					byte[] rb = ResourceUtils.getReadBuf();
					Arrays.fill(rb, 0, LEN, (byte) 0);

					// Each frame is requested with a zeroed 120-byte record whose byte 3 is 14,
					// and the JPEG is then read from _is.
					rb[3] = 14;
					os.write(rb, 0, LEN);

					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,
							false, iScaleDown, END_MARKER_BINARY, null, 0);
				} catch (Exception ex) {
				}
				// Closing here makes the next call reconnect and log in again, reusing the cached
				// port.
				if (!bIsVisible || bitmap == null
						|| Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}

			if (bitmap == null) {
				// The recursive call runs with the flag already cleared, so it takes the snapshot
				// path and cannot recurse again.
				if (m_bUseMjpeg) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted()) {
						bitmap = getBitmap(iScreenWidth, iScreenHeight,
								bIsVisible);
					}
				}
			}

		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;

		CloseUtils.close(_controlSocket);
		_controlSocket = null;
	}

	@Override
	public boolean gotoPreset(int iPresetNum) {
		if (_presetNames == null) {
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot,
					getUsername(), getPassword(),
					CameraUtils.PRESETNAMES_TYPE.CAMERA_LEFT_ASP);
		}
		String strPresetName;
		if (_presetNames == null) {
			strPresetName = null;
		} else {
			strPresetName = _presetNames[iPresetNum - 1];
		}
		if (strPresetName == null || strPresetName.length() == 0) {
			strPresetName = Integer.toString(iPresetNum);
		}

		final String URL = m_strUrlRoot + "/camera-cgi/com/ptz.cgi";
		final int CONN_TIMEOUT = 15000;

		final String POST_GOTOPRESET = "gotoserverpresetname=";

		String strPost = POST_GOTOPRESET + strPresetName;
		String strPage = WebCamUtils.postWebCamTextManual(URL, getUsername(),
				getPassword(), CONN_TIMEOUT, strPost);
		return strPage != null;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		final int CONN_TIMEOUT = 15000;

		boolean bSuccess = false;

		String strUrl = null;
		switch (dir) {
		case Left:
			strUrl = m_strUrlRoot
					+ "/camera-cgi/com/ptz.cgi?move=left&ptspeed=30";
			break;
		case Right:
			strUrl = m_strUrlRoot
					+ "/camera-cgi/com/ptz.cgi?move=right&ptspeed=30";
			break;
		case Up:
			strUrl = m_strUrlRoot
					+ "/camera-cgi/com/ptz.cgi?move=up&ptspeed=30";
			break;
		case Down:
			strUrl = m_strUrlRoot
					+ "/camera-cgi/com/ptz.cgi?move=down&ptspeed=30";
			break;
		default:
			strUrl = null;
			break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), CONN_TIMEOUT);
			bSuccess = strHtml != null;
		}

		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown(ZOOM zdir) {
		final int CONN_TIMEOUT = 15000;

		boolean bSuccess = false;

		String strUrl = null;
		switch (zdir) {
		case IN:
			strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?zoom=2";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?zoom=1";
			break;
		default:
			strUrl = null;
			break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), CONN_TIMEOUT);
			bSuccess = strHtml != null;
		}

		return bSuccess;
	}

}
