/*
 * Drives a camera through two channels: snapshots come over HTTP, and pan, tilt, zoom and preset
 * commands go as XML messages over a TCP control socket that stays open between commands. getPorts
 * finds the media port and the control server port. It reads them from the HostInfo cache, scrapes
 * them from the web pages after a form login, or, on a 404, gets them from a CGI and the control
 * server. createControlIfNeeded calls getPorts, then connects and authenticates. Every command
 * then goes through sendReceiveServerPort. lostFocus drops the socket, so the next command
 * reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class CameraUnknownIpq1658X extends CameraInterface.Stub
{
	static final String TAG = CameraUnknownIpq1658X.class.getSimpleName();

	public static final String CAMERA_UNKNOWN_IPQ1658X = "IPQ1658X";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{ 
				new CameraProviderInterface.CompatibleMakeModel("SaferGuard", "SaferGuard SG-8150", CAMERA_UNKNOWN_IPQ1658X),
				new CameraProviderInterface.CompatibleMakeModel("AOTE", "AOTE W6409G-B", CAMERA_UNKNOWN_IPQ1658X)
		};
	}
	
	static final int CAPABILITIES = 33039;
	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	static final String URL_PATH_RTSP = "/mpeg4%1$s";

	/**
	 * Kept encoded; getSnapshot decodes it with EncodingUtils.decodeVar before appending it to the
	 * URL root.
	 */
	static final String URL_PATH_IMAGE = "_.-*kpknNNRBMMB2MsAh5EHSAvGwMDATpgCBcCUX8=";

	/**
	 * Starts every control packet in both directions, although replies are checked only on their
	 * first two bytes.
	 */
	static final byte[] PTZ_PACKET_PREFIX = new byte[] {(byte)0x58, (byte)0x91, (byte)0x58, (byte)0x51};
	/**
	 * Port fields hold -1 while unknown; lostFocus can also set the server port to 0.
	 */
	int _iRtspPort = -1;
	int _iServerPort = -1;
	int _iForceSnapshot = -1;
	
	/**
	 * Open, authenticated control connection, or null; closeControl is the single place it is
	 * closed and cleared.
	 */
	Socket _sControl;
	
	public CameraUnknownIpq1658X(CameraProviderInterface rProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(rProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) 
	{
		super.setCamInstance(strCamInstance);
		
		// Camera instance "3" is the only value that sets the forced-snapshot flag.
		if ("3".equals(strCamInstance))
		{
			_iForceSnapshot = 1;
		}
	}
	
	boolean getPorts()
	{
		// HostInfo is looked up by URL root and class; _miscString carries the server port as text
		// next to the media port.
		if (_iRtspPort < 0)
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
			if (hostInfo._iMediaPort > 0)
			{
				_iRtspPort = hostInfo._iMediaPort;
				_iServerPort = StringUtils.toint(hostInfo._miscString, -1);
			}
		}
		
		// A known server port alone also returns true. createControlIfNeeded depends on this: in
		// the 404 branch it runs inside getPorts, calls getPorts again, and must get an early true
		// instead of recursing into discovery.
		if (_iRtspPort > 0)
			return true;
		if (_iServerPort > 0)
			return true;

		try
		{
			// Redirects are turned off so the response headers, and the cookies in them, come from
			// each requested page itself; the finally block turns them back on.
			WebCamUtils.setAllowRedirect(false);
			
			String strUrl = m_strUrlRoot+"/index.asp";
			ArrayList<Header> headers = new ArrayList<Header>();
			// This first request only collects the session cookie into headers.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, headers);
			if (strHtml != null)
			{
				String strWebSession = WebCamUtils.getCookie(headers);
				if (StringUtils.isEmpty(strWebSession) == false)
				{
					strUrl = m_strUrlRoot+"/html/login.asp?lang=en_us";
					String strPost = String.format("checkname=d&user=%1$s&password=%2$s&sub=Login", getUsernameUrlEncoded(), getPasswordUrlEncoded());
					ArrayList<Header> requestHeaders = new ArrayList<Header>();
					requestHeaders.add(new Header("Cookie", strWebSession));
					headers.clear();
					strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), requestHeaders, 15000, strPost, headers);
					
					// A new cookie after the login post counts as success; both cookies are then
					// sent together to the player page.
					String strSid = WebCamUtils.getCookie(headers);
					if (StringUtils.isEmpty(strSid) == false)
					{
						strUrl = m_strUrlRoot+"/html/vlcplayer.asp?lang=en_us";
						requestHeaders.clear();
						requestHeaders.add(new Header("Cookie", strWebSession + "; " + strSid));
						
						strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), requestHeaders, 15000, null);
						
						// StringUtils.toint falls back to -1 when the attribute is missing from
						// the page.
						String strPort = StringUtils.getValueBetween(strHtml, "portmsg=\"", "\"");
						_iRtspPort = StringUtils.toint(strPort, -1);
						
						strPort = StringUtils.getValueBetween(strHtml, "ServerPort\" VALUE=\"", "\"");
						_iServerPort = StringUtils.toint(strPort, -1);
					}
					else
					{
						if (StringUtils.contains(strHtml, "Wrong Password"))
						{
							// A failed login is recorded as status 401, so callers see an
							// authorization error.
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null); // report the failed login as unauthorized
						}
					}
				}
				else
				{
					if (strHtml == null)
					{
						Ptr<Integer> pPort = new Ptr<Integer>();
						WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, null, pPort, null);
						_iRtspPort = pPort.get();
						return true;
					}
				}
			}
			else
			{
				if (WebCamUtils.getLastUrlResponse().getStatusCode() == 404)
				{
					// This firmware returns the server port as plain text. The media port then has
					// to be asked for over the control socket.
					strUrl = m_strUrlRoot+"/cgi-bin/getptzport.cgi?t=1415274598621";
					strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					_iServerPort = StringUtils.toint(strHtml, -1);
					
					if (_iServerPort > 0 && createControlIfNeeded())
					{
						String strXml = "<?xml version=\"1.0\" encoding=\"GB2312\" ?><XML_TOPSEE><MESSAGE_HEADER Msg_type=\"SYSTEM_CONFIG_GET_MESSAGE\" Msg_code=\"600\" Msg_flag=\"0\"/><MESSAGE_BODY/></XML_TOPSEE>";
						// Up to three tries; the loop stops at the first reply that holds a
						// positive VideoPort.
						for (int i = 0; i < 3; i++)
						{
							String strResponse = sendReceiveServerPort(strXml);
							String strPort = StringUtils.getValueBetween(strResponse, "VideoPort=\"", "\"");
							_iRtspPort = StringUtils.toint(strPort, -1);
							if (_iRtspPort > 0)
								break;
						}
					}
				}
			}
		}
		finally 
		{
			WebCamUtils.setAllowRedirect(true);
			
			// Ports are cached only when a media port was found, so later calls for the same host
			// skip the login.
			if (_iRtspPort > 0)
			{
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		    	hostInfo._iMediaPort = _iRtspPort;
		    	hostInfo._miscString = Integer.toString(_iServerPort);
			}
		}
		
		return _iRtspPort > 0;
	}

	void closeControl()
	{
		if (_sControl != null)
		{
			CloseUtils.close(_sControl);
			_sControl = null;
		}		
	}
	
	// 8 byte header: 4 byte prefix "\x58\x91\x58\x51" + little endian int with length of the rest, then the rest
	String sendReceiveServerPort(String strSendXml)
	{
		String strReceiveXml = null;
		if (_sControl != null)
		{
			// send
			if (strSendXml != null)
			{
				try
				{
					InputStream inputStream = _sControl.getInputStream();
					OutputStream outputStream = _sControl.getOutputStream();
					
					byte[] data = new byte[1024];
					System.arraycopy(PTZ_PACKET_PREFIX, 0, data, 0, PTZ_PACKET_PREFIX.length);
					
					// String.getBytes with no argument uses the platform default charset; the
					// reply is decoded the same way.
					byte[] xmlStringBytes = strSendXml.getBytes();
					
					int iLittleEndian4Bytes = 4;
					ByteUtils.writeIntTo4BytesLittleEndian(xmlStringBytes.length, data, iLittleEndian4Bytes);
					
					int iPos = PTZ_PACKET_PREFIX.length + iLittleEndian4Bytes;
					System.arraycopy(xmlStringBytes, 0, data, iPos, xmlStringBytes.length); 
					
					int iLen = xmlStringBytes.length + PTZ_PACKET_PREFIX.length + iLittleEndian4Bytes;
					outputStream.write(data, 0, iLen);
					
					// receive
					iPos = ResourceUtils.readIntoBuffer(inputStream, data, 0, iLen = PTZ_PACKET_PREFIX.length + iLittleEndian4Bytes);
					if (iPos >= iLen && data[0] == PTZ_PACKET_PREFIX[0] && data[1] == PTZ_PACKET_PREFIX[1])
					{
						iLen = ByteUtils.convert4BytesLittleEndianToInt(data, 4);
						// A length outside 0..1024 cannot be read into the buffer, so the stream
						// is abandoned and the socket closed.
						if (iLen < 0 || iLen > data.length)
						{
							closeControl();
							return null;
						}
						// The body overwrites the header, starting at offset 0.
						iPos = ResourceUtils.readIntoBuffer(inputStream, data, 0, iLen);						
						if (iPos >= iLen)
						{
							strReceiveXml = new String(data, 0, iLen);
						}
					}
				}
				catch (Exception ex)
				{
					closeControl();
				}
			}			
		}
		
		return strReceiveXml;
	}
	
	/**
	 * Reuses an open socket. Otherwise it connects to the server port on the URL root's host and
	 * sends the login message. Success means a reply carrying a Sessionid attribute.
	 */
	boolean createControlIfNeeded()
	{
		boolean bOk = false;
		if (_sControl != null)
		{
			bOk = true;
		}
		else if (getPorts() && _iServerPort >= 0)
		{
			try
			{
				String strHost = WebCamUtils.changePort(m_strUrlRoot, _iServerPort);
				_sControl = WebCamUtils.createSocketAndConnect(strHost, _iServerPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				
				// Credentials are XML-escaped so quotes in them cannot break the attribute values.
				String strXml = String.format("<?xml version=\"1.0\" encoding=\"GB2312\" ?><XML_TOPSEE><MESSAGE_HEADER Msg_type=\"USER_AUTH_MESSAGE\" Msg_code=\"CMD_USER_AUTH\" Msg_flag=\"0\"/><MESSAGE_BODY><USER_AUTH_PARAM Username=\"%1$s\" Password=\"%2$s\"/></MESSAGE_BODY></XML_TOPSEE>", EncodingUtils.xmlEscape(getUsername(), true), EncodingUtils.xmlEscape(getPassword(), true));
				for (int i = 0; i < 3; i++)
				{
					String strResponse = sendReceiveServerPort(strXml);
					String sessionId = StringUtils.getValueBetween(strResponse, "Sessionid=\"", "\"");
					bOk = sessionId != null;
					if (bOk)
						break;
				}
			}
			catch (Exception ex)
			{
				// connection failure: control socket is closed below and false is returned
			}
			finally 
			{
				// Any failed login or exception closes the socket, so a half-opened connection is
				// never reused.
				if (!bOk)
				{
					closeControl();
				}
			}
		}
		
		return bOk;
	}
	
	Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bm = null;
		
		{
			// The scale-down factor depends on whether the view is visible.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		
		return bm;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
	}
	
	@Override
	public void lostFocus() 
	{
		closeControl();

		// When only the server port was known, it is cleared to 0 so that getPorts does not return
		// early next time and rediscovers the ports.
		if (_iRtspPort <= 0 && _iServerPort > 0)
			_iServerPort = 0; // invalidate the port
	}

	/**
	 * Success only means a framed reply arrived; the reply's content is not checked.
	 */
	boolean sendPresetCommand(String strCmd, int iPreset)
	{
		boolean bOk = false;
		
		if (createControlIfNeeded())
		{
			String strXml = String.format("<?xml version=\"1.0\" encoding=\"GB2312\" ?><XML_TOPSEE><MESSAGE_HEADER Msg_type=\"PTZ_CONTROL_MESSAGE\" Msg_code=\"PTZ_CMD\" Msg_flag=\"0\"/><MESSAGE_BODY><xml><cmd>%1$s</cmd><preset>%2$d</preset><flag>1</flag></xml></MESSAGE_BODY></XML_TOPSEE>", strCmd, iPreset);
			String strResponse = sendReceiveServerPort(strXml);
			bOk = strResponse != null;
		}
		
		return bOk;
	}	
	
	@Override
	public boolean setPreset(int iPreset) 
	{
		return sendPresetCommand("setpreset", iPreset);
	}

	@Override
	public boolean gotoPreset(int iPreset) 
	{
		return sendPresetCommand("callpreset", iPreset);
	}

	boolean sendPtzCommand(String strCmd, int iSpeed)
	{
		boolean bOk = false;
		
		if (createControlIfNeeded())
		{
			// %2$d is used twice, so pan and tilt always get the same speed.
			String strXml = String.format("<?xml version=\"1.0\" encoding=\"GB2312\" ?><XML_TOPSEE><MESSAGE_HEADER Msg_type=\"PTZ_CONTROL_MESSAGE\" Msg_code=\"PTZ_CMD\" Msg_flag=\"0\"/><MESSAGE_BODY><xml><cmd>%1$s</cmd><panspeed>%2$d</panspeed><tiltspeed>%2$d</tiltspeed></xml></MESSAGE_BODY></XML_TOPSEE>", strCmd, iSpeed);
			String strResponse = sendReceiveServerPort(strXml);
			bOk = strResponse != null;
		}
		
		return bOk;
	}	
	
	@Override
	public boolean gotoHomePosition() 
	{
		return sendPtzCommand("back", 5);
	}

	@Override
	public boolean panKeyDown(PanDirection dir) 
	{
		boolean bOk = false;
		String strCmd = null;
		
		// Directions other than these four leave strCmd null, and the method returns false without
		// touching the socket.
		switch (dir)
		{
			case Left:	strCmd = "left";	break;
			case Right:	strCmd = "right";	break;
			case Up:	strCmd = "up";		break;
			case Down:	strCmd = "down";	break;
		}
		
		if (strCmd != null)
		{
			bOk = sendPtzCommand(strCmd, 5);
		}

		return bOk;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) 
	{
		// Every key-up sends the same stop command, whatever the direction.
		return sendPtzCommand("stop", 5);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean bOk = false;
		String strCmd = null;
		
		switch (dir)
		{
			case IN: 	strCmd = "zoomtele";	break;
			case OUT: 	strCmd = "zoomwide";	break;
		}
		
		if (strCmd != null)
		{
			// Zoom commands use speed 3, pan commands speed 5.
			bOk = sendPtzCommand(strCmd, 3);
		}
		
		return bOk;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) 
	{
		return sendPtzCommand("stop", 3);
	}
}
