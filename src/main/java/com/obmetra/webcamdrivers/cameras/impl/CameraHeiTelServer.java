/*
 * Logs into a HeiTel server by posting the credentials to /dologin and keeps the session cookie
 * from the first Set-Cookie response header. The cookie lives in a class-wide map keyed by URL
 * root and is sent as a Cookie header on image, preset and pan requests. getHeaders builds the
 * per-instance header list lazily under the class lock. After a failed, uncancelled image load,
 * getBitmap clears both the shared cookie and the instance list, so the next request logs in
 * again. Pan commands send the same function with state=on on key down and state=off on key up.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraHeiTelServer extends CameraInterface.Stub {
	public final static String CAMERA_MAKE_MODEL = "HeiTel Server";
	
    /**
     * The camera instance is substituted for %1$s.
     */
    static final String URL_PATH_IMAGE = "/webclisession/image_req0?camera=%1$s";
    
	static final int CAPABILITIES = 29;

	/**
	 * Shared by every instance and keyed by URL root, so cameras behind one server reuse a single
	 * login; it is read and written only while holding the CameraHeiTelServer.class lock.
	 */
	static HashMap<String,String> g_hostToCookie = new HashMap<String, String>();
	/**
	 * Cached header list for this instance; null means the next getHeaders call rebuilds it from
	 * the map or from a fresh login.
	 */
	List<Header> m_headers;
	
	public CameraHeiTelServer(CameraProviderInterface parent, String urlRoot, String username,
			String password) {
		super(parent, urlRoot, username, password);
	}

	List<Header> getHeaders() {
		synchronized(CameraHeiTelServer.class){
			if (m_headers == null) {
				String cookie = g_hostToCookie.get(m_strUrlRoot);
				if (cookie == null) {
					// Receives the response headers of the login post; only the Set-Cookie entry
					// is read from it.
					List<Header> dummy = new ArrayList<Header>();
					String post = "username=" + getUsernameUrlEncoded() + "&password=" + getPasswordUrlEncoded() + "&submit=Login";
					
					WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/dologin", null, null, null, 15000, post, dummy);
					for ( Header header : dummy ) {
						String name = header.getName();
						if ( "Set-Cookie".equals(name) ) {
							String value = header.getValue();
							// Keeps only the name=value part before the first ';', e.g. "SID=abc;
							// path=/" yields "SID=abc"; with no ';', or one at index 0, cookie
							// stays null.
							int i = value.indexOf(';');
							if (i > 0){
								cookie = value.substring(0,i);
							}
							// Stops at the first Set-Cookie header, whether or not it could be
							// parsed.
							break;
						}
					}
					
					// Only a parsed cookie is cached, so a login that yields none is attempted
					// again on the next cache miss.
					if (cookie != null)
						g_hostToCookie.put(m_strUrlRoot, cookie);
				}
				// Once set, m_headers is reused without consulting the map until getBitmap resets
				// it to null.
				m_headers = new ArrayList<Header>();
				m_headers.add(new Header("Cookie", cookie));
			}
		}
		
		return m_headers;
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean checkPermission) {
		Bitmap bitmap = null;
		if (getHeaders() != null) {
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
			int scaleDown = getScaleState().getScaleDown(checkPermission);
			
			String password = getPassword();
			
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), password, scaleDown, null, getHeaders(), null);
			if (bitmap == null && !WebCamUtils.isThreadCancelled()){
				// Takes the same lock as getHeaders, so the cookie and the header list are cleared
				// together and never while another thread is rebuilding them.
				synchronized (CameraHeiTelServer.class){
					g_hostToCookie.remove(m_strUrlRoot); //login expired probably so get rid of cookie, relogin next time
					m_headers = null;
				}
			}
		}
		return bitmap;
	}

	@Override
	public boolean gotoPreset(int presetNum) {
		boolean result = false;
		if (getHeaders() != null){
			// The preset number goes into presetno; any non-null text response counts as success.
			String strUrl = m_strUrlRoot + "/webclisession/ptz_req0?camera=" + getCamInstance() + "&function=gotopresetno&state=&presetno=" + presetNum;
			String txt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), getHeaders(), 15000);
			result = (txt != null);
		}
		return result;
	}
	
    static final String URL_PATH_PAN_LEFT_DOWN = "/webclisession/ptz_req0?camera=%1$s&function=left&state=on&presetno=-1"; 
    static final String URL_PATH_PAN_RIGHT_DOWN = "/webclisession/ptz_req0?camera=%1$s&function=right&state=on&presetno=-1"; 
    static final String URL_PATH_PAN_UP_DOWN = "/webclisession/ptz_req0?camera=%1$s&function=up&state=on&presetno=-1"; 
    static final String URL_PATH_PAN_DOWN_DOWN = "/webclisession/ptz_req0?camera=%1$s&function=down&state=on&presetno=-1"; 
    
	@Override
	public boolean panKeyDown(PanDirection direction) {
		String strUrl = null;
		switch (direction) {
		case Left:
			strUrl = m_strUrlRoot + URL_PATH_PAN_LEFT_DOWN ;
			break;
		case Right:
			strUrl = m_strUrlRoot + URL_PATH_PAN_RIGHT_DOWN;
			break;
		case Up:
			strUrl = m_strUrlRoot + URL_PATH_PAN_UP_DOWN;
			break;
		case Down:
			strUrl = m_strUrlRoot + URL_PATH_PAN_DOWN_DOWN;
			break;
		default:
			break;
		}
		
		boolean result = false;
		if (strUrl != null){
			// downCmdStart and downCmdEnd bracket the request, and downCmdEnd receives the
			// request's result.
			downCmdStart();
			// The instance is filled in only after the root has been prefixed.
			strUrl = String.format(strUrl, getCamInstance());
			String txt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), getHeaders(), 15000);
			result = (txt != null);
			downCmdEnd(result);
		}
		return result;
	}
	
    static final String URL_PATH_PAN_LEFT_UP = "/webclisession/ptz_req0?camera=%1$s&function=left&state=off&presetno=-1"; 
    static final String URL_PATH_PAN_RIGHT_UP = "/webclisession/ptz_req0?camera=%1$s&function=right&state=off&presetno=-1"; 
    static final String URL_PATH_PAN_UP_UP = "/webclisession/ptz_req0?camera=%1$s&function=up&state=off&presetno=-1"; 
    static final String URL_PATH_PAN_DOWN_UP = "/webclisession/ptz_req0?camera=%1$s&function=down&state=off&presetno=-1"; 

	@Override
	public boolean panKeyUp(PanDirection direction) {
		String strUrl = null;
		switch (direction) {
		case Left:
			strUrl = m_strUrlRoot + URL_PATH_PAN_LEFT_UP;
			break;
		case Right:
			strUrl = m_strUrlRoot + URL_PATH_PAN_RIGHT_UP;
			break;
		case Up:
			strUrl = m_strUrlRoot + URL_PATH_PAN_UP_UP;
			break;
		case Down:
			strUrl = m_strUrlRoot + URL_PATH_PAN_DOWN_UP;
			break;
		default:
			break;
		}
		
		boolean result = false;
		if (strUrl != null){
			upCmdStart(200);
			strUrl = String.format(strUrl, getCamInstance());
			String txt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), getHeaders(), 15000);
			result = (txt != null);
		}
		return result;
	}

	/**
	 * Registers this driver's model and category with the CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String category, String model) {
			super(category, model, CAPABILITIES);
		}

	}

}
