/*
 * Fetches still JPEG frames from a camcorder over HTTP inside a cookie-based session that is
 * stored per host in HostInfo._headers. When no headers are stored yet, getBitmap logs in, keeps
 * the session cookie and sends a MonitorStart command. Later calls pull get_jpg.cgi frames over a
 * kept-alive connection held in _sr. That connection is reopened every third frame, and
 * session_continue.php is pinged at most once every 3 s. Any failure calls logout, which drops the
 * connection, sends MonitorStop with the stored cookie and closes the HostInfo. zoomKeyDown reuses
 * the same cookie on a separate short-lived connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraJvcEverio extends CameraInterface.Stub
{
	public CameraJvcEverio(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public android.graphics.Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;
		try {
			// Sets HTTP/1.1 for this thread so the keep-alive requests below go out as 1.1; the
			// finally block clears it again so the setting does not outlive this call.
			WebCamUtils.setThreadLocalHttpVersion("1.1");
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

			if (hostInfo._headers == null){
			}
			
			// No stored headers means no session yet. The list is put into hostInfo before login
			// so the cookie can be appended to it, and every failure branch below calls logout and
			// returns null.
			if (hostInfo._headers == null)
			{
				ArrayList<Header> headersNew = new ArrayList<Header>();
				headersNew.add(new Header("Connection", "keep-alive"));
				headersNew.add(new Header("Content-type", "application/json; charset=UTF-8"));
				hostInfo._headers = headersNew;
				
				_iLastPlace = 1;
				String strUrl =  m_strUrlRoot + "/php/session_auth.php";
				
				// Logs in with the credentials, reading the body from the thread's last URL
				// response; both a 200 status and a non-null body are required to go on.
				_sr = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null, true);

				String strHtml = WebCamUtils.readResponseString(WebCamUtils.getLastUrlResponse());

				if (_sr != null &&_sr.getStatusCode() == 200 && strHtml != null){
					List<Header> headers = WebCamUtils.getHeaders(_sr.getResponseHeadersString());
					String strCookie = WebCamUtils.getHeaderValue(headers, "Set-Cookie");
					if (strCookie != null){
						// Keeps only the name=value part of the cookie, e.g. "id=ab12; path=/"
						// becomes "id=ab12"; with no ';' or a ';' at index 0 the value stays
						// whole.
						int iPos = strCookie.indexOf(';');
						if (iPos >  0)
							strCookie = strCookie.substring(0, iPos);
						
						hostInfo._headers.add(new Header("Cookie", strCookie));
						
						strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
						// Starts the camera's monitor stream (JPEG video at 640x360 and 15 fps,
						// plus audio) over the same connection used for login.
						String strData = "{\"Command\":\"MonitorStart\",\"Params\":{\"Video\":{\"RequestType\":\"image\\/jpeg\",\"FrameRate\":15,\"Width\":640,\"Height\":360,\"AspectRatio\":\"16:9\"},\"Audio\":{\"RequestType\":\"audio\\/L16\"}}}";

						WebCamUtils.createSocketResponse(_sr, strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, strData, true);
						strHtml = WebCamUtils.readResponseString(WebCamUtils.getLastUrlResponse());
						
						if (_sr == null || _sr.getStatusCode() != 200 || strHtml == null){
							logout();
							return null;
						}
						// The counter restarts at 0, so frames 1 and 2 reuse this connection and
						// frame 3 reopens it; the keep-alive timer starts now.
						_iFrameCount = 0;
						_lLastSessionContinue = System.currentTimeMillis();
					}
					else{
						logout();
						return null;
					}
				}
				else{
					logout();
					return null;
				}
			}
			
			if (hostInfo._headers != null)
			{
				// The scale-down factor depends on visibility; the millisecond timestamp makes
				// each frame URL distinct.
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				String strUrl = m_strUrlRoot + "/cgi-bin/get_jpg.cgi?" + System.currentTimeMillis();
				++_iFrameCount;
				// open a fresh connection every third frame
				if (_sr == null || _iFrameCount % 3 == 0){
					// _iLastPlace records which request step ran last: 1 for login, 8 here, 9 for
					// the keep-alive ping and 7 for the reused-connection path.
					_iLastPlace = 8;
					if (_sr != null)
						_sr.close();
					
					_sr = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null, true);
					bitmap = WebCamUtils.readResponseBitmap(WebCamUtils.getLastUrlResponse(), iScaleDown, END_MARKER_NONE);
					// A null bitmap caused by thread cancellation does not end the session: logout
					// is skipped, and the finally block only drops the connection.
					if (bitmap == null && !WebCamUtils.isThreadCancelled()){
						logout();
						return null;
					}
					
					// The keep-alive ping is sent only on reconnect frames and only once more than
					// 3000 ms have passed since the last one, so some reconnects skip it.
					if (System.currentTimeMillis() - _lLastSessionContinue > 3000){
						_iLastPlace = 9;
						strUrl = m_strUrlRoot + "/php/session_continue.php";
						WebCamUtils.createSocketResponse(_sr, strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, (String) null, true);
						WebCamUtils.readResponseString(WebCamUtils.getLastUrlResponse());
						_lLastSessionContinue = System.currentTimeMillis();
					}
				}
				else{
					_iLastPlace = 7;
					// Reuses the open connection for this frame's request.
					WebCamUtils.createSocketResponse(_sr, strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, (String) null, true);
					bitmap = WebCamUtils.readResponseBitmap(WebCamUtils.getLastUrlResponse(), iScaleDown, END_MARKER_NONE);
					if (bitmap == null){
						if (!WebCamUtils.isThreadCancelled())
							logout();
						return null;
					}
				}
			}
		}
		catch (OutOfMemoryError e) {
			// On memory exhaustion, the bitmap cache is emptied and a collection is requested; the
			// null result then makes finally drop the connection.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally{
			// Runs on every exit path, including the early returns. A null result always closes
			// _sr, so the next call opens a fresh connection.
			WebCamUtils.setThreadLocalHttpVersion(null);
			if (bitmap == null)
				disconnect();
		}
		
		return bitmap;
	}
	
	/**
	 * Closes and forgets the frame connection; once _sr is null, further calls do nothing.
	 */
	void disconnect(){
		if (_sr != null){
			_sr.close();
			_sr = null;
		}
	}
	
	@Override
	public void lostFocus(){
		disconnect();
		super.lostFocus();
	}
	
	@Override
	public void logout(){
		// lostFocus runs first, so the frame connection is closed before MonitorStop goes out on
		// its own connection with Connection: close.
		lostFocus();
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if (hostInfo._headers != null)
		{
			String strCookie = WebCamUtils.getHeaderValue(hostInfo._headers, "Cookie");
			if (strCookie != null){
				try {
					// Cancellation checks are suspended so MonitorStop is still sent from a
					// cancelled thread; the finally block restores them even if posting throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					
					ArrayList<Header> headers = new ArrayList<Header>();
					headers.add(new Header("Connection", "close"));
					headers.add(new Header("Content-type", "application/json; charset=UTF-8"));
					headers.add(new Header("Cookie", strCookie));
								
					String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
					String strData = "{\"Command\":\"MonitorStop\"}";
					WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000, strData);
				} 
				catch (Exception e){
					Log.e(TAG, "logout exception", e);
				}
				finally{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}				
			}
		}
		
		// hostInfo is looked up per URL root and class, so it is closed while holding its monitor.
		synchronized(hostInfo){
			hostInfo.close();
		}
		super.logout();
	}		
	
	
	/**
	 * Returns false when no session cookie is stored yet or the direction has no command.
	 * Otherwise it posts Tele or Wide on a short-lived connection and returns true if any response
	 * text came back.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction) {
		boolean ret = false;
		String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";

		String strData = null;
		switch (direction)
		{
			case IN:
			{
				strData = "{\"Command\":\"SetCamCtrl\",\"Params\":{\"Ctrl\":\"Tele\"}}";
				break;
			}
			case OUT:
			{
				strData = "{\"Command\":\"SetCamCtrl\",\"Params\":{\"Ctrl\":\"Wide\"}}";
				break;
			}
		}

		if (strData != null) {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			if (hostInfo._headers != null)
			{
				String strCookie = WebCamUtils.getHeaderValue(hostInfo._headers, "Cookie");
				if (strCookie != null){
					ArrayList<Header> headers = new ArrayList<Header>();
					headers.add(new Header("Connection", "close"));
					headers.add(new Header("Content-type", "application/json; charset=UTF-8"));
					headers.add(new Header("Cookie", strCookie));
					String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000, strData);
					ret = (strHtml != null);
				}
			}
		}

		return ret;
	}

	/**
	 * Registers this driver with CAPABILITIES; getComment returns a fixed hint string.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strManufacturer, String strMake)
		{
			super(strManufacturer, strMake, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Camera may timeout on re-connect. App will retry.";
		}
	}
	
	public static final String CAMERA_JVC_EVERIO = "JVC Everio";
	static final int CAPABILITIES = 257;
	
	/**
	 * Current frame connection, null while disconnected.
	 */
	WebCamUtils.CreateSocketResponse _sr;
	/**
	 * Time in ms of session start or of the last session_continue ping.
	 */
	long _lLastSessionContinue;
	/**
	 * Frames requested since session start; only its value mod 3 is used.
	 */
	int _iFrameCount;
	int _iLastPlace;

	static final String URL_PATH_IMAGE = "/cgi-bin/get_jpg.cgi";
}
