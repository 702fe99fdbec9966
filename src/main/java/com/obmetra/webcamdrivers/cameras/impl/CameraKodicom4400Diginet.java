/*
 * Fetches single JPEG frames from a multichannel DVR over two raw sockets. On the first call it
 * loads a web page with the site code and password and reads the control and data port numbers
 * from it; the "Control" and "Data" port overrides can replace them. Each call then opens both
 * sockets and sends an opening packet, a login packet and a channel-select packet on the data
 * socket, reading from the control socket between steps. It then reads one JPEG up to its end
 * marker. The finally block closes both sockets, so every call reconnects, while the ports stay
 * cached.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraKodicom4400Diginet extends CameraInterface.Stub
{
	public static final String CAMERA_KODICOM_4400DIGINET = "Kodicom 4400 Diginet";

	static final String TAG = CameraKodicom4400Diginet.class.getSimpleName();

	static final int CAPABILITIES = 17;

	int m_iCamInstance;
	int _iControlPort = -1;
	Socket _sControl;
	Socket _sData;
	InputStream isData;
	OutputStream osData;
	int _iDataPort;
	
	public CameraKodicom4400Diginet (CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) 
	{
		super.setCamInstance(strCamInstance);
		// channel is sent as a bit mask
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
		m_iCamInstance = 1 << m_iCamInstance;
	}

	/**
	 * Fixed 24-byte packet written first on the data socket once both sockets are open; bytes not
	 * set here stay zero.
	 */
	static final byte [] INITIAL_PACKET;
	static
	{
		INITIAL_PACKET = new byte [24];
		INITIAL_PACKET [0] = (byte)0x90;
		INITIAL_PACKET [1] = 0x01;
		INITIAL_PACKET [8] = 12;
		INITIAL_PACKET [12] = 'H';
		INITIAL_PACKET [13] = 'W';
		INITIAL_PACKET [14] = 'S';
		INITIAL_PACKET [15] = 'e';
		INITIAL_PACKET [16] = 't';
		INITIAL_PACKET [17] = 'u';
		INITIAL_PACKET [18] = 'p';
		INITIAL_PACKET [19] = '.';
		INITIAL_PACKET [20] = 'd';
		INITIAL_PACKET [21] = 'a';
		INITIAL_PACKET [22] = 't';
	}

	/**
	 * 14-byte template copied into the read buffer; bytes 12 and 13 are overwritten with the low
	 * and high bytes of the channel mask before it is sent.
	 */
	static final byte [] SET_CHANNEL_PACKET;
	static
	{
		SET_CHANNEL_PACKET = new byte [14];
		SET_CHANNEL_PACKET [0] = (byte)0x64;
		SET_CHANNEL_PACKET [8] = 2;
		SET_CHANNEL_PACKET [12] = 15;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap bmOutput = null;

		try
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

			// Serializes connection setup and frame reads among all callers sharing the HostInfo
			// object for this URL and class.
			synchronized (hostInfo)
			{
				if (_sData == null)
				{
					// A negative control port means the ports have not yet been read from the
					// page; after one successful parse the page is not loaded again.
					if (_iControlPort < 0)
					{
						String strUrl = m_strUrlRoot + "/webdvr.html?sitecode=" + getUsernameUrlEncoded() + "&pwd=" + getPasswordUrlEncoded() + "&x=55&y=13";
						String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15*1000);
						if (strHtml == null) return null;
						// The two ports are taken as the next two comma-separated arguments after
						// the marker text, the second ending at ")"; a page without the marker
						// yields no frame.
						int iStart = StringUtils.indexOf(strHtml, "(ip, pwd, sc, ", 0, true);
						if (iStart < 0) return null;

						int iEnd = strHtml.indexOf(", ", iStart);
						String strTemp = strHtml.substring(iStart, iEnd);
						_iControlPort = StringUtils.toint(strTemp);
						// An override, when set, replaces the scraped port; when absent the
						// scraped value is kept as the default.
						_iControlPort = StringUtils.toint(getPortOverrides().get("Control"), _iControlPort);

						iStart = iEnd + ", ".length();
						iEnd = strHtml.indexOf(")", iStart);
						strTemp = strHtml.substring(iStart, iEnd);
						_iDataPort = StringUtils.toint(strTemp);
						_iDataPort = StringUtils.toint(getPortOverrides().get("Data"), _iDataPort);
					}

					String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iDataPort);
					
					_sData = WebCamUtils.createSocketAndConnect(strUrl, _iDataPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					isData = _sData.getInputStream();
					if (!isData.markSupported())
						isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
					osData = _sData.getOutputStream();

					strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iControlPort);
					_sControl = WebCamUtils.createSocketAndConnect(strUrl, _iControlPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = _sControl.getInputStream();

					osData.write(INITIAL_PACKET);

					byte [] buf = ResourceUtils.getReadBuf();
					// Waits for a control-socket reply before logging in; the reply's bytes are
					// not inspected, and the buffer is overwritten next.
					isControl.read(buf);		

					Arrays.fill(buf, 0, 12, (byte)0);
					buf[0] = (byte)0xC8;
					String strTemp = "Version \"WebDigiNet`s1.0\" SiteCode \"" + getUsername() + "\" Passwd \"" + getPassword() + "\"";					
					// Header byte 4 holds the text length plus one for a trailing zero: 60
					// characters give 61, so 73 bytes are sent and byte 72 is zero.
					buf[4] = (byte)(strTemp.length()+1);
					System.arraycopy(strTemp.getBytes(), 0, buf, 12, strTemp.length());
					int iLength = 12 + buf[4];
					buf[iLength-1] = 0;
					osData.write(buf, 0, iLength);		

					isControl.read(buf);		

					System.arraycopy(SET_CHANNEL_PACKET, 0, buf, 0, SET_CHANNEL_PACKET.length);
					buf[12] = (byte)m_iCamInstance;
					buf[13] = (byte)((m_iCamInstance >> 8) & 0xFF);
					osData.write(buf, 0, SET_CHANNEL_PACKET.length);		
				}
			
				int iZoom = getScaleState().getScaleDown(bIsVisible);						
				// Reads JPEG bytes from the data stream until END_MARKER, decoding at the
				// scale-down factor chosen for the visible or background state.
				bmOutput = WebCamUtils.readBitmapFromInputStream(isData, false, iZoom, END_MARKER, null, -1);
			}
		}
		catch(Exception ex)
		{
			Log.d(TAG, "failed to get diginet mjpeg", ex);
		}
		finally
		{
			// Closing here after every attempt means the next call rebuilds both connections with
			// the cached ports.
			lostFocus();

			// Throttles polling: visible frames pause one second, and background frames pause half
			// a second below unless the thread is cancelled.
			if (bmOutput != null && bIsVisible && !Thread.currentThread().isInterrupted())
				ThreadUtils.sleep(1000);
		}

		if (bmOutput != null)
		{
			if (!bIsVisible)
			{
				if (!WebCamUtils.isThreadCancelled())
					ThreadUtils.sleep(500);
			}
		}

		return bmOutput;
	}
	/**
	 * Starts with the standard JPEG end-of-image bytes 0xFF 0xD9.
	 */
	static final byte [] END_MARKER = {(byte)0xFF, (byte)0xD9, 0, 0};

	@Override
	public void lostFocus()
	{
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);_sData = null;
		CloseUtils.close(_sControl);_sControl = null;
	}
	
	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

	/**
	 * Declares two port overrides, index 0 "Control" and index 1 "Data", matching the keys read in
	 * getBitmap; any other index has no name and yields null.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider (String strCategory, String strModel) 
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() 
		{
			return "Enter Sitecode as Username.";
		}

		@Override
		public int getPortOverrideCount() 
		{
			return 2;
		}
		
		@Override
		public String getPortOverrideName(int iIndex) 
		{
			String strOutput = null;

			switch (iIndex)
			{
			case 0: strOutput = "Control"; break;
			case 1: strOutput = "Data"; break;
			}

			return strOutput;
		}
	}
}
