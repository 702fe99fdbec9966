/*
 * Streams video and audio from a network camera over a binary TCP protocol that uses two sockets
 * to one media port. The control connection logs in, receives a two-byte session id and requests
 * the stream. The data connection announces that same session id and then carries framed packets.
 * getBitmap opens both sockets on first use, then reads packets through getDataPacket until one
 * JPEG decodes; type-2 packets feed the audio sink and fix the encoding that createAudio needs.
 * The pan and zoom methods reuse the open control socket and session id, so they only succeed
 * after getBitmap has connected and before disconnect clears the sockets.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraSamsung2VideoPort extends CameraInterface.Stub
{
	public static final String CAMERA_SAMSUNG_SNB3004 = "Samsung SNB-3004";
	public static final String CAMERA_SAMSUNG_SNP6200RH = "Samsung SNP-6200RH"; 
	public static final String CAMERA_SAMSUNG2_ACTIVEX = "Samsung Camera (2 ActiveX)";

	/**
	 * Capability flags passed unchanged by CameraProvider to its base constructor.
	 */
	final static int CAPABILITIES = 4377;

	/**
	 * _sControl doubles as the connection flag: getBitmap runs the whole handshake only while it
	 * is null, and disconnect sets both sockets back to null.
	 */
	Socket _sControl;
	Socket _sData;
	/**
	 * Copied from offset 14 of the login reply and written back at offset 14 of every later
	 * request, on both sockets.
	 */
	byte[] _bufSessionId = new byte[2];

	public CameraSamsung2VideoPort(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	///////////////////// control ///////////////////////
	final static byte[] CONTROL_LOGIN_PACKET;
	/**
	 * Login request template; getBitmap copies it into a working buffer and overlays the encoded
	 * username at offset 42 and the encoded password at offset 63, so the shared array is only
	 * read.
	 */
	static
	{
		byte[] b = new byte[]
		{
				0x01,           0x00,           0x00,           0x00,
				0x00,           0x00,           0x00,           0x00,
				0x00,           0x00,           0x00,           0x00,
				0x00,           0x00,           0x00,           0x01,
				0x00,           0x02,           0x00,           0x31,
				0x01,           0x00,           0x00,           0x33,
				0x00,           0x00,           0x00,           0x00,
				0x00,           0x00,           0x00,           0x00,
				0x00,           0x00,           0x00,           0x00,
				0x61,           0x00,           0x00,           0x00,
				0x00,           0x00,           0x00,           0x00,
				0x00,           0x00,           0x00,           0x00,
				0x32,           0x24,           0x00,           0x51,
				(byte)0xf0,     (byte)0x81,     0x02,           0x0d,
				0x0d,           0x3f,           0x59,           (byte)0x87,
				0x4c,           (byte)0x89,     0x3a,           0x00,
				0x00,           0x00,           0x00,           0x00,
				0x00,           0x00,           0x00,           0x07,
				0x17,           0x18,           0x39,           0x3b,
				0x37,           0x5d,           (byte)0x99,     0x26,
				0x4b,           (byte)0xf5,     (byte)0xad,     0x63,
				0x00,           0x00,           0x00,           0x00,
				0x00,           0x00,           0x00,           0x00,
				0x00,
		};
		CONTROL_LOGIN_PACKET = b;
	}

	final static byte[] CONTROL_START_VIDEO;
	/**
	 * Stream request template; getBitmap patches a copy with the session id at offset 14 and the
	 * camera instance at offset 52.
	 */
	static
	{
		byte[] b = new byte[] 
				{
				// byte 0
				1,              0,              2,              0,
				0,              2,              0,              22,
				108,            -126,           8,              -104,
				0,              1,              0,              3,
				0,              4,              0,              49,
				8,              0,              0,              -128,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				97,             0,              0,              0,
				0,              0,              0,              3,
				6,              0,              0,              0,
				0,              0,              0,              1,
				3,              0,              0,              0,       // byte 52
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              1,              0,
				0,              0,              0,              0,
				0,              0,              70,             0,       // byte 72
				0,              0,              4,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              1,              0,       // byte 100
				0,              0,              0,              0,
				0,              0,              70,             0,       // byte 108
				0,              0,              4,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              1,              81,      // byte 132
				16,             0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              97,      // byte 144
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0
				};
		CONTROL_START_VIDEO = b;
	}

	final static byte[] CONTROL_PTZ_CMD;
	/**
	 * Pan/zoom request template; sendPtzCommand patches a fresh 512-byte copy with the session id
	 * at 14, the command at 21 and the parameter at 52.
	 */
	static
	{
		byte[] b = new byte[] 
				{
				// byte 0
				1,              0,              2,              0,
				0,              2,              0,              22,
				108,            -126,           8,              -104,
				0,              1,              0,              2,
				0,              53,             0,              49,
				13,             3,              0,              14,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				97,             0,              0,              0,
				0,              0,              4,              0,
				22,             108,            -126,           8,
				-104,           1,              2,              0,
				3,              0,              0,              0
				};
		CONTROL_PTZ_CMD = b;
	}

	///////////////////// data ///////////////////////
	final static byte[] DATA_WELCOME_PACKET;
	/**
	 * First packet on the data socket; the session id written at offset 14 ties this connection to
	 * the logged-in control connection.
	 */
	static
	{
		byte[] b = new byte[] 
				{
				// byte 0
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              3,
				0,              1,              0,              0,
				45,             0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				0,              0,              0,              0,
				97,             0,              0,              0,
				0,              0
				};
		DATA_WELCOME_PACKET = b;
	}


	/**
	 * Reads one framed packet and returns its payload length, or a negative code: -1 short header,
	 * -2 short JPEG sub-header, -5 unknown type, -9 payload larger than bufSrc. The 33-byte
	 * header, read into the shared buffer, holds the type as a big-endian short at offset 22. Type
	 * 1 is followed by a 50-byte sub-header whose little-endian int at 46 is the length; type 2
	 * takes its length from the little-endian short at 29. Only the payload lands in bufSrc, so
	 * header bytes 0x00,0x02 at 22..23 select the audio path.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pType, Ptr<Integer> pSubType) throws IOException
	{
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 33);
		if (iRead < 33)
			return -1;
		int iType = ByteUtils.convert2BytesBigEndianToInt(buf, 22);
		if (pType != null) pType.set(iType);
		int iLength = -1;
		if (iType == 1)
		{
			// jpeg
			iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 50);
			if (iRead < 50)
				return -2;
			iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 46);
		}
		else if (iType == 2)
		{
			// Subtype is set only for type 2, so pSubType keeps its earlier value for other
			// packets.
			if (pSubType != null) pSubType.set(buf[32] & 255);
			iLength = ByteUtils.convert2BytesLittleEndianToInt(buf, 29);
		}

		// iLength stays -1 for any type other than 1 or 2, and a negative JPEG length also lands
		// here, ending the read.
		if (iLength < 0)
		{
			HexUtils.bytesToHexStr(buf, 0, iRead, true);
			return -5;
		}
		// An oversized payload is refused before reading and left in the stream; getBitmap then
		// stops and, having no frame, disconnects.
		if (iLength > bufSrc.length)
			return -9;
		iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
		return iRead;
	}

	/**
	 * Returns one decoded frame, or null on any failure. With no control socket it first runs the
	 * handshake: find the media port, log in, open the data socket with the session id, request
	 * the stream and wait for a 170-byte reply. It then reads packets until a JPEG decodes.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;

		try
		{
			if (_sControl == null)
			{
			}

			if (_sControl == null)
			{
				// The HostInfo for this URL root and class caches the media port, so the
				// monitoring page is fetched only while no port is stored.
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				int nPort = hostInfo._iMediaPort;
				if (nPort <= 0)
				{
					// media port is published by the monitoring page
					String strUrl = m_strUrlRoot + "/home/monitoring.cgi";
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					// Takes the quoted value after devicePort; for var devicePort = "4520"; it
					// yields 4520, and a value toint cannot parse gives -1, so getBitmap returns
					// null.
					strHtml = StringUtils.getValueBetween(strHtml, "var devicePort", ";");
					strHtml = StringUtils.getValueBetween(strHtml, "\"", "\"");
					int nPort2 = StringUtils.toint(strHtml, -1);
					if (nPort2 <= 0)
						return null;
					nPort = nPort2;
					hostInfo._iMediaPort = nPort;
				}

				// Both sockets connect to the same host and media port.
				String strUrl2 = WebCamUtils.changePort(m_strUrlRoot, nPort);
				_sControl = WebCamUtils.createSocketAndConnect(strUrl2, nPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isControl = _sControl.getInputStream();
				OutputStream osControl = _sControl.getOutputStream();
				byte[] buf = ResourceUtils.getReadBuf();

				// The working buffer is the shared read buffer, so the template is copied in
				// before the credentials are overlaid.
				System.arraycopy(CONTROL_LOGIN_PACKET, 0, buf, 0, CONTROL_LOGIN_PACKET.length);
				byte[] bufEncoded = PasswordUtils.encodeSamsungSnpUsername(getUsername());
				System.arraycopy(bufEncoded, 0, buf, 42, bufEncoded.length);
				bufEncoded = PasswordUtils.encodeSamsungSnpPassword(getPassword());
				System.arraycopy(bufEncoded, 0, buf, 63, bufEncoded.length);
				osControl.write(buf, 0, CONTROL_LOGIN_PACKET.length);

				////////////////// control read /////////////////////
				int iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 42);				
				// The reply must be at least 42 bytes and start with 1, 0, 2, the same leading
				// bytes the stream and pan/zoom templates carry.
				if (iRead < 42 ||
					buf[0] != 1 ||
					buf[1] != 0 ||
					buf[2] != 2)
				{
					return null; // login failed
				}

				// save connection id
				System.arraycopy(buf, 14, _bufSessionId, 0, _bufSessionId.length);

				/////////////////// data ///////////////////////////////
				_sData = WebCamUtils.createSocketAndConnect(strUrl2, nPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();
				System.arraycopy(DATA_WELCOME_PACKET, 0, buf, 0, DATA_WELCOME_PACKET.length);
				System.arraycopy(_bufSessionId, 0, buf, 14, _bufSessionId.length);
				osData.write(buf, 0, DATA_WELCOME_PACKET.length);


				////////////////// control write /////////////////////
				System.arraycopy(CONTROL_START_VIDEO, 0, buf, 0, CONTROL_START_VIDEO.length);
				// put session id into request
				System.arraycopy(_bufSessionId, 0, buf, 14, _bufSessionId.length);

				// camera index? default=10?
				int iCamInstance = StringUtils.toint(m_strCamInstance, 10);
				// Example: an instance string of "1" sends 10, "2" sends 2, and a value toint
				// cannot parse falls back to 10.
				if (iCamInstance == 1)
					iCamInstance = 10;
				buf[52] = (byte)iCamInstance;

				osControl.write(buf, 0, CONTROL_START_VIDEO.length);

				////////////////// control read /////////////////////
				iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 170);				
				// Only the length of the reply is checked; its bytes are not inspected.
				if (iRead < 170)
					return null;
			}
			
			// Also reached on later calls while the connection stays open, so reading resumes
			// where the previous call stopped.
			if (_sData != null)
			{
				InputStream isData = _sData.getInputStream();
				// A fresh 200 KB buffer each call caps the payload size; anything longer makes
				// getDataPacket return -9.
				ByteBuffer bbSrc =  ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(200 * 1024);
				byte[] buf = bbSrc.array();
				// At most 20 packets per call, but each audio packet resets the counter (to 0,
				// then 1 after i++), so steady audio keeps the loop going until a frame decodes, a
				// read fails or the thread is cancelled.
				int nLoopLimit = 20;
				Ptr<Integer> pType = new Ptr<Integer>();
				Ptr<Integer> pSubType = new Ptr<Integer>();
				for (int i = 0; i < nLoopLimit; i++)
				{
					if (WebCamUtils.isThreadCancelled())
						break;
					int iLength = getDataPacket(isData, buf, pType, pSubType);
					
					if (iLength < 0)
						break;
					int iType = pType.get();
					// Type-1 payloads with byte 3 equal to 1 are skipped undecoded and count
					// toward the limit.
					if (iType == 1 && (buf[3] == 1))
					{
						// jpg + audio
						continue;
					}
					// Only type-1 payloads starting with 0xFF are decoded; others pass through
					// without output.
					if (iType == 1 && buf[0] == (byte)0xFF)
					{
						// jpg
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						output = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
					}
					else if (iType == 2)
					{
						// audio
						i = 0;
						// The encoding is fixed by the first audio packet; only subtype 0x82 is
						// mapped, so other subtypes leave it null and createAudio keeps returning
						// null.
						if (_audioEncoding == null)
						{
							switch (pSubType.get())
							{
							case 0x82:
								_audioEncoding = AudioPushBlocks.ENCODING.G711;
								break;
							}
						}
						if (_audio != null)
						{
							// _audio is checked again inside the lock so the cast and the push use
							// the value seen while holding _audioLock.
							synchronized (_audioLock)
							{
								if (_audio != null && _audio instanceof AudioPushBlocks)
								{
									AudioPushBlocks audioPushBlocks = (AudioPushBlocks)_audio;
									audioPushBlocks.addPlaybackBlock(buf, 0, iLength);
								}
							}
						}
					}
					// Stops at the first decoded frame; a decode that returns null keeps reading.
					if (output != null)
						break;
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			// Frees cached bitmaps and requests collection so a later call can retry; this call
			// returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get frame", e);
		}
		finally
		{
			// Any call without a frame drops both sockets, so the next call repeats the full
			// handshake.
			if (output == null || !bIsVisible)
			{
				// if got bitmap, then don't disconnect until not visible
				disconnect();
			}
		}

		return output;
	}

	/**
	 * Closes the data socket, then the control socket, and nulls both, which makes the next
	 * getBitmap reconnect and pan/zoom commands fail until then.
	 */
	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}

	@Override
	public void lostFocus()
	{
		// Dropping the sockets on focus loss leaves no stream open for a hidden view.
		disconnect();
		super.lostFocus();
	}


	/**
	 * Sends one request on the open control socket and reports success only when a full 56-byte
	 * reply arrives; a null control socket throws inside the try and yields false.
	 */
	boolean sendPtzCommand(byte bCmd, byte bParam)
	{
		boolean output = false;
		
		try
		{
			InputStream isControl = _sControl.getInputStream();
			OutputStream osControl = _sControl.getOutputStream();
			byte[] buf = new byte[512];
			System.arraycopy(CONTROL_PTZ_CMD, 0, buf, 0, CONTROL_PTZ_CMD.length);
			System.arraycopy(_bufSessionId, 0, buf, 14, _bufSessionId.length);
			
			buf[21] = bCmd;
			buf[52] = bParam;

			osControl.write(buf, 0, CONTROL_PTZ_CMD.length);
			int iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 56);
			if (iRead == 56)
				output = true;
		}
		catch (Exception e)
		{
		}
		
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		// Up 1, Down 2, Left 3, Right 4, all with parameter 3; an unmatched direction sends
		// command 0.
		byte bCmd = 0;
		switch (pan)
		{
		case Left: bCmd = 3; break;
		case Right: bCmd = 4; break;
		case Up: bCmd = 1; break;
		case Down: bCmd = 2; break;
		}
		
		return sendPtzCommand(bCmd, (byte)3);
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// Releasing any direction sends command 0x0b with parameter 1, the same request zoomKeyUp
		// sends.
		boolean output = sendPtzCommand((byte)0xb, (byte)1);

		return output;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir)
	{
		// Zoom in is command 9 and zoom out 0x0a, both with parameter 2.
		byte bCmd = 0;
		switch (dir)
		{
		case IN: bCmd = 9; break;
		case OUT: bCmd = 0xa; break;
		}
		
		return sendPtzCommand(bCmd, (byte)2);
	}

	@Override
	public boolean zoomKeyUp(ZOOM dir)
	{
		boolean output = sendPtzCommand((byte)0xb, (byte)1);

		return output;
	}

	/**
	 * Stays null until getBitmap reads an audio packet with a mapped subtype, so createAudio
	 * returns null before then.
	 */
	AudioPushBlocks.ENCODING _audioEncoding = null;

	@Override
	public AudioStub createAudio()
	{
		// Each call builds a new sink with the encoding learned from the stream.
		return _audioEncoding == null ? null : new AudioPushBlocks(_audioEncoding, (2 * 1024));
	}




	/**
	 * Registers this driver with the CAPABILITIES flags.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
