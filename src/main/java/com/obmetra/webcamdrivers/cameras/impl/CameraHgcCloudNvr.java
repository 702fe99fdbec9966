/*
 * Drives an HGC cloud NVR through its web interface. It gets a session cookie from main.php, posts
 * the credentials to login.php, then reads the RTSP-over-HTTP port from live.php. The headers and
 * the port are stored in a HostInfo shared per URL root and class. getBitmap fetches the snapshot
 * page, pulls the image path out of a jsGetFile("...") call and loads it from replyimage.php; a
 * failed load logs out, which clears that HostInfo. Preset, pan and zoom send camcontrol.php
 * commands with cam_ip set to the camera instance, reusing the stored headers.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

public class CameraHgcCloudNvr extends CameraInterface.Stub {
	public final static String CAMERA_HGC_CLOUD_NVR = "HGC Cloud NVR";
	
	static final int CAPABILITIES = 287;
	
	/**
	 * Inserted between the URL root and every request path.
	 */
	String _strPathPrefix = "/NVR_HGC";
	static final String URL_PATH_IMAGE = "/cctv/snapshot.php?channel=%1$s";
	/**
	 * Placeholders are host, port and channel, in that order.
	 */
	static final String URL_PATH_RTSP = "rtsp://%1$s:%2$d/channel/%3$s?tcp";
    
    boolean _bForceJpeg;
    
	public CameraHgcCloudNvr(CameraProviderInterface parent, String urlRoot, String username,
			String password) {
		super(parent, urlRoot, username, password);
	}
	@Override
	public void setBitOptions(long options) {
		super.setBitOptions(options);
		// The flag follows option bit 32L.
		_bForceJpeg = isOptionSet(32L);
	}

	/**
	 * Returns true once session headers are stored for this host, and false if any step fails.
	 * Redirects are switched off for the whole login and switched back on in the finally block.
	 */
	protected boolean doLogin() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		// Double locking check
		if (hostInfo._headers != null && hostInfo._iMediaPort > 0) {
			return true;
		}
		synchronized (hostInfo) {
			// Inside the lock only the headers are checked, so a login completed by another thread
			// counts even if its port lookup failed.
			if (hostInfo._headers != null) {
				return true;
			}
			try {
				// With redirects off, the login responses are read as the server returns them
				// rather than followed.
				WebCamUtils.setAllowRedirect(false);
				String strUrl = m_strUrlRoot + _strPathPrefix + "/main.php";
				String cookie = WebCamUtils.getCookieManual(strUrl, null, null, null);
				if (cookie == null) {
					return false;
				}
				ArrayList<Header> headers = new ArrayList<Header>();
				headers.add(new Header("Cookie", cookie));
				strUrl = m_strUrlRoot + _strPathPrefix + "/login.php";
				String post = String.format(
						"saction=login&loginname=%1$s&password=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
				String html = WebCamUtils.postWebCamTextManual(strUrl, null, null, headers, 15000, post, null);
				// Success is recognised by the "top.location=" redirect script in the response.
				if (!StringUtils.contains(html, "top.location=")) {
					// login page returned again means bad credentials
					if (StringUtils.contains(html, "login")) {
						// Records a 401 as the last URL response so callers can report an
						// authentication failure.
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
					return false;
				}
				// Headers are stored before the port is parsed, so they stay set even when the
				// port lookup below returns false.
				hostInfo._headers = headers;
				
				strUrl = m_strUrlRoot + _strPathPrefix + "/cctv/live.php";
				html = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000, null);
				// For text such as "rtsp-http-port", 8080) this yields "8080"; toint returns -1
				// for a missing or non-numeric value, which fails the login.
				String str = StringUtils.getValueBetween(html, "\"rtsp-http-port\", ", ")");
				int nPort = StringUtils.toint(str, -1);
				if (nPort < 0) {
					return false;
				}
				hostInfo._iMediaPort = nPort;
			}
			finally {
				WebCamUtils.setAllowRedirect(true);
			}
		}
		
		return true;
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean checkPermission) {
		Bitmap b = null;
		
		if (doLogin()) {
			String strUrl = m_strUrlRoot + _strPathPrefix + String.format(URL_PATH_IMAGE, getCamInstance());
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			String html = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000, null);
			// For jsGetFile("/snap/1.jpg") this yields /snap/1.jpg, which is appended to the query
			// as is.
			String imgPath = StringUtils.getValueBetween(html, "jsGetFile(\"", "\"");
			if (imgPath != null) {
				int scaleDown = getScaleState().getScaleDown(checkPermission);
				strUrl = m_strUrlRoot + _strPathPrefix + "/cctv/replyimage.php?path=" + imgPath; 
				b = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, scaleDown, null, hostInfo._headers);
				// An interrupted thread is not treated as an expired session, so the login is
				// kept.
				if (b == null && !Thread.currentThread().isInterrupted()) {
					logout();
				}
			}
		}
		
		return b;
	}
	
	@Override
	public void logout() {
		// Drops the shared headers and port for this root before the base logout runs.
		HostInfo.clear(m_strUrlRoot);
		super.logout();
	}
	
    static final String URL_PATH_PAN_HOME = "/cctv/camcontrol.php?cmd=preset_home&cam_ip=%1$s";
	@Override
	public boolean gotoHomePosition() {
		boolean result = false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		// Uses whatever headers are stored for this host; no login is attempted here.
		String strUrl = m_strUrlRoot + _strPathPrefix + String.format(URL_PATH_PAN_HOME, getCamInstance());
		String txt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000);
		result = (txt != null);
		
		return result;
	}
	
    static final String URL_PATH_PAN_GOTO_PRESET = "/cctv/camcontrol.php?cmd=preset_go&preset_pos=%1$d&cam_ip=%2$s";
	@Override
	public boolean gotoPreset(int presetNum) {
		boolean result = false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		// presetNum fills preset_pos and the camera instance fills cam_ip.
		String strUrl = m_strUrlRoot + _strPathPrefix + String.format(URL_PATH_PAN_GOTO_PRESET, presetNum, getCamInstance());
		String txt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000);
		result = (txt != null);
		
		return result;
	}

    static final String URL_PATH_PAN_LEFT = "/cctv/camcontrol.php?cmd=left&cam_ip=%1$s"; 
    static final String URL_PATH_PAN_RIGHT = "/cctv/camcontrol.php?cmd=right&cam_ip=%1$s"; 
    static final String URL_PATH_PAN_UP = "/cctv/camcontrol.php?cmd=up&cam_ip=%1$s"; 
    static final String URL_PATH_PAN_DOWN = "/cctv/camcontrol.php?cmd=down&cam_ip=%1$s"; 

	@Override
	public boolean panKeyDown(PanDirection direction) {
		String strUrl = null;
		switch (direction) {
		case Left:
			strUrl = m_strUrlRoot + _strPathPrefix + URL_PATH_PAN_LEFT;
			break;
		case Right:
			strUrl = m_strUrlRoot + _strPathPrefix + URL_PATH_PAN_RIGHT;
			break;
		case Up:
			strUrl = m_strUrlRoot + _strPathPrefix + URL_PATH_PAN_UP;
			break;
		case Down:
			strUrl = m_strUrlRoot + _strPathPrefix + URL_PATH_PAN_DOWN;
			break;
		default:
			break;
		}
		
		boolean result = false;
		if (strUrl != null){
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// The camera instance becomes cam_ip.
			strUrl = String.format(strUrl, getCamInstance());
			String txt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000);
			result = (txt != null);
		}
		return result;
	}
	
    static final String URL_PATH_ZOOM_IN = "/cctv/camcontrol.php?cmd=zoom_t&cam_ip=%1$s";
    static final String URL_PATH_ZOOM_OUT = "/cctv/camcontrol.php?cmd=zoom_w&cam_ip=%1$s";

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction) {
		String strUrl = null;
		// Only IN and OUT build a URL; any other value leaves strUrl null and returns false.
		switch(direction){
		case IN:
			strUrl = m_strUrlRoot + _strPathPrefix + URL_PATH_ZOOM_IN;
			break;
		case OUT:
			strUrl = m_strUrlRoot + _strPathPrefix + URL_PATH_ZOOM_OUT;
			break;
		}
		boolean result = false;
		if(strUrl != null){
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			strUrl = String.format(strUrl, getCamInstance());
			String txt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000);
			result = (txt != null);
		}
		return result;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String category, String model) {
			super(category, model, CAPABILITIES);
		}
	}


}
