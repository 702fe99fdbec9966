/*
 * Fetches still frames for one channel of a networked video recorder. The first call reads a
 * session key over HTTP and stores it in the per-host HostInfo. It then opens a raw control
 * socket, sends a session request and a start command that selects the channel. Next it reads a
 * liveview page to find the channel's image path, which is cached, and downloads the bitmap. After
 * each frame the start command is resent. Work is serialized per host by locking HostInfo.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraDigieverDsDigistorNvr extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public final static String CAMERA_DIGIEVER_DS_DIGISTOR_NVR = "Digiever DS Digistor NVR";
	static final int CAPABILITIES = 17;

	/**
	 * Image path found on the first lookup; disconnect does not clear it, so it is reused after a
	 * reconnect.
	 */
	String _strImagePath = null;
	/**
	 * Control socket; null means not connected, and getBitmap then builds a new session.
	 */
	Socket _sControl = null;

	public CameraDigieverDsDigistorNvr(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	boolean triggerUpdate() throws IOException {
		boolean bResult = false;

		// Turns the 1-based instance into a 0-based index, e.g. "3" gives 2.
		final int iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;

		StringBuilder bufRequest = new StringBuilder();
		bufRequest.append("GET /mobilect?function=StartGet&camera=");
		// Writes one flag per channel for 16 channels, then a final 0. For index 2 that gives
		// "0,0,1,0,...,0,0", with 17 values in all.
		for (int i = 0; i < 16; i++)
			bufRequest.append(((i == iCamInstance) ? "1" : "0") + ",");
		bufRequest.append("0");

		InputStream isControl = _sControl.getInputStream();
		OutputStream osControl = _sControl.getOutputStream();
		osControl.write(bufRequest.toString().getBytes());
		byte[] buf = ResourceUtils.getReadBuf();
		// The reply content is ignored; only end of stream counts as failure.
		int iRead = isControl.read(buf);
		if (iRead < 0)
			return bResult;

		bResult = true;

		return bResult;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap result = null;

		// HostInfo is shared by cameras with the same root and class. Locking it keeps their
		// socket exchanges from interleaving and protects the shared session key.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			try {

				if (_sControl == null) {
					String strUrlSession = m_strUrlRoot + "/mobilect?function=GetSession";
					String strHtmlSession = WebCamUtils.loadWebCamTextManual(strUrlSession, getUsername(), getPassword(), 15000);
					// Takes the session value that follows "Session="; if none is found, no
					// connection is attempted.
					String strSession = StringUtils.getValueBetween(strHtmlSession, "Session=", null);
					if (strSession == null)
						return null;

					hostInfo._strSessionKey = strSession;

					_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();
					StringBuilder bufRequest = new StringBuilder();
					bufRequest.append("GET /mobilect?function=GetSession HTTP/1.1\r\n");
					bufRequest.append("Content-Type: application/x-www-form-urlencoded\r\n");
					bufRequest.append("Host: 10.1.1.134\r\n");
					bufRequest.append("Content-Length: 0\r\n\r\n");
					osControl.write(bufRequest.toString().getBytes());
					byte[] buf = ResourceUtils.getReadBuf();
					// The reply is read and discarded; end of stream aborts before the start
					// command.
					int iRead = isControl.read(buf);
					if (iRead < 0)
						return null;

					// The start command is sent on the same socket after the session request,
					// before any frame is fetched.
					boolean bTriggerUpdateResult = triggerUpdate();
					if (!bTriggerUpdateResult)
						return null;
				}

				if (_sControl != null) {
					if (_strImagePath == null) {

						String strUrlImagePath = m_strUrlRoot
								+ String.format("/cgi-bin/cgi_main.cgi?cgiName=activex_get.cgi&action=phone_liveview&sessionNum=%1$s&username=%2$s",
										hostInfo._strSessionKey, getUsername());
						String strHtmlImagePath = WebCamUtils.loadWebCamTextManual(strUrlImagePath, getUsername(), getPassword(), 15000);
						// The key pads the instance to two digits, e.g. "3" gives
						// "&IPCamImageURL_03=".
						String strBefore = "&" + String.format("IPCamImageURL_%1$s=", StringUtils.toStringMinPlaces(getCamInstance(), 2, '0'));
						String strImagePath = StringUtils.getValueBetween(strHtmlImagePath, strBefore, "&");
						if (strImagePath == null)
							return null;

						_strImagePath = strImagePath;
					}

					String strUrlImage = m_strUrlRoot + _strImagePath;
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					result = WebCamUtils.loadWebCamBitmapManual(strUrlImage, getUsername(), getPassword(), iScaleDown);

					// The start command is resent after every frame; if that fails, the frame just
					// loaded is dropped.
					boolean bTriggerUpdateResult = triggerUpdate();
					if (!bTriggerUpdateResult)
						return null;
				}
			} catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			} finally {
				// Any null result, from an early return or a caught error, closes the socket so
				// the next call starts a new session.
				if (result == null)
					disconnect();
			}
		}

		if (result != null) {
			// Delay after successful request for non-visible
			if (!bIsVisible && !WebCamUtils.isThreadCancelled())
				ThreadUtils.sleep(500);
		}

		return result;
	}

	void disconnect() {
		// Nulling after close makes the next getBitmap reconnect.
		CloseUtils.close(_sControl);
		_sControl = null;
	}

	@Override
	public void lostFocus() {
		super.lostFocus();
	}

	@Override
	public void logout() {
		disconnect();

		super.logout();
	}

}
