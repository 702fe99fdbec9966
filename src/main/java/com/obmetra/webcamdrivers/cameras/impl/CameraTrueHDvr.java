package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraTrueHDvr extends CameraInterface.Stub {
	
	public static final String CAMERA_MAKE_MODEL = "True-H DVR";
	public static final String CAMERA_DIGIMERGE_DH200_2 = "Digimerge DH200 (2)";
	public static final String CAMERA_NUVICO_EVL400N_2 = "Nuvico EVL-400N (2)";
	public static final String CAMERA_TELVIEW_SWB1612_2 = "TelView SWB1612 (2)";
	public static final String CAMERA_PINETRON_PDR_S2000 = "Pinetron PDR-S2000";

	static final int CAPABILITIES = 17;
    public static class CameraProvider extends CameraProviderInterface.ClassStub  {
    	int _iDefaultPort;
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
			// Only the Pinetron model defaults to HTTP port 80. All others use data port 7000, and
			// this choice also sets the port label.
			_iDefaultPort = CAMERA_PINETRON_PDR_S2000.equals(strModel) ? 80 : 7000;
		}
		@Override
		public String getComment() {
			return "The default " + getPortLabel() + " is " + _iDefaultPort;
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override
	    public String getPortLabel() {
			return _iDefaultPort==80 ? "HTTP Port" : "Data Port";
	    }
		@Override
		public int getDefaultPort() {
			return _iDefaultPort;
		}
    }

	/**
	 * Login state is shared by every instance with the same URL root, so channels of one DVR reuse
	 * a single session. All map reads and writes in getBitmap lock on the class.
	 */
	static HashMap<String, State> m_mapDvrState;
	class State {
		String _strLastCamInstance;
		boolean _bLoggedIn;
		List<Header> _headers;
	}

	public CameraTrueHDvr(CameraProviderInterface providerInterface, 
			String strUrlRoot, String strUsername, String strPassword) {
		super(providerInterface, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
		if (m_mapDvrState==null)
			m_mapDvrState = new HashMap<String, State>();
	}

	/**
	 * Reports the camera as reachable whatever the probe result.
	 */
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return true;
	}

	static final String URL_PATH_IMAGE = "http://mobile.dvrhost.com/images/capture.php?";
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		String strUrl;

		State state;
		synchronized (CameraTrueHDvr.class) {
			state = m_mapDvrState.get(m_strUrlRoot);
			if (state==null) {
				state = new State();
				m_mapDvrState.put(m_strUrlRoot, state);
			}
		}

		// The per-DVR lock keeps instances that share a session from interleaving cookie fetch,
		// login and channel selection.
		synchronized (state) {
			String strUrlLogin = "http://mobile.dvrhost.com/xhtml/dvr.php";
			String strUrlGuest = "http://mobile.dvrhost.com/xhtml/guest.php";

			if (!state._bLoggedIn) {
				// A null header list means there is no session cookie yet. If the guest page
				// yields none, login is skipped and the state is dropped at the end.
				if (state._headers == null)
				{
					// we are not logged in, so we need cookies to be saved. need to load guest
					// page and extract the cookie. just do read, not login/post.
					String strCookie = WebCamUtils.getCookieManual(strUrlGuest, null, null, null);
					if (strCookie!=null) {
						state._headers = new ArrayList<Header>();
						state._headers.add(new Header("Cookie", strCookie));
					}
				}
				// load the login page
				if (!state._bLoggedIn && state._headers!=null) {
					try {
						URL url = new URL(m_strUrlRoot);
						String strIp = url.getHost();
						int iPort = url.getPort();
						// A URL without an explicit port gives -1, so the provider default (80 or
						// 7000) is posted instead.
						if (iPort<0)
							iPort = getProvider().getDefaultPort();

						strIp = NetworkUtils.resolveIpAddressIfNeeded(strIp);

						// verify user login information
						String strPostContent = "ip=" + strIp + 
								"&port="  + iPort + 
								"&username=" + getUsernameUrlEncoded() + "&pass=" + getPasswordUrlEncoded();

						String str = WebCamUtils.postWebCamTextManual(strUrlLogin, null, null, state._headers, 15000, strPostContent);

						// The reply counts as a successful login only if it links to a channel
						// page.
						if (str.contains("cam.php?channel="))
							state._bLoggedIn = true;
					}
					catch (Exception e) {
						Log.e(TAG, "failed to parse/login to true-h dvr: " + m_strUrlRoot, e);
					}
				}
			}

			if (state._bLoggedIn)
			{
				boolean bIsChannelSelected = false;

				// The capture URL carries no channel, so the image comes from whichever channel
				// the session last selected. A different cam instance must therefore be selected
				// first.
				strUrl = URL_PATH_IMAGE;

				if (state._strLastCamInstance!=null && state._strLastCamInstance.equals(getCamInstance())) {
					bIsChannelSelected = true;
				}
				else {
					// select the channel; a successful load also confirms we are authenticated.
					String strCamPage = String.format("http://mobile.dvrhost.com/xhtml/cam.php?channel=%1$s", getCamInstance());
					String str = WebCamUtils.loadWebCamTextManual(strCamPage, null, null, state._headers, 15000);
					if (str!=null) {
						state._strLastCamInstance = getCamInstance();
						bIsChannelSelected = true;
					}
				}

				if (bIsChannelSelected) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					bm = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, state._headers);
					if (bm!=null) {
						// sometimes we get a blank image when we are not logged in, and some in out of
						// order steps. so let's sniff this bitmap for a few pixels, and if they are all
						// black, then we will assume we got a blank image, which means it needs to be thrown out.
						int iPixel = bm.getPixel(50, 50);
						int iScan = (iPixel&0xffffff);
						if (iScan==0) {
							bm = null;
						}
					}
				}
			}
		}
		// normally, we could clear always. but optimize and just clear when we need to relogin
		if (bm==null) {
			synchronized (CameraTrueHDvr.class) {
				m_mapDvrState.remove(m_strUrlRoot);
			}
		}
		return bm;
	}
	
	
	@Override
	public String getUrlWebAdmin() {
		return m_strUrlRoot + "/reports/";
	}
}
