/*
 * Reads JPEG frames from a Diginet DVR over two raw TCP sockets rather than HTTP streaming. On
 * first use, getBitmap downloads /webdvr.html and parses info, data and control port numbers from
 * it; port overrides can replace each of these. It then connects the data and info sockets, writes
 * a session packet on the data stream and waits for any reply on the info stream. Next it writes a
 * channel-select packet carrying the bit computed by setCamInstance, and reads one frame up to
 * END_MARKER. The finally block calls lostFocus every time, so each call reconnects and only the
 * parsed ports persist between calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraWebDiginet5 extends CameraInterface.Stub {
	static final String TAG = CameraWebDiginet5.class.getSimpleName();

	public static final String CAMERA_WEBDIGINET_50 = "WebDVR Diginet 5.0";
	public static final String CAMERA_KODICOM_DIGINET_52 = "Kodicom Diginet 5.2";

	static final int CAPABILITIES = 17;
	

	
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Say Security", "Say Security XOS DVR", CAMERA_WEBDIGINET_50),
		};
	}	
	
	public static class CameraProvider extends ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public int getPortOverrideCount() { return 2; }
		@Override
		public String getPortOverrideName(int iIndex) {
			String strName = null;
			switch(iIndex) {
			case 0: strName = "Info"; break;
			case 1: strName = "Data"; break;
			}
			return strName;
		}
	}
	
	/**
	 * A value of -1 means the ports have not been parsed yet, and getBitmap uses it to decide
	 * whether to fetch /webdvr.html.
	 */
	int _iControlPort = -1;
	int _iInfoPort;
	int _iDataPort;
	/**
	 * getBitmap connects only while this is null. lostFocus resets it after every frame.
	 */
	Socket _sData;
	Socket _sInfo;
	InputStream isData;
	OutputStream osData;
	/**
	 * One-hot channel bit computed by setCamInstance. It is sent as byte 12 of the channel-select
	 * packet.
	 */
	int m_iCamInstance;
	
	/**
	 * Template for the 16-byte channel-select packet. Byte 12 is overwritten with m_iCamInstance
	 * after the copy, so its -1 is never sent.
	 */
	static final byte[] SET_CHANNEL_PACKET = new byte[16];
	static {
		SET_CHANNEL_PACKET[0] = 100;
		SET_CHANNEL_PACKET[8] = 4;
		SET_CHANNEL_PACKET[12] = -1;
	 	// byte 12 is camera instance
	};

	/**
	 * JPEG end-of-image bytes FF D9 followed by two zero bytes; readBitmapFromInputStream ends a
	 * frame on this sequence.
	 */
	static final byte[] END_MARKER = {
			(byte) 0xFF, (byte) 0xD9, 0, 0
	};	
	
	public CameraWebDiginet5(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword );
	}
	
	@Override
	public void setCamInstance(String strCamInst) {
		super.setCamInstance(strCamInst);
		// A missing or non-numeric instance falls back to 1, which becomes bit value 1.
		m_iCamInstance = StringUtils.toint(strCamInst, 1);
		// 1->1, 2->2, 3->4, 4->8, 5->16
		m_iCamInstance = m_iCamInstance - 1;
		m_iCamInstance = 1 << m_iCamInstance;
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bIsVisible) {
		// Locking on the class serialises the connect-and-read sequence across all instances, not
		// just this one.
		synchronized (CameraWebDiginet5.class) {
			Bitmap bm = null;
			try {
				if(_sData == null) {
					if(_iControlPort < 0) {
						//- read control port, info port and data port
						//	can be in a URL override, but if not in an override, try default.
						String strUrl = m_strUrlRoot + "/webdvr.html";
						String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
						if(strHtml == null) return null;
						// index of "(ip, un, pwd, "
						String strTemp;
						int iPos = 0;
						// The values after this marker are read in order as the info, data and
						// control ports. They are separated by ", " and the last one ends at ")".
						int iFind = StringUtils.indexOf(strHtml, "(ip, un, pwd, ", iPos, true);
						if(iFind < 0) return null;
						iPos = strHtml.indexOf(", ", iFind);
						strTemp = strHtml.substring(iFind, iPos);
						_iInfoPort = StringUtils.toint(strTemp, -1);
						iPos += ", ".length();
						iFind = iPos;
						// A parseable override wins; otherwise the value parsed from the page
						// stays.
						_iInfoPort = StringUtils.toint(getPortOverrides().get("Info"), _iInfoPort);
						
						iPos = strHtml.indexOf(", ", iFind);
						strTemp = strHtml.substring(iFind, iPos);
						_iDataPort = StringUtils.toint(strTemp, -1);
						iPos += ", ".length();
						iFind = iPos;
						_iDataPort = StringUtils.toint(getPortOverrides().get("Data"), _iDataPort);
						
						iPos = strHtml.indexOf(")", iFind);
						strTemp = strHtml.substring(iFind, iPos);
						_iControlPort = StringUtils.toint(strTemp, -1);
						// The control port is the last field before the closing parenthesis, and
						// it can be replaced by a "Control" override.
						_iControlPort = StringUtils.toint(getPortOverrides().get("Control"), _iControlPort);
						
					}
					// Only the control port is checked. Because it stays -1 after a failed parse,
					// the next call fetches the page again.
					if(_iControlPort < 0) return null;
	
					// The data socket is opened first because the session and channel packets are
					// written on its output stream.
					String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iDataPort);
		            _sData = WebCamUtils.createSocketAndConnect(strUrl, _iDataPort
			    				, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	
			        isData = _sData.getInputStream();
	
	
			        // The stream is wrapped when needed so that the frame reader can rely on
			        // mark/reset.
			        if(isData.markSupported() == false) {
			        	isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
			        }
	
			        osData = _sData.getOutputStream();
			        
	
			        //- open stream on info port
	
					strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iInfoPort);
		            _sInfo = WebCamUtils.createSocketAndConnect(strUrl, _iInfoPort
			    				, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	
		           InputStream isInfo = _sInfo.getInputStream();
	
		            byte[] buf = ResourceUtils.getReadBuf();
		            Arrays.fill(buf, 0, 12, (byte)0);
		            // 200 - session info
		            buf[0] = (byte) 200;
		            // The session text is fixed and does not use the configured username or
		            // password.
		            String strTemp = "Version \"5.0\" SiteCode \"100-000\" Passwd \"1234\"";
		            // Byte 4 holds the string length plus one for the terminating zero. Here 46
		            // characters give 47, so the packet is 12 + 47 = 59 bytes and buf[58] is the
		            // terminator.
		            buf[4] = (byte) (strTemp.length() + 1);
		            System.arraycopy(strTemp.getBytes(), 0, buf, 12, strTemp.length());
		            int iPacketSize = 12 + buf[4]; // prefix + strlen
		            buf[iPacketSize - 1] = 0; // terminate string
	
		            osData.write(buf, 0, iPacketSize);
	
		            
		            // Any reply on the info socket is accepted; only end-of-stream counts as
		            // failure. The reply overwrites buf before the channel packet is copied over
		            // it.
		            int iRead = isInfo.read(buf);
		            if(iRead < 0) return null; // failure
	
		            System.arraycopy(SET_CHANNEL_PACKET, 0, buf, 0, SET_CHANNEL_PACKET.length);
		            buf[12] = (byte) m_iCamInstance; // camera instance
		            osData.write(buf, 0, SET_CHANNEL_PACKET.length);
	
				}
	
	
				int iScale = getScaleState().getScaleDown(bIsVisible);
				// This blocks until END_MARKER arrives or the socket read times out.
				bm = WebCamUtils.readBitmapFromInputStream(isData, false, iScale, END_MARKER, null, -1);
	
	
	
			} catch (Exception e) {
				Log.d(TAG, "failed to get diginet mjpeg", e);
			} finally {
				// Connections are closed after every attempt, whether it succeeded or failed. The
				// cached ports let the next call skip the page fetch.
				lostFocus();
			}
			return bm;
		}
	}
	
	@Override
	public void lostFocus() {
		// Only _sData and _sInfo are reset to null, and those are what getBitmap checks before
		// reconnecting. The parsed ports are kept.
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		_sData = null;

		CloseUtils.close(_sInfo);
		_sInfo = null;
	}
	
	@Override
	public boolean needsPossibleDeinterlace() { return true; }

}
