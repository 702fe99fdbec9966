/*
 * Blue Iris v3 driver: it logs in once per host, keeping the session key and cookie headers in the
 * shared HostInfo, then serves JPEG snapshots or MJPEG frames, PTZ and preset commands, and a WAV
 * audio stream. getBitmap is the only method that calls getSessionId, so the other requests reuse
 * whatever cookie headers HostInfo already holds. A camera number is turned into a name by
 * scanning jpegpull.htm, and that name is cached. A failed session, name lookup or frame leads to
 * logout, which clears the host state so the next getBitmap logs in again, while lostFocus only
 * closes the MJPEG connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Driver for Blue Iris V3
 * 
 */
public class CameraBlueIris3 extends CameraInterface.Stub{
	public final static String CAMERA_BLUEIRIS_3 = "Blue Iris v3";
	/**
	 * Capability flags handed to every CameraProvider through its base constructor.
	 */
	final static int CAPABILITIES = 4381;

	public static class CameraProvider extends CameraProviderInterface.ClassStub{
		public CameraProvider(String strCategory, String strModel){
			 super(strCategory, strModel, CAPABILITIES);
		}
		@Override public String getComment(){
			return "Enter camera index or camera name into Ch.# field.";
		}

	}

	/**
	 * Resolved camera name, cached by getCamName once found; while it is null, each call tries
	 * again.
	 */
	String m_strCamName;

	public CameraBlueIris3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	/**
	 * Locks the per-host HostInfo, so drivers sharing a host log in only once and then reuse its
	 * cached session key; returns null when login fails.
	 */
	String getSessionId(){
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo){
			try{
				// Turn off allow redirect
				WebCamUtils.setAllowRedirect(false);
				if(hostInfo._strSessionKey == null){
					String strUrl = m_strUrlRoot + "/";
					String session = null;
					// Request the root URL with credentials to obtain a session cookie
					ArrayList<Header> headers = null;
					// The first request sends the user credentials; its cookie gives the candidate
					// session and becomes the Cookie header for the later steps.
					List<Header> respHeaders = WebCamUtils.getHeaders(strUrl, getUsername(), getPassword(), null, null);
					if(respHeaders != null){
						String cookie = WebCamUtils.getCookie(respHeaders);
						// The session is the cookie text from "session=" to the end, because no
						// end delimiter is given.
						session = StringUtils.getValueBetween(cookie, "session=", null);
						headers = new ArrayList<Header>();
						headers.add(new Header("Cookie", cookie));
					}
					// Without a session cookie no login is tried and null is returned.
					if(session != null){
						//
						// A 302 redirect to jpegpull.htm or mobile.htm means the session is already usable.
						//
						if(WebCamUtils.getLastUrlResponse().getStatusCode() == 302
							&& (StringUtils.contains(WebCamUtils.getHeaderValue(respHeaders, "Location"), "jpegpull.htm")
							 || StringUtils.contains(WebCamUtils.getHeaderValue(respHeaders, "Location"), "mobile.htm"))){
							hostInfo._strSessionKey =  session;
						}else{
							// Fetch the login page to get the session cookie used in the login hash
							String cookie = null;
							// The cookie from login.htm replaces the first one, and the login hash
							// is built from this new session.
							respHeaders = WebCamUtils.getHeaders(m_strUrlRoot + "/login.htm", null, null, headers, null);
							if(respHeaders != null){
								cookie = WebCamUtils.getCookie(respHeaders);
								session = StringUtils.getValueBetween(cookie, "session=", null);
								headers = new ArrayList<Header>();
								headers.add(new Header("Cookie", cookie));
							}
							// Login token is the lowercase hex MD5 of "user:session:password",
							// e.g. user "admin", session "abc", password "pw" hashes
							// "admin:abc:pw".
							String pass = getUsername()+":"+session+":"+getPassword();
							pass = EncodingUtils.md5EncodeHex(pass).toLowerCase();
							// A 302 redirect that does not point back to login.htm means the login succeeded
							WebCamUtils.CreateSocketResponse resp = WebCamUtils.getClosedSocketResponse(m_strUrlRoot+"/?page=undefined&login="+pass, null, null, headers, null);
							// Redirects are off at this point, so the 302 and its Location header
							// can be read directly.
							if(resp != null && resp.getStatusCode() == 302){
								String strLoc = WebCamUtils.getHeaderValue(resp.getResponseHeadersMap(), "Location");
								if(strLoc != null && !strLoc.contains("login.htm")){
									hostInfo._strSessionKey = session;
								}
							}
						}
					}
					// Only keep the request headers once a session has been established.
					if(hostInfo._strSessionKey != null){
						hostInfo._headers = headers;
					}
				}
			}finally{
				// Done in finally so redirects are switched back on even if a request throws.
				WebCamUtils.setAllowRedirect(true);
			}
			return hostInfo._strSessionKey;
		}
	}

	/**
	 * Returns the cached name, the Ch.# text itself when it isn't a number, or the matching name
	 * scraped from jpegpull.htm, which needs the session headers.
	 */
	String getCamName(){
		if(m_strCamName == null){
			// Allow user to enter camera name instead of number
			int camNum = StringUtils.toint(getCamInstance(), -1);
			// Text that doesn't parse gives -1 and is used as the name unchanged.
			if(camNum < 0){
				m_strCamName = getCamInstance(); // Use cam name instead of number
			}else{
				// Ch.# is 1-based: entering "2" selects the second listed camera. Entering "0"
				// becomes -1, matches no entry and leaves the name null.
				camNum--; // Force 0 based
				String strUrl = m_strUrlRoot + "/jpegpull.htm";
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				String strPage = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
				if(strPage != null){
					// We are going to scan the HTML for
					// <a href="index">
					// <a href="1">
					// ;no;. We can search for ;no; and then take the index positions forward and backwards for the HTML Anchor character positions
					int cam = 0;
					int off = 0;
					// The loop stops once no ";no;" marker remains, and also when a marker is at
					// position 0.
					while((off = strPage.indexOf(";no;", off)) > 0){
						// Markers with '+' seven characters past their start are skipped without
						// counting as a camera.
						if(strPage.charAt(off+7) == '+'){
							off++; // Skip +no;
						}else{
							// The name is the text between the last '/' before the marker and the
							// marker, e.g. ".../garage;no;" gives "garage".
							int off2 = strPage.lastIndexOf('/', off);
							String tmp = strPage.substring(off2+1, off);
							// The "index" entry is not a camera, so it is not counted.
							if("index".equals(tmp)){
								off++;
								continue;
							}else{
								if(camNum == cam){
									m_strCamName = tmp;
									break;
								}
								cam++;
								off++;
							}
						}
					}
				}
			}
		}
		return m_strCamName;
	}
	/**
	 * Hidden views get one snapshot each call; visible views read frames from a persistent MJPEG
	 * connection.
	 */
	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		String sid = getSessionId();
		if(sid == null){
			// No session, nothing to return
		}else{
			String cam_name = getCamName();
			if(cam_name == null){
				// The camera name could not be found, so drop the session.
				logout();
			}else{
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				if(bIsVisible == false){
					//
					// Background snapshot
					//
					lostFocus();
					// E.g. camera "garage" gives root + "/image/garage".
					String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, cam_name);
					int scaleDown = getScaleState().getScaleDown(bIsVisible);
					bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, scaleDown, null, hostInfo._headers, null);
					if(bitmap == null){
						logout();
					}
				}else{
					//
					// MJPEG
					//
					if(_s == null){
						// Setup MJPEG stream
						String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, cam_name);
						try{
							// The stream is opened once and kept in _s/_is; later visible calls
							// just read the next frame from it.
							_s = WebCamUtils.createSocketResponse(strUrl, null, null, hostInfo._headers, WebCamUtils.READ_TIMEOUT, null, true);
							_is = _s.getInputStream();
							List<Header> headers = _s.getResponseHeadersMap();
							// The frame end marker comes from the response headers, with
							// END_MARKER_BINARY as fallback.
							endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
						}catch(Exception e){
							Log.d(TAG, "create mjpeg connection failed", e);
						}
					}
					if(_s != null){
						// Get next chunk
						int scaleDown = getScaleState().getScaleDown(bIsVisible);
						try{
							bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
						}catch (Exception e) { }
						// Closing the stream makes the next visible call open a new connection.
						if(bitmap == null || Thread.currentThread().isInterrupted()){
							lostFocus();
						}
					}
					// Any missing frame also ends the session, so the next call logs in again.
					if(bitmap == null){
						logout();
					}
				}
			}
		}
		return bitmap;
	}		
	/**
	 * MJPEG connection state belongs to this instance, not to the shared HostInfo; lostFocus
	 * resets it.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte endMarker[];
	@Override public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override public void logout(){
		// Logout.htm is requested only when both a session and cookie headers exist;
		// hostInfo.close runs either way.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());;
		synchronized(hostInfo){
			if(hostInfo._strSessionKey != null && hostInfo._headers != null){
				// Sample logout request
				String strUrl = m_strUrlRoot + "/logout.htm";
				try{
					// The flag is cleared in finally so it applies only to this logout request.
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
				}finally{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
			hostInfo.close();
		}
		super.logout();		
	}
	/**
	 * Preset n maps to pos=n+7, e.g. preset 0 gives pos=7 and preset 3 gives pos=10; any non-null
	 * response counts as success.
	 */
	@Override public boolean gotoPreset(int preset) {
		boolean ok = false;
		String cam_name = getCamName();
		if(cam_name != null){
			// http://192.168.0.107:81/cam/test/pos=7		RETURN (HTTP 200)		preset 0
			String strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos="+String.valueOf(preset+7), cam_name);
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
			if(strText != null){
				ok = true;
			}
		}
		return ok;
	}

	static final String URL_PATH_IMAGE = "/image/%1$s";
	static final String URL_PATH_MJPEG = "/mjpg/%1$s";

	/**
	 * Start of movement: pos 0–3 stand for left, right, up and down, with updown=1. Other
	 * directions leave the URL null and return false.
	 */
	@Override public boolean panKeyDown(PanDirection pan){
		boolean ok = false;
		String cam_name = getCamName();
		if(cam_name != null){
			String strUrl = null;
			switch(pan){
			case Left:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=0&updown=1", cam_name);
				break;
			case Right:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=1&updown=1", cam_name);
				break;
			case Up:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=2&updown=1", cam_name);
				break;
			case Down:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=3&updown=1", cam_name);
				break;
			}
			if(strUrl != null){
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
				if(strText != null){
					ok = true;
				}
			}
		}
		return ok;
	}
	/**
	 * Stop of movement: the same pos codes, with updown=2.
	 */
	@Override public boolean panKeyUp(PanDirection pan){
		boolean ok = false;
		String cam_name = getCamName();
		if(cam_name != null){
			String strUrl = null;
			switch(pan){
			case Left:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=0?updown=2", cam_name);
				break;
			case Right:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=1?updown=2", cam_name);
				break;
			case Up:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=2?updown=2", cam_name);
				break;
			case Down:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=3?updown=2", cam_name);
				break;
			}
			if(strUrl != null){
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
				if(strText != null){
					ok = true;
				}
			}
		}
		return ok;
	}
	/**
	 * Zoom uses pos=5 for in and pos=6 for out; updown=1 starts the action, and zoomKeyUp sends
	 * updown=2.
	 */
	@Override public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean ok = false;
		String cam_name = getCamName();
		if(cam_name != null){
			String strUrl = null;
			switch(dir){
			case IN:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=5?updown=1", cam_name);
				break;
			case OUT:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=6?updown=1", cam_name);
				break;
			}
			if(strUrl != null){
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
				if(strText != null){
					ok = true;
				}
			}
		}
		return ok;
	}
	@Override public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean ok = false;
		String cam_name = getCamName();
		if(cam_name != null){
			String strUrl = null;
			switch(dir){
			case IN:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=5?updown=2", cam_name);
				break;
			case OUT:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=6?updown=2", cam_name);
				break;
			}
			if(strUrl != null){
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
				if(strText != null){
					ok = true;
				}
			}
		}
		return ok;
	}
	/**
	 * Returns null when no camera name can be resolved.
	 */
	@Override public AudioStub createAudio() {
		// http://192.168.0.107:81/audio/test/temp.wav		RETURN (HTTP 200)		A WAV file
		AudioStub audioStub = null;
		String strCamName = getCamName();
		if(strCamName != null){
			String strUrl = m_strUrlRoot + String.format("/audio/%1$s/temp.wav", strCamName);
			// The WAV reader gets the user credentials and also the session cookie headers set on
			// the next lines.
			AudioWavePcm hack = new AudioWavePcm(strUrl, getUsername(), getPassword());
			audioStub = hack;
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			hack.setExtraRequestHeaders(hostInfo._headers);			
		}
		return audioStub;
	}
	/**
	 * True because background calls fetch single snapshots while visible calls read the MJPEG
	 * stream.
	 */
	@Override public boolean isBackgroundForegroundBitmapMethodsDifferent(){
		return true;
	}

}
