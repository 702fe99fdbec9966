/*
 * Drives a networked camera that serves MJPEG video and PCM audio from a stream host and port
 * learned when the session starts. The static getToken posts the credentials to login.fcgi, keeps
 * the returned token and session cookie, and reads the stream address from netconf_get.fcgi. It
 * caches these in a HostInfo shared per URL root and class. If the login page returns 404, the
 * host is instead marked tokenless and streams from the URL's own host and port. The stream URLs,
 * the LED and motion buttons, and logout all read that shared cache.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraTpLinkNc200 extends CameraStubMjpeg {
	public static final String CAMERA_TPLINK_NC200 = "TP-Link NC200";
	static final String TAG = CameraTpLinkNc200.class.getSimpleName();
	static final int CAPABILITIES = 4097;
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS };
	
	public CameraTpLinkNc200(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	void resetPaths(boolean bReset, boolean bResetMjpeg)
	{
		// Clears the host's cached HostInfo state and the ffmpeg audio paths before the base class
		// resets its own paths.
		HostInfo.clear(m_strUrlRoot);
		resetAudioPathsFfmpeg();
		super.resetPaths(bReset, bResetMjpeg);
	}
	
	void resetPathsIfNeeded()
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		synchronized(hi)
		{
			// Resets only when a token exists and was stored more than 5*60*1000 = 300000 ms ago.
			// A tokenless host never has a session key, so it is never reset here.
			if( hi._strSessionKey != null && System.currentTimeMillis()-hi._miscTime > 5*60*1000 )
				resetPaths(true, true);
		}
	}
	
	static final String URL_PATH_MJPEG = "/stream/getvideo";
	
	public static HostInfo getToken(String strUrlRoot, String strUsername, String strPassword, CameraInterface origCam)
	{
		HostInfo hi = HostInfo.getHostInfo(strUrlRoot, origCam.getClass());
		// Skips the lock once the host is marked "2" or already holds a token. Without the "2"
		// check, a tokenless host, whose key stays null, would repeat the login on every call.
		if( ! StringUtils.equals((String)hi._miscData, "2") && hi._strSessionKey == null )
		{
			synchronized(hi)
			{
				// Re-checks inside the lock so that only one thread logs in for a given host.
				if( hi._strSessionKey == null )
				{
					String strToken = null;
					String strIp = null;
					// This default of 8080 is overwritten by the URL's port on a 404, or by the
					// netconf value when a session is used.
					int iPort = 8080;
					ArrayList<Header> headers = null;

					String strUrl = strUrlRoot+"/login.fcgi";
					String strParms = String.format("Username=%1$s&Password=%2$s",EncodingUtils.urlEncode(strUsername), EncodingUtils.urlEncode(strPassword));
					ArrayList<Header> respHeaders = new ArrayList<Header>();
					// respHeaders collects the response headers so that the Set-Cookie session
					// cookie can be read below.
					String html = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15*1000, strParms, respHeaders);
					// Only a 404 counts as having no login page. Any other reply goes through the
					// token path and returns null when no token or cookie is found.
					if( html == null && WebCamUtils.getLastUrlResponse().getStatusCode() == 404 )
					{
						// no login page: stream directly from the url's host and port
						Ptr<String> strHost = new Ptr<String>();
						Ptr<Integer> port = new Ptr<Integer>();
						WebCamUtils.getHostAndPortFromUrl(strUrlRoot, -1, strHost, port, null);
						strIp = strHost.get();
						iPort = port.get();
						hi._miscData = "2";
					}
					else
					{
						strToken = StringUtils.getValueBetween(html, "\"token\":\"", "\"");
						if( StringUtils.isEmpty(strToken) )
							return null;
						String sessionCookie = WebCamUtils.getHeaderValue(respHeaders, "Set-Cookie");
						if( StringUtils.isEmpty(sessionCookie) )
							return null;
						// "1" marks a token session; getMjpegUrl and createAudio only need
						// _miscData to be non-null.
						hi._miscData = "1";

						headers = new ArrayList<Header>();
						headers.add(new Header("Cookie", sessionCookie));
						final String URL_NETCONF_GET = "/netconf_get.fcgi";
						String NETCONF_GET_POST = "";
						String strUrl2 = strUrlRoot+URL_NETCONF_GET;
						String strParms2 = NETCONF_GET_POST;
			
						String html2 = WebCamUtils.postWebCamTextManual(strUrl2, null, null, headers, 15*1000, strParms2);
						String ipPiece = StringUtils.getValueBetween(html2, "\"wlan_ip\":\"", "\"");
						// The camera reports wlan_ip base64-encoded.
						strIp = StringUtils.toString(EncodingUtils.base64Decode(ipPiece));
						// fall back to the host from the url
						if( StringUtils.isEmpty(strIp) )
						{
							Ptr<String> strHost = new Ptr<String>();
							WebCamUtils.getHostAndPortFromUrl(strUrlRoot, -1, strHost, null, null);
							strIp = strHost.get();
						}
						String strPort = StringUtils.toString(EncodingUtils.base64Decode(StringUtils.getValueBetween(html2, "\"stream_wlan_port\":\"","\"")));
						iPort = StringUtils.toint(strPort, 8080);
						// A positive "Stream" port override replaces the reported port. For
						// example, "9000" gives 9000, while a value of 0 or below keeps the
						// camera's port.
						int portOverride = StringUtils.toint((String)origCam.getPortOverrides().get("Stream"),-1);
						if( portOverride > 0 )
							iPort = portOverride;
					}

					// The values are stored only after a complete login. _miscTime starts the
					// five-minute age that resetPathsIfNeeded checks.
					hi._headers = headers;
					hi._strSessionKey = strToken;
					hi._miscString = strIp;
					hi._iMediaPort = iPort;
					hi._miscTime = System.currentTimeMillis();
				}
			}
		}

		return hi;
	}
	public String getToken()
	{
		resetPathsIfNeeded();
		HostInfo hi = getToken(m_strUrlRoot, getUsername(), getPassword(), this);
		if( hi == null )
			return null;
		// Copies the session cookie headers into this camera only once, while its own _headers is
		// still unset.
		if( hi._strSessionKey != null && _headers == null )
			_headers = hi._headers;
		return hi._strSessionKey;
	}

	@Override
	public String getMjpegUrl(int iWidth, int iHeight, boolean bLowMemory)
	{
		getToken();
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		return hi._miscData == null ? null : "http://"+hi._miscString+":"+hi._iMediaPort+URL_PATH_MJPEG;
	}

	@Override
	public AudioStub createAudio()
	{
		getToken();
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		String strAudioUrl = hi._miscData == null ? null : "http://"+hi._miscString+":"+hi._iMediaPort+"/stream/getaudioblock";
		// The audio stream receives the base64 password from the overridden getPassword.
		return hi._miscData == null ? null : new AudioWavePcmMjpegBoundaries(strAudioUrl, getUsername(), getPassword());
	}

    public static String getPasswordEncoded(String strPassword)
    {
    	// A null password is encoded as the empty string. getBytes uses the platform default
    	// charset.
    	if( strPassword == null )
    		strPassword = "";
	    strPassword	= EncodingUtils.base64Encode(strPassword.getBytes());		    			
	    return strPassword;
    }
	
	@Override
	public String getPassword() {
		// Every caller, including the login in getToken, receives the base64 form rather than the
		// plain password.
		String strPassword = getPasswordEncoded(super.getPassword());
		return strPassword;
	}

	public static void internalLogout(String strUrlRoot, Class clz)
	{
		final HostInfo hi = HostInfo.getHostInfo(strUrlRoot, clz);
		// Tokenless hosts skip both the logout post and the close.
		if( hi._strSessionKey != null )
		{
			synchronized (hi) {
		        // The flag is cleared in finally, and hi is closed there even if the logout post
		        // throws.
		        WebCamUtils.setIgnoreThreadCancelled(true);		        
		        try 
		        {		        
		        	String strUrl = strUrlRoot+"/logout.fcgi";
		        	String strParms = "token="+hi._strSessionKey;
		        	WebCamUtils.postWebCamTextManual(strUrl, null, null, hi._headers, 15*1000, strParms);
		        }
		        finally
		        {
			        WebCamUtils.setIgnoreThreadCancelled(false);
					hi.close();
		        }
			}
		}
	}
	@Override
	public void logout() 
	{
		internalLogout(m_strUrlRoot, this.getClass());
		super.logout();
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList( String parentExtra)
	{
		// Any parent other than the light or motion group yields null.
		ExtraButtons.EXTRA_LABEL output[] = null;

		if( ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(parentExtra) )
		{
			output = ExtraButtons.g_extraLabelsLight;
		}
		else if( ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(parentExtra) )
		{
			output = ExtraButtons.g_extraLabelsMotion;
		}

		return output;
	}
	
	@Override
	public boolean extraButtonKeyDown( ExtraButtons.EXTRA_LABEL extraLabel )
	{
		boolean output = false;
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		String strUrl = null;
		String strParms = null;
		
		switch(extraLabel)
		{
			case LIGHT_ON:
			case LIGHT_OFF:
			{
				boolean bOn = ExtraButtons.EXTRA_LABEL.LIGHT_ON.equals(extraLabel);
				strUrl = m_strUrlRoot+"/ledsetting.fcgi";
				// The token and cookie come straight from the cache. If no session exists, the
				// literal "null" is sent as the token.
				strParms = String.format("enable=%1$d&token=%2$s", bOn ? 1 : 0, hi._strSessionKey);
				break;
			}
			case MOTION_ON:
			case MOTION_OFF:
			{
				boolean bOn = ExtraButtons.EXTRA_LABEL.MOTION_ON.equals(extraLabel);
				strUrl = m_strUrlRoot+"/mdconf.fcgi";
				strParms = String.format("is_enable=%1$d&token=%2$s", bOn ? 1 : 0, hi._strSessionKey);
				break;
			}
			default:
				break;
		}
		
		if( strUrl != null )
		{
    		String html = WebCamUtils.postWebCamTextManual(strUrl, null, null, hi._headers, 15*1000, strParms);
        	// The button counts as successful only when the reply contains errorCode":0. A null
        	// reply gives false.
        	output = StringUtils.contains(html, "errorCode\":0");
		}
		
		return output;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String manufacturerName, String modelName) {
			super(manufacturerName, modelName, CAPABILITIES);
		}
		@Override
		public String getComment()
		{
			return "Must enable UPnP in camera's settings. UPnP may fail so check setup using IE Browser from outside WAN.";
		}
		@Override
		public int getPortOverrideCount() {return 1;}
		@Override
		public String getPortOverrideName(int index)
		{
			return "Stream";
		}
	}
}
