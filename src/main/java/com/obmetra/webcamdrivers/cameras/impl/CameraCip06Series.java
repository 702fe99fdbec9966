package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraCip06Series extends CameraInterface.Stub
{
	static final int CAPABILITIES = 269;
	public static final String CAMERA_CIP_06 = "CIP-06";
	public static final String CAMERA_SHIXIN_IP510 = "Shixin IP-510";
	public static final String CAMERA_UNKNOWN_IP06 = "Unknown IP-06";
	/**
	 * Stays 1 until getBaudRate parses an address value from ptz.html.
	 */
	int _iPtzAddress = 1;
	/**
	 * Zero means not yet read, and getBaudRate fetches the page again on every call while it stays
	 * zero.
	 */
	int _iPtzBaud;

 	static final String URL_PATH_MJPEG = "/snapshot.html";
	/**
	 * Frame boundary bytes, derived from the stream's response headers with END_MARKER_BINARY
	 * passed to CameraUtils.getEndMarkerFromHeaders.
	 */
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	public CameraCip06Series(CameraProviderInterface providerFactory, String strUrlRoot, String strUsername, String strPassword)
	{
		super(providerFactory, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		// Connects only when no stream is open. A failed connect is logged and leaves _s null, so
		// this call returns null and the next call retries.
		if (_s == null)
		{
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try
			{
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
			}
			catch(Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if (_s != null)
		{
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try
			{
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				if (output != null)
				{
					// After a frame, the next byte must be 'J'; any other value, including -1 at
					// end of stream, closes the stream so the next call reconnects.
					int ch = _is.read();
					if (ch != 'J')
					{
						lostFocus(); //restart stream
					}
				}
			}
			catch(Exception e)
			{
				lostFocus();
			}
			// The stream is also dropped when the view is hidden, no frame was decoded or the
			// thread was interrupted, so a hidden camera keeps no open connection.
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted())
			{
				lostFocus(); //restart stream
			}
		}
		return output;
	}

	@Override
	public void lostFocus()
	{
		// Nulling both fields is what getBitmap checks to decide whether to reconnect.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	int getBaudRate()
	{
		// If the page can't be loaded, _iPtzBaud stays 0 and is returned as 0, and the next call
		// fetches the page again.
		if (_iPtzBaud == 0)
		{
			String strUrl = m_strUrlRoot + "/ptz.html";
			String strBuffer = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strBuffer != null)
			{
				int iStart = StringUtils.indexOf(strBuffer, "BAUDRATE = \"", 0, true);
				// Only a positive index is used. The value runs from iStart up to the next double
				// quote, with 2400 as the toint fallback.
				if (iStart > 0)
				{
					int iEnd = strBuffer.indexOf('\"', iStart);
					String strBaudRate = strBuffer.substring(iStart, iEnd);
					_iPtzBaud = StringUtils.toint(strBaudRate, 2400);
				}
				iStart = StringUtils.indexOf(strBuffer, "address = ", 0, true);
				if (iStart > 0)
				{
					int iEnd = strBuffer.indexOf(';', iStart);
					String strValue = strBuffer.substring(iStart, iEnd);
					_iPtzAddress = StringUtils.toint(strValue, 1);
				}
			}			
		}
		return _iPtzBaud;
	}
	
	@Override
	public boolean gotoPreset(int iPresetNum)
	{
		// Called first so that _iPtzAddress is parsed before it feeds into the checksum below.
		getBaudRate();
		//trailing byte is the command checksum
		String strVal = Integer.toHexString(0x08 + iPresetNum + (_iPtzAddress - 1));
		// Pads to two hex digits. For example, preset 3 at address 1 gives 0x08 + 3 + 0 = 11,
		// which is hex "b" and becomes "0b".
		if (strVal.length() < 2)
			strVal = "0" + strVal;
		String strUrl = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "0007000" + iPresetNum + strVal;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection panDir)
	{
		boolean output = false;
		String strUrl = null;
		switch (panDir)
		{
			case Left:
				// Concatenation runs left to right, so getBaudRate() runs before _iPtzAddress is
				// read, and the address is already loaded when it is appended.
				strUrl = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "00041f00" + (_iPtzAddress + 0x18 - 1);
				break;
			case Right:
				strUrl = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "00021f00" + (_iPtzAddress + 0x16 - 1);
				break;
			case Up:
				strUrl = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "0008001f" + (_iPtzAddress + 0x1c - 1);
				break;
			case Down:
				strUrl = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "0010001f" + (_iPtzAddress + 0x1e - 1);
				break;
		}
		if (strUrl != null)
		{
			// Reports success whether or not the request got a reply, because the loader's result
			// is ignored.
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
			downCmdEnd(output);
		}
		return output;
	}
	
	static final int MOVE_TIME_OUT = 750;

	@Override
	public boolean panKeyUp(PanDirection panDir)
	{
		// The stop command is sent twice, the result of each request is ignored, and true is
		// always returned.
		upCmdStart(MOVE_TIME_OUT);
		String strUrl = null;
		strUrl = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "000000000" + (_iPtzAddress + 1 - 1);
		int iLoopCount = 2;
		for (int i = 0; i < iLoopCount; i++)
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}	

	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}

	@Override
	public boolean zoomKeyDown(ZOOM zoom)
	{
		boolean output = false;
		String strUrl = null;
		switch (zoom)
		{
			case IN:
				// Uses the same URL layout as panning, differing only in the command bytes and the
				// added constant. Any other ZOOM value sends nothing and returns false.
				strUrl = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "00400000" + (_iPtzAddress + 0x29 - 1);
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "00200000" + (_iPtzAddress + 0x15 - 1);
				break;
		}
		if (strUrl != null)
		{
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
			downCmdEnd(output);
		}
		return output;
	}

	@Override
	public boolean zoomKeyUp(ZOOM zoom)
	{
		// Passes 200 to upCmdStart here, where panKeyUp passes MOVE_TIME_OUT (750).
		upCmdStart(200);
		String strUrl = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "000000000" + (_iPtzAddress + 1 - 1);
		int iLoopCount = 2;
		for (int i = 0; i < iLoopCount; i++)
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String type, String model)
		{
			super(type, model, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "May require admin username/password.";
		}		
	}
}
