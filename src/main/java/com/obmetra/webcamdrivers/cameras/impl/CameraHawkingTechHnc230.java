/*
 * Fetches frames from the camera over a raw TCP socket on the fixed data port. It does not use
 * HTTP. getBitmap opens the socket lazily, keeps it in fields so later calls can reuse it, and
 * sends a short header to ask for data. It skips a 4-byte reply, sends the header again, and then
 * decodes one JPEG frame. lostFocus closes the socket and clears the field. getBitmap calls it
 * after any failed or invisible fetch, so the next call reconnects from scratch.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraHawkingTechHnc230 extends CameraInterface.Stub
{
	static final int CAPABILITIES					= 1;

	static final int DEFAULT_PORT					= 4321;
	
	public static final String CAMERA_HAWKING_HNC230 			= "Hawking Tech HNC230";
	public static final String CAMERA_HAWKING_HNC210 			= "Hawking Tech HNC210";
	
	static final String TAG = CameraHawkingTechHnc230.class.getSimpleName();

	/**
	 * This request header is written twice for each frame: once before the 4-byte reply is
	 * skipped, and once before the image is read.
	 */
	static final byte[] DATA_HEADER = { '0', '1', '1', '0', 0x0D, 0x0A };
	
	/**
	 * The socket and its input stream are shared between getBitmap and lostFocus. A null socket
	 * means the next getBitmap call must reconnect.
	 */
	Socket _sData;	
	InputStream isData;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "The default Data Port is " + DEFAULT_PORT + ".";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return(CameraProviderInterface.PROTOCOL.CUSTOM_PORT);
		}
		
		@Override
		public String getPortLabel()
		{
			return("Data Port");
		}

		@Override
		public int getDefaultPort()
		{
			return(DEFAULT_PORT);
		}
	}

	public CameraHawkingTechHnc230(CameraProviderInterface caller, String strUrlRoot, String strUsername, String strPassword)
	{
		super(caller, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		byte [] tabBuf = null;
		OutputStream osData;
		Bitmap bmpNew = null;
		try
		{
			tabBuf = ResourceUtils.getReadBuf();
			int iRead;
			
			if (_sData == null)
			{
				// Connects to DEFAULT_PORT on the host from m_strUrlRoot, using the shared connect
				// and read timeouts.
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, 
					WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				isData = _sData.getInputStream();
				// Wraps the socket stream in a buffer of READBUF_SIZE when the stream lacks mark
				// support, so the stream given to the bitmap reader supports mark.
				if (!isData.markSupported())
				{
					isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
				}
			}

			osData = _sData.getOutputStream();
			osData.write(DATA_HEADER);

			// The 4 leading bytes of the reply are skipped
			if ((iRead = ResourceUtils.readIntoBuffer(isData, tabBuf, 0, 4)) < 0)
			{
				return(null);
			}

			// The second header must be sent before the image is read. Otherwise the read below
			// would wait for data the camera has not been asked for.
			osData.write(DATA_HEADER);
			
			// When the camera is not visible, the scale state may ask for a smaller decode.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmpNew = WebCamUtils.readBitmapFromInputStream(isData, 
				false, iScaleDown, END_MARKER_BINARY, null, -1);
		}
		catch(Exception ex)
		{
			Log.d(TAG, "failed to get hawking mjpeg", ex);
		}
		finally
		{
			// Closes the socket when no frame was decoded (including after an exception) or the
			// view is hidden. This avoids reusing a stream left partway through a frame.
			if (bmpNew == null || !bIsVisible)
			{
				lostFocus();
			}
		}
		return(bmpNew);
	}

	@Override
	public void lostFocus()
	{
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Probes only the fixed DEFAULT_PORT.
		return(canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true));
	}
}
