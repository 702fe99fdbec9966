/*
 * Streams MJPEG frames from a video management server over one text-framed TCP connection.
 * Requests are a "request id p1 length" line followed by the text, and replies are a header line
 * starting "re" that gives a request id and a byte count, followed by that many payload bytes. The
 * first getBitmap logs in, lists the cameras and stores their names, then asks for an MJPEG stream
 * from the chosen camera. Later calls on the same socket read packets until one yields a JPEG. The
 * socket is shared with gotoPreset, and it is dropped after any failure or background frame, so
 * the login runs again next time.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CameraKsenosVmsMobile extends CameraInterface.Stub
{
	public static final String CAMERA_KSENOS_VMS_MOBILE = "Ksenos VMS w/Mobile Port";

	static final int CAPABILITIES = 21;
 
	Socket _s = null;
	ArrayList<String> _arrCamNames;
	
	public CameraKsenosVmsMobile (CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The header counts characters of the text, not bytes: "login u p 15 50" gives "request 2 -1
	 * 15" followed by the text and CRLF.
	 */
	void sendRequest(OutputStream os, int iReqId, int iP1, String strText)
		throws IOException
	{
		int iP2 = strText.length();
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("request %1$d %2$d %3$d\r\n", iReqId, iP1, iP2));
		
		sb.append(strText).append("\r\n");
		os.write(sb.toString().getBytes());
	}

	/**Reads bytes up to and including a '\n' into bufSrc starting at iOffset.
	 * Returns the number of bytes read, or -1 at end of stream.
	 */
	static int readLine(InputStream is, byte [] bufSrc, int iOffset) 
		throws IOException	
	{
		int iPos = iOffset;
		// If the buffer fills before a newline arrives, this returns the bytes stored so far
		// rather than -1.
		while (iPos < bufSrc.length)
		{
			int iChar = is.read();
			if (iChar < 0) return -1;
			bufSrc[iPos++] = (byte)iChar;
			if (iChar == '\n')
				return iPos - iOffset;
		}
		return iPos - iOffset;
	}

	/**
	 * Accepts only header lines of at least 10 bytes starting "re". Field 1 is the request id and
	 * field 2 is the payload length, and the payload is read over the header at offset 0. It
	 * returns -1 when the header is not recognized, -9 when the payload would not fit, and
	 * otherwise the count from readIntoBuffer.
	 */
	int getDataPacket(InputStream is, byte [] bufSrc, Ptr<Integer> pReqId)
		throws IOException
	{
		int iOutput = -1;
		int iRead = readLine(is, bufSrc, 0);
		if (iRead >= 10 && bufSrc[0] == 'r' && bufSrc[1] == 'e')
		{
			String strLine = new String(bufSrc, 0, iRead).trim();
			String [] arrLine = strLine.split(" ");
			int iReqId = StringUtils.toint(arrLine[1]);
			if (pReqId != null)
				pReqId.set(iReqId);
			iRead = StringUtils.toint(arrLine[2]);
			if (iRead > bufSrc.length)
				iOutput = -9;
			else
				iOutput = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iRead);
		}
		
		return iOutput;
	}

	String getDataString(InputStream is, Ptr<Integer> pReqId)
		throws IOException
	{
		String strOutput = null;
		// Uses the shared read buffer and decodes the payload with the platform default charset;
		// returns null when no packet was read.
		byte [] bufSrc = ResourceUtils.getReadBuf();
		int iRead = getDataPacket(is, bufSrc, pReqId);
		if (iRead >= 0)
			strOutput = new String(bufSrc, 0, iRead);
		return strOutput;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap bmOutput = null;

		try
		{
			if (_s == null)
			{
				_s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				
				InputStream is = _s.getInputStream();
				OutputStream os = _s.getOutputStream();
				String strText = String.format("login %1$s %2$s 15 50", getUsername(), getPassword());
				sendRequest(os, 2, -1, strText);
				Ptr<Integer> pReqId = new Ptr<Integer>();
				String strResponse = getDataString(is, pReqId);
				if (strResponse != null && strResponse.startsWith("login successful"))
				{
					strText = "listcameras\r\n";
					sendRequest(os, 4, -1, strText);

					// A 100 KiB array-backed buffer, so a reply or frame larger than this gets -9
					// and no frame.
					ByteBuffer bb = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(PACKET_SIZE);
					byte [] bufSrc = bb.array();

					// Skips up to 10 packets with other request ids while waiting for the reply to
					// listcameras (id 4); any empty or failed read aborts, and the finally block
					// closes the socket.
					for (int iTry = 0; iTry < 10 && !WebCamUtils.isThreadCancelled(); iTry++)
					{
						int iRead = getDataPacket(is, bufSrc, pReqId);
						if (iRead < 1) return null;

						if (pReqId.get() == 4)
						{
							String strLine = new String(bufSrc, 0, iRead);
							// The payload's first line is the camera count. Each camera block then
							// ends with "\n\r\n", and the fifth space-separated field of its first
							// line is the name. List positions match the zero-based camera numbers
							// used in gotoPreset.
							int iPos = StringUtils.indexOf(strLine, "\r\n", 0, true);
							String strTemp = strLine.substring(0, iPos).trim();
							int iCamCount = StringUtils.toint(strTemp);
							_arrCamNames = new ArrayList<String>();
							
							for (int iCam = 0; iCam < iCamCount; iCam++)
							{
								int iStart = iPos;
								iPos = StringUtils.indexOf(strLine, "\n\r\n", iStart, true);
								strTemp = strLine.substring(iStart, iPos);
								strTemp = StringUtils.getValueBetween(strTemp, null, "\r\n");
								String [] arrTemp = strTemp.split(" ");
								String strCamName = arrTemp[4];
								_arrCamNames.add(strCamName);
							}
							break;
						}
					}

					// Instance text is 1-based with a default of 1, so "1" or a missing value
					// selects camera 0.
					int iCamNum = StringUtils.toint(m_strCamInstance, 1) - 1;

					int iViewWidth = iScreenWidth;
					int iViewHeight = iScreenHeight;
					// Any width above 640 forces 640x480 whatever the height: a 1080x1920 screen
					// asks for 640x480, while 480x800 passes through unchanged.
					if (iViewWidth > 640)
					{
						iViewWidth = 640; 
						iViewHeight = 480;
					}
					
					strText = String.format("getvideo %1$d codec=MJPG viewheight=%2$d viewwidth=%3$d quality=%4$d", iCamNum, iViewHeight, iViewWidth, bIsVisible ? 80 : 35);
					sendRequest(os, 1000, 'B', strText);
				}
				else
				{
					if (strResponse != null && strResponse.startsWith("login failed"))
					{
						// Records HTTP 401 as the last URL response; other failed replies return
						// null without it.
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					}
					return null;
				}
			}

			if (_s != null)
			{
				InputStream is = _s.getInputStream();

				ByteBuffer bb = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(PACKET_SIZE);
				byte [] bufSrc = bb.array();
	
				Ptr<Integer> pReqId = new Ptr<Integer>();

				// Reads up to 10 packets looking for one whose payload starts with "MJ". The JPEG
				// start must lie past offset 0, which the two-byte prefix guarantees for a real
				// frame.
				for (int iTry = 0; iTry < 10 && !WebCamUtils.isThreadCancelled(); iTry++)
				{
					int iRead = getDataPacket(is, bufSrc, pReqId);
					// Oversized packets (-9) end the attempt as well.
					if (iRead < 0) return null;

					if (bufSrc[0] == 'M' && bufSrc[1] == 'J')
					{
						int iStartPos = ResourceUtils.findBytes(bufSrc, 0, iRead, JPEG_START);
						if (iStartPos > 0)
						{
							int iScaleDown = getScaleState().getScaleDown(bIsVisible);
							bmOutput = WebCamUtils.decodeBitmapFromBuf(bufSrc, iStartPos, iScaleDown);
						} 
					}

					if (bmOutput != null)
						break;
				}
			}
		}
		catch(OutOfMemoryError ex)
		{
			// Frees cached bitmaps and requests garbage collection; the finally block still drops
			// the connection.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", ex);
		}
		catch(Exception ex)
		{
			Log.d(TAG, "failed to get frame", ex);
		}
		finally
		{
			// The stream survives between calls only while frames arrive in the visible state, so
			// background polling logs in on every call.
			if (bmOutput == null || !bIsVisible)
				disconnect();
		}

		return bmOutput;
	}

	void disconnect()
	{
		CloseUtils.close(_s);_s = null;
	}
	
	@Override
	public void lostFocus()
	{
		disconnect();
		super.lostFocus();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) 
	{
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	/**
	 * Also used by canConnect's port probe and as the provider's default port.
	 */
	static final int DEFAULT_PORT = 9191;
	static final int PACKET_SIZE = 100 * 1024;
	
	@Override
	public boolean gotoPreset(int iPreset) 
	{
		// Needs the live socket and camera names from the login sequence. The command is sent as a
		// plain line without the request header, and a camera number outside the list throws and
		// returns false.
		if (_arrCamNames == null || _s == null) return false;
		
		try
		{
			OutputStream os = _s.getOutputStream();

			int iCamNum = StringUtils.toint(m_strCamInstance, 1) - 1;
			String strCamName = _arrCamNames.get(iCamNum);
			String strText = String.format("console dome %1$s preset goto %2$d\r\n", strCamName, iPreset);
			os.write(strText.getBytes());
		}
		catch(Exception ex)
		{
			return false;
		}

		return true;
	}

	/**
	 * Uses a custom-port protocol labeled "Mobile Port" with default 9191, and getComment builds
	 * its hint from those two values.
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
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() 
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() 
		{
			return "Mobile Port";
		}
		
		@Override
		public int getDefaultPort() 
		{
			return DEFAULT_PORT;
		}
	}
}
