/*
 * Shows snapshots from a fixed URL and moves a dome by wrapping 7-byte serial control packets in
 * the encoder's binary messages, sent over one TCP connection to the URL root. On first use,
 * sendPelcoD connects and sends LOGIN, then the credential message HEADER built in the
 * constructor; it keeps the socket in _socketSpectra and the key from the first reply in
 * _keySpectra for later commands. Any failure, and lostFocus, close the socket, so the next
 * command reconnects and logs in again. The key-down methods start motion, and both key-up methods
 * send an all-zero command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A Pelco Spectra dome (Pelco-D address = Ch.#) behind a PelcoNet encoder: /snap.jpg images, ptz as Pelco-D
 * packets through the encoder's transparent serial port on its rcp control connection (the url's port).
 * Each message is a 20 byte rcp header (key at [11]) and its payload; each reply is 24 bytes.
 */
public class CameraPelcoNetWithSpectra extends CameraStubMjpeg
{
	static final int CAPABILITIES = 33037;

	static final String URL_PATH_IMAGE = "/snap.jpg";

	// connect; the reply holds the session key at [11]
	final static byte[] LOGIN = { 0x03, 0x00, 0x00, 0x14, (byte) 0xff, (byte) 0xaa, 0x08, 0x30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	// the login body before the "+user:password+" string
	final static byte[] LOGIN_BODY = { 0x04, 0x00, 0x00, 0x00, 0x00, 0x0f, 0x00, 0x0c, 0x01, (byte) 0xc0, 0x01, (byte) 0xc1, 0x01, (byte) 0xc2, 0x01, (byte) 0xc3,
		(byte) 0xff, 0x03, (byte) 0xff, (byte) 0xcc, (byte) 0xff, 0x0d, 0x09, 0x13, 0x09, 0x26, 0x09, (byte) 0x85, 0x00, 0x2e, 0x09, (byte) 0xca };
	// write to the transparent serial port, no data yet; [3] total and [19] payload length, key at [11]
	final static byte[] HEADER2 = { 0x03, 0x00, 0x00, 23, (byte) 0xff, (byte) 0xdd, 0x0c, 0x31, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 3, 0, 0, 0 };
	// login with the user's credentials
	final byte[] HEADER;

	/**
	 * Speed for every pan and tilt move, put in data 1 for pan and in data 2 for tilt.
	 */
	final static int PAN_SPEED = 0x20;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Enter the dome's Pelco-D address in Ch.# field.";
		}
	}

	/**
	 * Created by sendPelcoD and closed and nulled by closeSpectra; null means the next command
	 * must connect and log in first.
	 */
	Socket _socketSpectra;
	/**
	 * Copied from byte 11 of the connect reply and written into byte 11 of every command message
	 * of that session.
	 */
	byte _keySpectra;

	public CameraPelcoNetWithSpectra(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		// A null username or password becomes empty, so the bytes always form '+user:password+' in
		// the platform default charset.
		byte[] credentials = ("+" + (strUsername != null ? strUsername : "") + ":" + (strPassword != null ? strPassword : "") + "+").getBytes();
		int iPayload = LOGIN_BODY.length + credentials.length;
		// The message is a 20-byte header plus the payload; e.g. user 'a' and password 'b' give 5
		// credential bytes, a payload of 32+5=37 and a total of 57.
		HEADER = new byte[20 + iPayload];
		// Sets only the first eight bytes, with the total length split into bytes 2 and 3 with the
		// high byte first; bytes 8 to 17 stay 0 from the new array.
		System.arraycopy(new byte[] { 0x03, 0x00, (byte) ((20 + iPayload) >> 8), (byte) (20 + iPayload), (byte) 0xff, 0x00, 0x0c, 0x31 }, 0, HEADER, 0, 8);
		// The payload length goes into bytes 18 and 19 in the same order, e.g. 37 gives 0 and 37.
		HEADER[18] = (byte) (iPayload >> 8);
		HEADER[19] = (byte) iPayload;
		System.arraycopy(LOGIN_BODY, 0, HEADER, 20, LOGIN_BODY.length);
		System.arraycopy(credentials, 0, HEADER, 20 + LOGIN_BODY.length, credentials.length);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	void closeSpectra()
	{
		// Nulling the field after closing it makes the next sendPelcoD open a new session.
		CloseUtils.close(_socketSpectra);
		_socketSpectra = null;
	}

	@Override
	public void lostFocus()
	{
		// Dropping the connection when focus is lost means the next control command logs in again.
		closeSpectra();
		super.lostFocus();
	}

	// sends a Pelco-D packet: sync, address, command 1 and 2, data 1 and 2, checksum
	boolean sendPelcoD(int iCmd2, int iData1, int iData2)
	{
		// The address byte is Ch.# as a number, 1 by default, cut to 8 bits; command 1 is always
		// 0.
		byte[] cmd = { (byte) 0xff, (byte) StringUtils.toint(m_strCamInstance, 1), 0, (byte) iCmd2, (byte) iData1, (byte) iData2, 0 };
		// The checksum is the low 8 bits of the sum of bytes 1 to 5; e.g. address 1 with pan left
		// at speed 0x20 gives 1+0+4+32+0 = 37, or 0x25.
		cmd[6] = (byte) ((cmd[1] & 0xff) + (iCmd2 & 0xff) + (iData1 & 0xff) + (iData2 & 0xff));
		// 64 bytes hold either a 24-byte reply or the 30-byte command message.
		byte[] buf = new byte[64];
		try
		{
			if (_socketSpectra == null)
			{
				_socketSpectra = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream is = _socketSpectra.getInputStream();
				OutputStream os = _socketSpectra.getOutputStream();
				os.write(LOGIN);
				// The connect reply must be a full 24 bytes whose first byte is 0x03; otherwise
				// the exception leads to the catch, which closes the socket.
				if (ResourceUtils.readIntoBuffer(is, buf, 0, 24) < 24 || buf[0] != 0x03)
					throw new IOException("connect refused");
				// The key is taken from the connect reply before the credential message is sent,
				// so each later command can carry it.
				_keySpectra = buf[11];
				os.write(HEADER);
				if (ResourceUtils.readIntoBuffer(is, buf, 0, 24) < 24)
					throw new IOException("login refused");
			}
			// buf also received the replies, so the HEADER2 template is copied in again for every
			// message before the key and packet are added.
			System.arraycopy(HEADER2, 0, buf, 0, HEADER2.length);
			buf[11] = _keySpectra;
			System.arraycopy(cmd, 0, buf, HEADER2.length, cmd.length);
			// Byte 3 gets the total 23+7 = 30 and byte 19 the payload 3+7 = 10; both fit in one
			// byte because the packet is always 7 bytes.
			buf[3] = (byte) (HEADER2.length + cmd.length);
			buf[19] = (byte) (3 + cmd.length);
			_socketSpectra.getOutputStream().write(buf, 0, HEADER2.length + cmd.length);
			// Each command waits for a full 24-byte reply before returning true; the reply's
			// content is not checked.
			if (ResourceUtils.readIntoBuffer(_socketSpectra.getInputStream(), buf, 0, 24) < 24)
				throw new IOException("no reply");
			return true;
		}
		catch (Exception e)
		{
			// Any exception, including the refusals thrown above, closes the socket and returns
			// false, so the next call starts a new session.
			closeSpectra();
			return false;
		}
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		// Each direction sets its own bit in command 2; pan puts the speed in data 1 and tilt puts
		// it in data 2.
		switch (pan)
		{
		case Left: return sendPelcoD(0x04, PAN_SPEED, 0);
		case Right: return sendPelcoD(0x02, PAN_SPEED, 0);
		case Up: return sendPelcoD(0x08, 0, PAN_SPEED);
		case Down: return sendPelcoD(0x10, 0, PAN_SPEED);
		}
		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// Stop is a packet with every command and data byte 0, whatever direction was pressed.
		return sendPelcoD(0, 0, 0);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		return sendPelcoD(dir == CameraInterface.ZOOM.IN ? 0x20 : 0x40, 0, 0);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		return sendPelcoD(0, 0, 0);
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number goes unchanged into data 2 and is cut to 8 bits.
		return sendPelcoD(0x07, 0, iPreset);
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		// Storing uses the same layout as gotoPreset with its own command value, so the same
		// number reaches the same preset.
		return sendPelcoD(0x03, 0, iPreset);
	}
}
