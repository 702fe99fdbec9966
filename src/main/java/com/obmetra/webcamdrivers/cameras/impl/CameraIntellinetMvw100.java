/*
 * Streams frames from an Intellinet MVW100 over a raw socket instead of HTTP. The first getBitmap
 * call fetches the applet page and pulls the image port, ID and password from its parameters. It
 * then connects and runs a login handshake. Later calls reuse the open socket to request and
 * decode one JPEG each. The socket and its input stream are state shared between calls. lostFocus
 * closes and nulls both, so the next getBitmap repeats the whole handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraIntellinetMvw100 extends CameraInterface.Stub
{
	public final static String CAMERA_INTELLINET_MVW100 = "Intellinet MVW100";

	static final int CAPABILITIES = 1;

	Socket _controlSocket;

	InputStream _is;

	public CameraIntellinetMvw100(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Finds the parameter by its name text, then returns the text from the value= position after
	 * it up to the next '>'. The value= position is as reported by StringUtils.indexOf. Returns
	 * null when the name is absent.
	 */
	public static String getAppletParam(String str, String strNameLineItem)
	{
		String strResult = null;
		int iNameFind = str.indexOf(strNameLineItem);
		if (iNameFind >= 0)
		{
			int iValueBegin = StringUtils.indexOf(str, "value=", iNameFind, true);
			int iValueEnd = str.indexOf(">", iValueBegin);
			strResult = str.substring(iValueBegin, iValueEnd);
		}
		return strResult;
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		if (_controlSocket == null)
		{
			String strUrl = m_strUrlRoot + "/web/main_applet.asp";
			ArrayList<Header> alHeaders = new ArrayList<Header>();
			// The page is fetched without credentials; only these cookie values go with the
			// request.
			alHeaders.add(new Header("Cookie", "mainauthority=image_viewing_authority; viewmode=applet; behindfirewall=off"));
			String str = WebCamUtils.loadWebCamTextManual(strUrl, null, null, alHeaders, 15000);
			if (str == null)
			{
				return null;
			}

			String strImageTransferPort = getAppletParam(str, "name=ImageTransferPort");
			String strID = getAppletParam(str, "name=ID");
			String strPASSWORD = getAppletParam(str, "name=PASSWORD");
			if (strImageTransferPort == null || strID == null || strPASSWORD == null)
			{
				return null;
			}
			// The port read from the page is only a fallback. A "Stream" port override replaces
			// it; that is the one override name the provider declares.
			int iPort = Integer.parseInt(strImageTransferPort);

			try
			{
				// look for overrides
				iPort = StringUtils.toint(getPortOverrides().get("Stream"), iPort);

				strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);
				_controlSocket = WebCamUtils.createSocketAndConnect(strUrl, iPort, WebCamUtils.CONN_TIMEOUT, 15000);
				_is = _controlSocket.getInputStream();
				if (!_is.markSupported())
				{
					// Wrapping gives the stream mark and reset support when the socket stream
					// lacks it.
					_is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
				}
				byte buf[] = ResourceUtils.getReadBuf();
				OutputStream os = _controlSocket.getOutputStream();

				// The camera sends first. Its 4-byte greeting must begin with "01", or no frame is
				// read.
				int i = ResourceUtils.readIntoBuffer(_is, buf, 0, 4);
				if (i < 0)
				{
					return null;
				}
				if (!(buf[0] == '0' && buf[1] == '1'))
				{
					return null;
				}

				// The login packet is 48 bytes: "0300" at the start, ID bytes from offset 16,
				// password bytes from offset 32, and zeros elsewhere.
				Arrays.fill(buf, 0, 48, (byte) 0);
				buf[0] = '0';
				buf[1] = '3';
				buf[2] = '0';
				buf[3] = '0';
				byte strIdBytes[] = strID.getBytes();
				System.arraycopy(strIdBytes, 0, buf, 16, strIdBytes.length);
				strIdBytes = strPASSWORD.getBytes();
				System.arraycopy(strIdBytes, 0, buf, 16 + 16, strIdBytes.length);

				os.write(buf, 0, 48);

				i = ResourceUtils.readIntoBuffer(_is, buf, 0, 4);
				// The reply's second byte must be '3'. If it is not, the connection is closed so
				// the next call starts over.
				if (i < 0 || buf[1] != '3')
				{
					lostFocus();
					return null;
				}

			} catch (Exception e)
			{
				lostFocus();
				return null;
			}
		}
		if (_controlSocket != null)
		{
			try
			{
				OutputStream os = _controlSocket.getOutputStream();

				// Each frame is requested by writing "0110". It is then read up to the binary end
				// marker and scaled down by the current scale state.
				os.write("0110".getBytes());
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, END_MARKER_BINARY, null, 0);

				// skip the extra data the camera sends after each frame
				ResourceUtils.skipBytes(_is, 5000);

			} catch (Exception e)
			{
			}
			// The connection is dropped when the view is hidden, when the thread was interrupted,
			// or when no frame was decoded. A swallowed exception also leaves bitmap null, so it
			// drops the connection too.
			if (!bIsVisible || bitmap == null || Thread.currentThread().isInterrupted())
			{
				lostFocus();
			}
		}
		return bitmap;
	}

	public void lostFocus()
	{
		CloseUtils.close(_is); // _is comes from _controlSocket, so close it first
		_is = null;
		CloseUtils.close(_controlSocket);
		_controlSocket = null;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strName)
		{
			super(strCategory, strName, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Make sure the data/streaming port is also accessible.";
		}

		@Override
		public int getPortOverrideCount()
		{
			// A single port override is exposed, and its name "Stream" is the key that getBitmap
			// looks up.
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex)
		{
			return "Stream";
		}
	}

}
