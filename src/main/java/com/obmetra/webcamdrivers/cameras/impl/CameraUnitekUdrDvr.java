/*
 * Streams MJPEG frames from one DVR channel over a socket kept open between calls, and sends
 * preset, pan and zoom commands to the same CGI script. getBitmap opens the stream on first use,
 * reads one frame per call and closes it through lostFocus when the view is hidden or a read
 * fails. _iCamInstance, which getBitmap sets, is the CH value for every control command, so
 * commands sent before the first getBitmap use channel 0.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraUnitekUdrDvr extends CameraInterface.Stub {
	static final String TAG = CameraUnitekUdrDvr.class.getSimpleName();
	static final int CAPABILITIES = 285;
	static final String URL_PATH_MJPEG="/cgi-bin/webapp.cgi?MODE=8&ID=%1$s&PW=%2$s&VER=3000&CH=%3$s";
	public static final String CAMERA_UNITEK_UDR_DVR = "Unitek UDR DVR";
	public static final String CAMERA_UNIMO_UDR_708 = "UNIMO UDR-708";
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("XDH", "XDH CT16", CAMERA_UNITEK_UDR_DVR),
			new CameraProviderInterface.CompatibleMakeModel("Vicon", "Vicon VDR-7xx", CAMERA_UNIMO_UDR_708),
		}; }
	
	static final byte[] END_MARKER = "--Da".getBytes();
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Boundary bytes that separate frames in the stream; they are set when the connection opens
	 * and kept for every later read.
	 */
	byte[] endMarker;
	int _iCamInstance;
		
	public CameraUnitekUdrDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		if (_is == null) {
			// The 1-based camera instance, defaulting to 1, becomes a 0-based index and a one-bit
			// channel mask, e.g. instance "3" gives index 2 and mask 1<<2 = 4.
			_iCamInstance = StringUtils.toint(getCamInstance(), 1)-1;
			int iChannelSelection = 1<<_iCamInstance;

			StringBuilder buf = new StringBuilder();
			// The mask goes into the URL as two bytes, high byte first, e.g. instance 10 gives
			// mask 0x200, sent as bytes 0x02 then 0x00; an index of 16 or more shifts the bit out
			// of both bytes.
			HexUtils.appendHex(buf, (byte)((iChannelSelection >> 8) & 0xFF));
			HexUtils.appendHex(buf, (byte)((iChannelSelection >> 0) & 0xFF));
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded(), buf.toString());
			
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();

				// An HTML reply instead of a stream ends the call with null; only when its first
				// two bytes are both 0xFB is a 401 recorded.
				if (StringUtils.equals(_s.getContentType(), "text/html")) {
					//error if html, probably 401
					int b1 = _is.read();
					int b2 = _is.read();
					if ((byte)b1 == (byte)0xFB && (byte)b2 == (byte)0xFB) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
					return null;
				}
				
				List<Header> headers = _s.getResponseHeadersMap();
				// END_MARKER is passed along with the response headers when the frame boundary is
				// worked out.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if (_is != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch (Exception e) {}
			
			// Closing here when hidden, when no frame was read or when interrupted makes the next
			// call open a fresh connection.
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		
		return output;
	}
	
	@Override
	public void lostFocus() {
		// Both the stream and the socket response are closed and nulled so getBitmap reconnects on
		// its next call.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
		
	@Override
	public boolean gotoPreset(int iPresetIndex) {
		// The preset index follows "9g" in REQ, e.g. preset 3 on index 2 sends CH=2 and REQ=9g3;
		// true is returned whatever the reply.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=9g%2$d", _iCamInstance, iPresetIndex);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean panKeyDown(PanDirection direction) {
		boolean output = false;
		String strPath = null;
		// Each direction maps to a REQ code from 4 to 7; any other direction leaves strPath null
		// and the method returns false without sending.
		switch (direction)
		{
			case Right:
				strPath = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=4";
				break;
			case Left:
				strPath = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=5";
				break;
			case Up:
				strPath = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=6";
				break;
			case Down:
				strPath = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=7";
				break;
			default:
		}
		if (strPath != null) {
			// downCmdStart and downCmdEnd bracket the request, and output is set to true once a
			// direction matched, whatever the reply.
			downCmdStart();
			String strUrl = m_strUrlRoot + String.format(strPath, _iCamInstance);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
			downCmdEnd(output);
		}
		return output;
	}
	
	@Override
	public boolean panKeyUp(PanDirection direction) {
		// upCmdStart(200) runs before the stop request, REQ=8, which is also the one zoomKeyUp
		// sends.
		upCmdStart(200);
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=8", _iCamInstance);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction) {
		boolean output = false;
		String strPath = null;
		// IN sends REQ=1 and OUT sends REQ=0; any other value sends nothing and returns false.
		switch (direction)
		{
			case IN:
				strPath = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=1";
				break;
			case OUT:
				strPath = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=0";
				break;
			default:
		}
		if (strPath != null) {
			downCmdStart();
			String strUrl = m_strUrlRoot + String.format(strPath, _iCamInstance);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
			downCmdEnd(output);
		}
		return output;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM direction) {
		// Zoom stops with the same REQ=8 request used to stop panning.
		upCmdStart(200);
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=8", _iCamInstance);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean needsPossibleDeinterlace() { return true; }
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
