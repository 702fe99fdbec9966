/*
 * Pulls camera frames over a raw TCP connection that speaks a block protocol. In each block, bytes
 * 4–7 give the header size and header bytes 8–11 give the payload length. getBitmap opens the
 * socket on first use and sends a login block built from the DATA_LOGIN template. It then
 * acknowledges one or two CTRL replies with DATA_ACK and reads up to 20 blocks until a video block
 * yields a bitmap. Audio blocks seen on the way fix the codec that createAudio later uses, and
 * they feed any open playback under _audioLock. The socket and its streams are shared fields that
 * stay open between calls and are released through lostFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraEtrovisionEvXx5x extends CameraInterface.Stub
{
	/**
	 * Describes the driver to the app: it connects on a custom port that defaults to 554 and tells
	 * the user which stream settings the camera needs.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public PROTOCOL getProtocol()
		{
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Stream Port";
		}
		
		@Override
		public String getComment()
		{
			return "Must select MJPEG, TCP Stream Protocol, Poor quality, and 1 fps for stream in camera settings. The default " 
			       + getPortLabel() + " is " + getDefaultPort();
		}
	}
	
	static final int CAPABILITIES = 20481;
	static final int DEFAULT_PORT = 554;
	public CameraEtrovisionEvXx5x(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}
		
	/**
	 * Port override, used only when positive; at -1 the port comes from the URL or the provider's
	 * default.
	 */
	int _iStreamPort = -1;
	/**
	 * When true, a second CTRL block is read and acknowledged after the login reply.
	 */
	boolean _bSendAck = true;
	
	/**
	 * Connection shared across getBitmap calls; null means the next call reconnects and logs in
	 * again.
	 */
	Socket _sData = null;
	InputStream _isData = null;
	OutputStream _osData = null;
	
	static byte[] DATA_LOGIN;
	static final byte[] DATA_ACK;
	
	/**
	 * DATA_LOGIN is 70 bytes: the CTRL tag at 0, header size 20 at 4, '2' at 8, command 4 at 12
	 * and the sub-code at 15. LOGI sits at 16, two bytes at 20–21, a 16-byte username field at 22
	 * and a 16-byte password field at 38 filled with 41, then two bytes at 68–69.
	 */
	static
	{

		int i = 0;
		DATA_LOGIN = new byte[70];
		// CTRL
		DATA_LOGIN[i++] = 67;
		DATA_LOGIN[i++] = 84;
		DATA_LOGIN[i++] = 82;
		DATA_LOGIN[i++] = 76;
		// LENGTH(4) of the header
		DATA_LOGIN[i++] = 20;
		i += 3;
		// VERS (4) "2"
		DATA_LOGIN[i] = '2';
		i += 4;
		// CMD (3)
		DATA_LOGIN[i] = 4;
		i += 3;
		// SUB (1)
		DATA_LOGIN[i] = (byte) 0xE0;
		i++;
		// LOGI
		DATA_LOGIN[i++] = 'L';
		DATA_LOGIN[i++] = 'O';
		DATA_LOGIN[i++] = 'G';
		DATA_LOGIN[i++] = 'I';
		DATA_LOGIN[i++] = 3;
		DATA_LOGIN[i++] = 4;
		// USERNAME (16)
		i += 16;
		// PASSWORD (16), padded with 41
		for (int j = 0; j < 16; j++)
		{
			DATA_LOGIN[i++] = 41;
		}
		// Skips offsets 54–67, which stay zero.
		i += 14;
		DATA_LOGIN[i++] = -42;
		DATA_LOGIN[i++] = 41;

		i = 0;
		// 4+4+1+3+3+5 gives 20 bytes, so the length byte at offset 4 is also 20, and the ACK_ tag
		// lands at offsets 16–19.
		DATA_ACK = new byte[4 + 4 + 1 + 3 + 3 + 5];
		// CTRL
		DATA_ACK[i++] = 67;
		DATA_ACK[i++] = 84;
		DATA_ACK[i++] = 82;
		DATA_ACK[i++] = 76;
		// LENGTH(4)
		DATA_ACK[i++] = (byte) (DATA_ACK.length);
		i += 3;
		// VERS (4), left empty
		i += 4;
		// CMD (3)
		DATA_ACK[i] = 4;
		i += 3;
		// SUB (1)
		DATA_ACK[i] = (byte) 0xE0;
		i++;
		// error code
		DATA_ACK[i++] = 'A';
		DATA_ACK[i++] = 'C';
		DATA_ACK[i++] = 'K';
		DATA_ACK[i++] = '_';
	}
	
	AudioPushBlocks.ENCODING _audioEncoding = null;
	/**
	 * Reads one block header and returns the buffer, or null on a short read or a bad size. The
	 * header size at bytes 4–7 must be 12 to 512, and size−8 more bytes are read. The payload
	 * length at bytes 8–11 goes into pLength and stays unread on the stream; a header size of 24,
	 * for example, reads 16 more bytes.
	 */
	byte[] readBlockHeader(InputStream _is, Ptr<Integer> pLength) throws IOException
	{
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(_is, buf, 0, 8);
		if (iRead < 8) buf = null;
		else
		{
			int iNumExtraBytes = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
			if (iNumExtraBytes < 12 || iNumExtraBytes > 512) buf = null;
			else
			{
				int iToRead = iNumExtraBytes - 8;
				iRead = ResourceUtils.readIntoBuffer(_is, buf, 8, iToRead);
				if (iRead < iToRead) buf = null;
				else
				{
					int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 8);
					if (iLength < 0) buf = null;
					else pLength.set(iLength);
				}
			}
		}
		return buf;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible)
	{
		Bitmap output = null;
		// the connection is only kept when the read loop ran to its end
		boolean bReadDone = false;
		byte[] buf = null;
		Ptr<Integer> pLength = new Ptr<Integer>();

		try
		{
			int iRead;
			// Do we have a data connection?
			if (_sData == null)
			{
				// Create a new one
				Ptr<String> pHost = new Ptr<String>();
				Ptr<Integer> pPort = new Ptr<Integer>();
				Ptr<Boolean> pSsl = new Ptr<Boolean>();
				int iDefaultPort = getProvider().getDefaultPort();
				// Host, port and SSL come from the URL, falling back to the provider's default
				// port.
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, pHost, pPort, pSsl);
				if (_iStreamPort > 0) pPort.set(WebCamUtils.getRealPort(_iStreamPort, pSsl));
				_sData = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
					WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				_isData = _sData.getInputStream();
				_osData = _sData.getOutputStream();
					
				// login
				buf = ResourceUtils.getReadBuf();
				System.arraycopy(DATA_LOGIN, 0, buf, 0, DATA_LOGIN.length);
				byte[] usernameBuf = getUsername().getBytes();
				System.arraycopy(usernameBuf, 0, buf, 22, usernameBuf.length);
				// The key byte buf[48] is one of the pad bytes in the password field. The encoded
				// password is right-aligned to end at offset 54, so 6 bytes would start at 48.
				byte[] passwordBuf = PasswordUtils.encodeXtsXx5x(getPassword(), buf[48]);
				System.arraycopy(passwordBuf, 0, buf, 38 + 16 - passwordBuf.length, passwordBuf.length);
				_osData.write(buf, 0, DATA_LOGIN.length);
				
				buf = readBlockHeader(_isData, pLength);
				// The reply must start with CTRL and carry a payload over 4 bytes; returning here
				// leaves bReadDone false, so finally closes the socket.
				if (buf == null || pLength.get() <= 4 ||
					buf[0] != 'C' || buf[1] != 'T' || buf[2] != 'R' || buf[3] != 'L'
				) return output;
				// buf[4] is the low byte of the header size; the payload is read right after the
				// header and must fit in the rest of the buffer.
				if (buf[4] < 0 || pLength.get() > buf.length - buf[4]) return output;
				
				iRead = ResourceUtils.readIntoBuffer(_isData, buf, buf[4], pLength.get());
				if (iRead < pLength.get()) return output;
				// ack login
				_osData.write(DATA_ACK);
					
				if (_bSendAck)
				{
					buf = readBlockHeader(_isData, pLength);
					if (buf == null || 
						buf[0] != 'C' || buf[1] != 'T' || buf[2] != 'R' || buf[3] != 'L'
					) return output;
					if (buf[4] < 0 || pLength.get() > buf.length - buf[4]) return output;
					
					iRead = ResourceUtils.readIntoBuffer(_isData, buf, buf[4], pLength.get());
					if (iRead < pLength.get()) return output;
					// ack second control block
					_osData.write(DATA_ACK);
				}
			}
			
			if (_sData != null)
			{
				// At most 20 blocks are read per call, so a stream carrying no video block returns
				// null instead of looping.
				int iBlockCount = 20;
				while (iBlockCount > 0) {
					iBlockCount--;
					if (Thread.currentThread().isInterrupted()) break;
					
					buf = readBlockHeader(_isData, pLength);		
					if (buf == null) break;
					
					// video data
					if (buf[0] == 'V' && buf[1] == 'I' && buf[2] == 'D' && buf[3] == 'E')
					{
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						// The payload length bounds the decode, leaving the stream at the start of
						// the next block.
						output = WebCamUtils.readBitmapFromInputStream(_isData, false, iScaleDown, null, null, pLength.get());
						
						break;
					}
					// audio
					else if (buf[0] == 'A' && buf[1] == 'U' && buf[2] == 'D' && buf[3] == 'I')
					{
						// The codec is fixed by the first audio block naming MPCM or G711; any
						// other name leaves it null, so a later block can still set it.
						if (_audioEncoding == null)
						{
							// codec name at offset 16: MPCM or G711
							if (buf[16] == 'M' &&
								buf[17] == 'P' &&
								buf[18] == 'C' &&
								buf[19] == 'M'
							) {
								_audioEncoding = AudioPushBlocks.ENCODING.PCM_16BIT;
							}
							else
							if (buf[16] == 'G' &&
								buf[17] == '7' &&
								buf[18] == '1' &&
								buf[19] == '1'
							) {
								_audioEncoding = AudioPushBlocks.ENCODING.G711;
							}
						}
						
						synchronized (_audioLock)
						{
							// With no playback open, or a block too large for the playback buffer,
							// the payload is skipped so reading stays aligned with block
							// boundaries.
							if (_audio == null)
							{
								iRead = ResourceUtils.skipBytes(_isData, pLength.get());
								if (iRead < pLength.get()) break;
							}
							else
							{
								AudioPushBlocks audio = (AudioPushBlocks)_audio;
								byte[] audioBuf = audio.getPlaybackInBuf();
								if (pLength.get() > audioBuf.length)
								{
									iRead = ResourceUtils.skipBytes(_isData, pLength.get());
									if (iRead < pLength.get()) break;
								}
								else
								{
									iRead = ResourceUtils.readIntoBuffer(_isData, audioBuf, 0, pLength.get());
									if (iRead < pLength.get()) break;
									audio.addPlaybackBlock(audioBuf, 0, pLength.get());
								}
							}
						}
					}
					// skip any other block
					else
					{
						iRead = ResourceUtils.skipBytes(_isData, pLength.get());
						if (iRead < pLength.get()) break;
					}
				}
			}
			// Reached only when there was no exception and no early return; otherwise finally
			// drops the connection.
			bReadDone = true;
		}
		catch (Exception e) {
			Log.e(getClass().getSimpleName(), "failed to get frame", e);
		}
		finally {
			if (!bReadDone) lostFocus();
		}
		
		// The connection is also dropped when hidden, without a frame, or interrupted, so only a
		// visible, successful read keeps it open for the next call.
		if (!bIsVisible ||
			output == null ||
			Thread.currentThread().isInterrupted()
		) lostFocus();
		
		return output;
	}

	/**
	 * Closes the streams and socket and clears the fields, so the next getBitmap reconnects and
	 * logs in.
	 */
	@Override
	public void lostFocus()
	{
		CloseUtils.close(_isData);
		_isData = null;
		CloseUtils.close(_osData);
		_osData = null;
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	/**
	 * Returns null until getBitmap has seen an audio block with a known codec. Playback uses that
	 * codec, and recording goes through a delegate aimed at the camera's speaker CGI path with the
	 * same credentials.
	 */
	@Override
	public AudioStub createAudio()
	{
		AudioPushBlocks output = null;
		if (_audioEncoding != null)
		{
			AudioPushBlocks.ENCODING e =_audioEncoding;
			output = new AudioPushBlocks(e, 0x1024);
			
			String strUrl = m_strUrlRoot + "/dev/speaker.cgi";
			output.setRecordOnlyDelegate(new AudioDlinkAcasSeries.RecordPart(output, strUrl,
				getUsername(), getPassword()));
		}
		return output;
	}
	
	/**
	 * Probes the fixed default port, not the _iStreamPort override.
	 */
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
	
	public static final String CAMERA_ETROVISION_EVxx5x = "Etrovision EVxx5x";
	
	public static final String CAMERA_XTS_IPCAMERA = "XTS IPCAMERA";
}
