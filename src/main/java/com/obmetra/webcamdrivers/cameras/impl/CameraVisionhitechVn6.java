/*
 * Drives a camera whose requests need a session cookie. login() sends URL-encoded credentials to
 * auth.cgi and, when the body contains "OK" and a cookie comes back, stores the cookie and a
 * matching Cookie header list in the per-host HostInfo. The JPEG and MJPEG URL getters return a
 * URL only after login succeeds, so asking for a frame URL is what opens the session; the PTZ,
 * preset and relay commands then send whatever _headers holds. Before each login, a session more
 * than 15 minutes old is reset. logout ends the session on the camera and closes the HostInfo.
 * Session state is read and changed while holding that HostInfo's lock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

public class CameraVisionhitechVn6 extends CameraStubMjpeg {

	public static final String CAMERA_VISIONHITECH_VN6 = "Visionhitech VN6 Series";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	final static int CAPABILITIES = 33549;

	final static String URL_PATH_IMAGE = "/cgi-bin/video.cgi?camera=1&mode=1";
	final static String URL_PATH_MJPEG = "/cgi-bin/video.cgi?camera=1";

	public CameraVisionhitechVn6(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	void resetPaths(boolean bResetJpeg, boolean bResetMjpeg) {
		// Clearing the host info and nulling _headers together means the next login() finds no
		// session key and cannot reuse the old cookie through its reuse branch.
		HostInfo.clear(m_strUrlRoot);
		resetAudioPathsFfmpeg();
		_headers = null;
		super.resetPaths(bResetJpeg, bResetMjpeg);
	}
	
	void resetPathsIfNeeded() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// The same lock is held by login() and logout(), so the age check and reset cannot
		// interleave with a login that is in progress for this host.
		synchronized(hostInfo) {
			if(hostInfo._strSessionKey != null) {
				// Only login() stamps _miscTime, so age counts from login, not last use; the limit
				// is 900000 ms, and 900001 ms after login triggers the reset.
				long now = System.currentTimeMillis();
				long elapsed = now - hostInfo._miscTime;
				// session considered stale after 15 minutes
				if(elapsed > 15 * 60 * 1000)
					resetPaths(true, true);
			}
		}
	}

	/**
	 * Returns true only when a Cookie header list is available, either from a new login or from a
	 * session another instance already opened for the same host.
	 */
	boolean login() {
		resetPathsIfNeeded();
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo) {
			if(hostInfo._strSessionKey == null) {
				// The 15000 ms timeout applies; response headers are collected so the session
				// cookie can be read from them.
				String url = m_strUrlRoot + String.format("/cgi-bin/auth.cgi?mode=login&id=%1$s&pass=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
				ArrayList<Header> responseHeaders = new ArrayList<Header>();
				String responseBody = WebCamUtils.loadWebCamTextManual(url, null, null, null, 15000, responseHeaders);
				String cookie = WebCamUtils.getCookie(responseHeaders);
				// Success needs both an "OK" body and a cookie; an "OK" without a cookie counts as
				// failure.
				if(responseBody != null && responseBody.contains("OK") && cookie != null) {
					hostInfo._strSessionKey = cookie;
					hostInfo._miscTime = System.currentTimeMillis();
					
					_headers = new ArrayList<Header>();
					_headers.add(new Header("Cookie", cookie));
					
					// Published to the shared HostInfo so later instances for this host take these
					// headers in the reuse branch instead of logging in again.
					hostInfo._headers = _headers;
				}
				else {
					// A "Mismatch" body is recorded as status 401 in the last-response holder; any
					// other failure just returns false.
					if(responseBody != null && responseBody.contains("Mismatch")) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
					return false;
				}
			}
			else {
				if(_headers == null)
					_headers = hostInfo._headers;
			}
			return _headers != null;
		}
	}
	
	
	@Override
	protected String getJpegUrl(int screenWidth, int screenHeight, boolean isVisible) {
		// Null is returned when login fails, so no image request is made without a session.
		String url = null;
		if(login())
			url = m_strUrlRoot + URL_PATH_IMAGE;
		return url;
	}
	
	@Override
	protected String getMjpegUrl(int screenWidth, int screenHeight, boolean isVisible) {
		String url = null;
		if(login())
			url = m_strUrlRoot + URL_PATH_MJPEG;
		return url;
	}
	
	@Override
	public void logout() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo) {
			// The logout request is only sent when a session header list exists; super.logout()
			// runs either way.
			if(hostInfo._headers != null) {
				try {
					// The cancellation-ignore flag is raised only around the logout request, and
					// the finally block lowers it even if the request throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					String url = m_strUrlRoot + "/cgi-bin/auth.cgi?mode=logout";
					WebCamUtils.loadWebCamTextManual(url, null, null, hostInfo._headers, 15000);
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				hostInfo.close();
				_headers = null;
			}
		}
		super.logout();
	}
	
	
	@Override
	public boolean gotoPreset(int presetNbr) {
		// A non-null body counts as success, whatever text the camera returns.
		String url = m_strUrlRoot + "/cgi-bin/ptz.cgi?gotoserverpresetno=" + presetNbr;
		String responseBody = WebCamUtils.loadWebCamTextManual(url, null, null, _headers, 15000);
		return responseBody != null;
	}
	
	@Override
	public boolean setPreset(int presetNbr) {
		String url = m_strUrlRoot + "/cgi-bin/ptz.cgi?setserverpresetno=" + presetNbr;
		String responseBody = WebCamUtils.loadWebCamTextManual(url, null, null, _headers, 15000);
		return responseBody != null;
	}

	

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean ret = false;
		String url = null;
		// Only the four listed directions build a URL; any other value leaves url null and returns
		// false without a request.
		switch(dir) {
			case Left:
				url = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=left&speed=2";
				break;
			case Right:
				url = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=right&speed=2";
				break;
			case Up:
				url = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=up&speed=2";
				break;
			case Down:
				url = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=down&speed=2";
				break;
		}
		if(url != null) {
			String responseBody = WebCamUtils.loadWebCamTextManual(url, null, null, _headers, 15000);
			if(responseBody != null)
				ret = true;
		}
		return ret;
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		// The same stop command ends any direction, so dir is not consulted.
		String url = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=stop&speed=2";
		String responseBody = WebCamUtils.loadWebCamTextManual(url, null, null, _headers, 15000);
		return responseBody != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean ret = false;
		String url = null;
		switch(dir) {
			case IN:
				// Zoom moves at speed 1, while the shared stop command in zoomKeyUp uses speed 2.
				url = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=zoomtele&speed=1";
				break;
			case OUT:
				url = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=zoomwide&speed=1";
				break;
		}
		if(url != null) {
			String responseBody = WebCamUtils.loadWebCamTextManual(url, null, null, _headers, 15000);
			if(responseBody != null)
				ret = true;
		}
		return ret;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String url = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=stop&speed=2";
		String responseBody = WebCamUtils.loadWebCamTextManual(url, null, null, _headers, 15000);
		return responseBody != null;
	}

	
	@Override
	public boolean setRelay(int relayId, boolean bOnOff) {
		// relayId is ignored: the output is written as "1:" followed by "/" for on or a single
		// backslash for off.
		String url = m_strUrlRoot + "/cgi-bin/output.cgi?action=1:" + (bOnOff ? "/" : "\\");
		String responseBody = WebCamUtils.loadWebCamTextManual(url, null, null, _headers, 15000);
		return responseBody != null;
	}

}
