/*
 * Logs in to a DVR and fetches live frames over a session. It first resolves the real URL root
 * once, following any HTTP 302 redirect. It then logs in to get a thread id, selects the camera
 * channel and fetches each frame using that thread id. Thread ids and the last selected channel
 * live in static maps keyed by the configured URL root, so all instances pointing at the same DVR
 * share one session. Work on that shared state is serialized by locking on the class. lostFocus
 * sends a logout and forgets the channel.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.crypto.HmacUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraGeDvr extends CameraInterface.Stub {

	public static final String CAMERA_GE_TVR30 = "GE TVR30";
	public static final String CAMERA_UTC_TVR30 = "UTC TVR30";
	public static final String CAMERA_SUPERCIRCUITS_16DVR = "SuperCircuits 16CH DVR";
	public static final String CAMERA_SCD_DVR4050N = "SCD DVR4050N";
	public static final String CAMERA_SCD_DVR1650N = "SCD DVR1650N";
	public static final String CAMERA_ARM_H264_LITE_DVR = "Arm H.264 Lite DVR";
	public static final String CAMERA_OPTIVIEW_DVRMINIH4 = "Optiview DVRMINIH4";
	public static final String CAMERA_SPECO_T_SERIES = "Speco Tech TH/TL DVR";

	static final String URL_PATH_IMAGE = "/ivop.get?action=live&THREAD_ID=";
	/**
	 * Keyed by m_strUrlRoot: the channel last sent to that DVR with showch.set, so the switch is
	 * skipped while it stays the same.
	 */
	static HashMap<String, String> g_lastCamInstance;
	/**
	 * Keyed by m_strUrlRoot: the session thread id returned by login, reused by every instance
	 * until a logout reply clears it.
	 */
	static HashMap<String, String> g_lastThreadId;

	static final int CAPABILITIES = 17;

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			String output;
			output = "Must enable Dual Streaming mode in DVR settings.";
			return output;
		}
	}

	public CameraGeDvr(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);

		// Both maps are created together by the first construction and reused by every later
		// instance.
		if (g_lastCamInstance == null) {
			g_lastCamInstance = new HashMap<String, String>();
			g_lastThreadId = new HashMap<String, String>();
		}
		// Forgets the recorded channel for this root, so this instance's first frame always sends
		// showch.set even if another instance left the DVR on the same channel.
		g_lastCamInstance.remove(m_strUrlRoot);
	}

	/**
	 * URL root after redirect resolution, filled lazily by getBitmap; getThreadId builds its login
	 * URLs on it, so it must be resolved before a login can happen.
	 */
	String _strRealUrlRoot;
	
	/**
	 * Returns the cached thread id or logs in: reads the root page, takes the shared key between
	 * "key=" and the next double quote, sends the password as an HMAC-MD5 keyed with that key,
	 * then takes the id between "id=" and the next '&' in the reply. Returns null when a request
	 * fails or a marker is absent. getBitmap calls it under the class lock.
	 */
	String getThreadId() {
		String output;
		output = null;

		String strThreadId;
		strThreadId = g_lastThreadId.get(m_strUrlRoot);
		if (strThreadId == null) {
			List<Header> headers;
			headers = new ArrayList<Header>();
			headers.add(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3"));
			String strUrl;
			strUrl = _strRealUrlRoot + "/";
			String strHtml;
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000);
			if (strHtml != null) {
				int iStart;
				int iEnd;
				String strSharedKey;
				iStart = strHtml.indexOf("key=");
				// An index of 0 is handled like not found, so a page that begins with the marker
				// also ends the login with null.
				if (iStart <= 0) {
					return output;
				}
				iStart += "key=".length();
				iEnd = strHtml.indexOf('\"', iStart);
				strSharedKey = strHtml.substring(iStart, iEnd);
				
				String hmacMd5Password;
				hmacMd5Password = HmacUtils.generateHmacMd5ForPassword(strSharedKey, getPassword());
				
				strUrl = _strRealUrlRoot + "/mlogin.get?account=" + getUsernameUrlEncoded() + "&passwd=" + hmacMd5Password + "&key=" + strSharedKey + "&Submit=Login";
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				if (strHtml == null) {
					return output;
				}
				iStart = strHtml.indexOf("id=");
				if (iStart <= 0) {
					return output;
				}
				iStart += "id=".length();
				iEnd = strHtml.indexOf('&', iStart);
				strThreadId = strHtml.substring(iStart, iEnd);
				// Only a successful login is cached; after a failure the next call tries the whole
				// login again.
				g_lastThreadId.put(m_strUrlRoot, strThreadId);
			}
		}

		output = strThreadId;

		return output;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output;
		output = null;
		
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		if (_strRealUrlRoot == null) {
			return output;
		}

		// The DVR session and both static maps are shared by all instances, so the login, channel
		// switch and frame fetch run as one step under the class lock.
		synchronized (CameraGeDvr.class) {
			// get session thread id, logging in if needed
			String strThreadId;
			strThreadId = getThreadId();
			if (strThreadId == null) {
				return output;
			}

			String strUrl;
			String strHtml;
			String camInstance;
			String lastCamInstance;
			camInstance = getCamInstance();
			lastCamInstance = g_lastCamInstance.get(m_strUrlRoot);
			// The channel switch is sent when nothing is recorded for this DVR or a different
			// channel was last selected. The channel is recorded only after the DVR returns a
			// non-null reply.
			if (lastCamInstance == null || !lastCamInstance.equals(camInstance)) {
				strUrl = _strRealUrlRoot + "/showch.set?channel=" + camInstance + "&THREAD_ID=" + strThreadId;
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strHtml == null) {
					// A failed switch clears the recorded channel and attempts a logout, so the
					// next call sends the switch again.
					lostFocus();
					return output;
				}
				g_lastCamInstance.put(m_strUrlRoot, camInstance);
			}

			strUrl = _strRealUrlRoot + URL_PATH_IMAGE + strThreadId;
			int iScaleDown;
			iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);
		}
		
		// A failed frame goes through lostFocus, which clears the recorded channel so the next
		// frame reselects it.
		if (output == null) {
			lostFocus();
		}
		return output;
	}

	@Override
	public void lostFocus() {
		synchronized (CameraGeDvr.class) {
			String strThreadId;
			strThreadId = g_lastThreadId.get(m_strUrlRoot);
			if (strThreadId != null) {
				String strUrl;
				strUrl = _strRealUrlRoot + "/Forcekick.set?ITSELF=1&THREAD_ID=" + strThreadId + "&Logout=Logout";

				String strHtml;
				try {
					// The ignore flag is raised only for the logout request and is reset in
					// finally, so it does not stay set for later requests on this thread.
					WebCamUtils.setIgnoreThreadCancelled(true);
					strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					// The cached thread id is dropped only when the reply contains "Disconnected"
					// or "Authentication Error"; on any other reply, including null, it is kept
					// and reused by the next frame.
					if (strHtml != null && (strHtml.contains("Disconnected") || strHtml.contains("Authentication Error"))) {
						g_lastThreadId.remove(m_strUrlRoot);
					}
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
			// Cleared whether or not a logout was sent, so the next frame always resends
			// showch.set.
			g_lastCamInstance.remove(m_strUrlRoot);
		}
	}
}
