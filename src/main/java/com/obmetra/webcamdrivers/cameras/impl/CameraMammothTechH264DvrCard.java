/*
 * Streams JPEG frames from a DVR card over a raw TCP socket on port 5101 rather than over HTTP.
 * The first getBitmap call opens the socket, sends a tab-separated login line, selects the channel
 * set by setCamInstance, and asks for video. Later calls reuse the same _socket and _is, reading
 * packets through getDataPacket until a JPEG frame decodes. setCamInstance must run before the
 * first connect, because the channel characters are read from _strFinalCamInstance. Any failure,
 * or a hidden view, closes the socket through lostFocus, so the next call runs the handshake
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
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
import java.net.Socket;

public class CameraMammothTechH264DvrCard extends CameraInterface.Stub
{
	final static String TAG = CameraMammothTechH264DvrCard.class.getSimpleName();
	
	/**
	 * Reports a custom-port protocol whose port field defaults to DEFAULT_PORT, and the comment
	 * text states that default.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCameraCategory, String strCameraMakeModel)
		{
			super(strCameraCategory, strCameraMakeModel, CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getComment()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("The default Data Port is " + DEFAULT_PORT + '.');
			return sb.toString();
		}
		
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
		
		@Override
		public String getPortLabel()
		{
			return "PDA Port";
		}
	}
	
	public final static String CAMERA_MAMMOTH_TECH_H264_DVR_CARD = "Mammoth Tech h.264 DVR Card";
	public final static String CAMERA_DVR_IE_VIDEO = "DVR IE Video";
	public final static String CAMERA_WATCHNET_WTE_DVR= "WatchNET WTE DVR Card";
	
	final static int CAPABILITIES = 17;
	
	final static int DEFAULT_PORT = 5101;
	
	/**
	 * The open connection, shared across getBitmap calls; both fields stay null until a handshake
	 * starts, and lostFocus resets them together.
	 */
	Socket _socket;
	InputStream _is;
	
	public CameraMammothTechH264DvrCard(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		_socket = null;
		_is = null;
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	/**
	 * Zero-based channel number as text, e.g. instance "3" becomes "2"; getBitmap copies its one
	 * or two characters into the SET_CHANNEL command.
	 */
	String _strFinalCamInstance;
	
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		// The 1 passed as toint's default gives channel "0" when that default is used.
		int iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
		_strFinalCamInstance = Integer.toString(iCamInstance);
	}
	
	// Packet header: 3-byte type ("MCM" control, "MJP" jpeg frame), payload length little-endian at offset 4
	int getDataPacket(InputStream is, byte[] buf, Ptr<Boolean> pVideoFrame)
			throws IOException
	{
		// Reads one whole packet: the 8-byte header goes into the shared read buffer, then exactly
		// iLen payload bytes go into buf from index 0. Returns the payload length, or -1 for a
		// short header, -2 for an unknown type, -3 for a negative length or one longer than buf,
		// and -10 for a short payload; callers treat any negative value as failure.
		final byte[] bufTemp = ResourceUtils.getReadBuf();
		
		final int HDR_SIZE = 8;
		int iRead = ResourceUtils.readIntoBuffer(is, bufTemp, 0, HDR_SIZE);
		if (iRead < HDR_SIZE)
			return -1;
		// pVideoFrame may be null when the caller only needs to consume a control reply, as in the
		// handshake.
		if ((bufTemp[0] == 'M') && (bufTemp[1] == 'C') && (bufTemp[2] == 'M'))
		{
			if (pVideoFrame != null)
				pVideoFrame.set(false);
		}
		else if ((bufTemp[0] == 'M') && (bufTemp[1] == 'J') && (bufTemp[2] == 'P'))
		{
			if (pVideoFrame != null)
				pVideoFrame.set(true);
		}
		else
			return -2;
		
		int iLen = ByteUtils.convert4BytesLittleEndianToInt(bufTemp, 4);
		// Example: a header length of 20000 with a 16384-byte buf returns -3 without reading the
		// payload.
		if ((iLen < 0) || (iLen > buf.length))
			return -3;
		iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iLen);
		if (iRead < iLen)
			return -10;
		return iLen;
	}
	
	/**
	 * Channel-select command; byte 3 is the slot that getBitmap overwrites with the channel
	 * character.
	 */
	static final byte[] SET_CHANNEL = {
		    'p', 'c', '\t',
		    '0', '\t',
		    '2', '3', '0', '\t',
		    '2', '0', '0', '\t',
		    '5', '0', '\t',
		    '7', '2', '.', '2', '0', '9', '.', '4', '0', '.',
		    '1', '1',
		    '\n'
		};
	
	static final byte[] START_VIDEO = { 'd', 'r', '\n' };
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;
		String strError = null;
		try
		{
			// The handshake runs only when no socket is open: login, channel select, then start
			// video, in that order. Reading a reply after each of the first two steps consumes it,
			// so later reads begin at the video packets.
			if (_socket == null)
			{
				_socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				_is = _socket.getInputStream();
				
				OutputStream outputStream = _socket.getOutputStream();
				byte[] buf = ResourceUtils.getReadBuf();
				int iOutputPos = 0;
				
				// The login line is "gc", TAB, username, TAB, password, newline, with both strings
				// encoded in the platform default charset.
				buf[iOutputPos++] = 'g';
				buf[iOutputPos++] = 'c';
				buf[iOutputPos++] = '\t';
				
				byte[] bufTemp;
				bufTemp = getUsername().getBytes();
				System.arraycopy(bufTemp, 0, buf, iOutputPos, bufTemp.length);
				iOutputPos += bufTemp.length;
				buf[iOutputPos++] = '\t';
				bufTemp = getPassword().getBytes();
				System.arraycopy(bufTemp, 0, buf, iOutputPos, bufTemp.length);
				iOutputPos += bufTemp.length;
				buf[iOutputPos++] = '\n';
				
				outputStream.write(buf, 0, iOutputPos);
				
				int iLength = getDataPacket(_is, buf, null);
				// Returning here still runs the finally block, which closes the half-open socket.
				if (iLength < 0)
					return null; // error
				// A 6-byte reply to the login is treated as a rejection and recorded as status 401
				// in the last-response holder.
				if (iLength == 6)
				{
					// login rejected
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}
				
				System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
				iLength = SET_CHANNEL.length;
				// Example: channel "2" replaces byte 3 and keeps the length. Channel "10" puts '1'
				// at index 3 and '0' at index 4, then shifts the template's tail from index 4 one
				// place right, adding one byte.
				buf[3] = (byte)_strFinalCamInstance.charAt(0);
				if (_strFinalCamInstance.length() > 1)
				{
					iLength++;
					buf[4] = (byte)_strFinalCamInstance.charAt(1);
					System.arraycopy(SET_CHANNEL, 4, buf, 5, SET_CHANNEL.length-4);
				}
				outputStream.write(buf, 0, iLength);

				iLength = getDataPacket(_is, buf, null);
				if (iLength < 0)
					return null; // error
	
					// Same bytes as START_VIDEO; the loop below then reads the packets that
					// follow.
					buf[0] = 'd';
					buf[1] = 'r';
					buf[2] = '\n';
					outputStream.write(buf, 0, 3);
	
			}
			
			if (_socket != null)
			{
				// Frames are read into a buffer of at least 16 KiB; a packet longer than that
				// buffer makes getDataPacket return -3, and this call then returns null.
				byte[] bufVideo = ResourceUtils.getArrayMinSize(1024*16);
				// Reads up to 20 packets per call, skipping control packets and stopping at the
				// first JPEG payload that decodes. If none decodes, bitmap stays null and the
				// finally block disconnects.
				int iAttempts = 20;
				Ptr<Boolean> pVideoFrame = new Ptr<Boolean>();
				for (int i=0 ; i < iAttempts ; i++)
				{
					if (Thread.currentThread().isInterrupted())
						break;
					int iLength = getDataPacket(_is, bufVideo, pVideoFrame);
					if (iLength < 0)
						return null; // error
					
					if (pVideoFrame.get())
					{
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						bitmap = WebCamUtils.decodeBitmapFromBuf(bufVideo, iScaleDown);
						if (bitmap != null)
							break; 
					}
				}
			}
		}
		catch (OutOfMemoryError ex)
		{
			// Drops cached bitmaps and requests garbage collection before logging, to free memory
			// for the next attempt.
			LastBitmapCache.clearCache();
			System.gc();
			strError = "OutOfMemoryError";
			Log.e(TAG, strError, ex);
		}
		catch (Exception ex)
		{
			strError = "failed to get pdvr image";
			Log.d(TAG, strError, ex);
		}
		finally
		{
			// Closing whenever no frame was produced, or the view is hidden, forces a fresh
			// handshake next time, so a socket left partway through a packet is never reused.
			if ((bitmap == null) || (! bIsVisible))
				lostFocus();
		}

		return bitmap;
	}
	
	@Override
	public void lostFocus()
	{
		// Closes the stream before the socket and nulls both; the null _socket is what makes the
		// next getBitmap reconnect.
		CloseUtils.close(_is);
		_is = null;
		CloseUtils.close(_socket);
		_socket = null;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Probes DEFAULT_PORT, the same fixed port that getBitmap connects to.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
