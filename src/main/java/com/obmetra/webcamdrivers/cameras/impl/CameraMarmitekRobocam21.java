/*
 * Reads frames from a camera's MJPEG stream and falls back to single JPEG snapshots when streaming
 * cannot be used. The stream connection in _s and _is is kept between getBitmap calls, its
 * frame-boundary bytes come from the response headers, and lostFocus closes both. If opening the
 * stream throws, or a newly opened stream yields no frame, m_bUseMjpeg becomes false and this
 * object uses snapshot URLs from then on. Everything else is inherited from the TrendNet camera
 * class it extends.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraMarmitekRobocam21 extends CameraTrendNetIp410n422Series
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCameraCategory, String strCameraMakeModel)
		{
			super(strCameraCategory, strCameraMakeModel, CAPABILITIES);
		}
	}

	public final static String CAMERA_MARMITEK_ROBOCAM21 = "Marmitek IP RoboCam 21";

	public final static String CAMERA_MARMITEK_ROBOCAM_1011_X41 = "Marmitek IP RoboCam 10/11/541/641";
	public final static String CAMERA_MARMITEK_IP_EYE_ANYWHERE = "Marmitek IP Eye Anywhere";

	public final static String CAMERA_ALINK_IPC1 = "A-Link IPC1";
    public final static String CAMERA_ALINK_IPC2 = "A-Link IPC2";
	public final static String CAMERA_AIRLINK_500 = "Airlink AICN500 Series";
	public final static String CAMERA_AIRLINK_747 = "Airlink SkyIPCam 747 Series";
	
	public final static String CAMERA_TRENDNET_TV_VS1P = "TRENDnet TV-VS1P";
	public final static String CAMERA_C54NETCAM2 = "Conceptronic C54NETCAM2";
	public final static String CAMERA_FITI_CS1300 = "Fitivision CS1300";
	public final static String CAMERA_MICRONET_SP5521 = "Micronet SP5521";
	public final static String CAMERA_ALLNET_2281 = "Allnet 2281";
	public final static String CAMERA_DIGICOM_100W = "Digicom 100W";
	public final static String CAMERA_DLINK_DCS_935 = "DLink DCS-935";
	public final static String CAMERA_SWANN_IP3G_1000 = "Swann IP-3G ConnectCam 1000";
	
	final static int CAPABILITIES = 21007;
	
	final static String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	final static String URL_PATH_MJPEG = "/cgi/mjpg/mjpeg.cgi";

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Frame end marker taken from the stream's response headers, with END_MARKER passed in as the
	 * default.
	 */
	byte[] endMarker;
	/**
	 * Starts true, and this class only ever sets it to false, so the switch to snapshots lasts for
	 * the object's life.
	 */
	boolean m_bUseMjpeg = true;

	public CameraMarmitekRobocam21(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_DLINK_DCS_935.equals(strMakeModel))
		{
		    // Only the DCS-935 model gets _iMdOnOffType set to 1; other models keep the inherited
		    // value.
		    _iMdOnOffType = 1;
		}
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;
		if (m_bUseMjpeg)
		{
			boolean bNewConn = false;
			// A null _is means no stream is open, so a new one is made; bNewConn records this for
			// the fallback check below.
			if (_is == null)
			{
				bNewConn = true;
				String strUrl;
				strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try
				{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception ex)
				{
					Log.d(TAG, "create mjpeg connection failed", ex);
					// _is stays null, so this call returns null and the next call uses snapshots.
					m_bUseMjpeg = false;
				}
			}
			if (_is != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try
				{
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,
							false, // bCollectDebugDataIfFrameTypeNotProperlyFound
							iScaleDown,
							endMarker,
							null,
							0
							);
				}
				catch (Exception ex)
				{
				}
				// The only way MJPEG (a continuous stream) works is if we completely disconnect
				// if the bitmap is null (corrupted or thread interrupted)
				if ((! bIsVisible) || (bitmap == null) || (Thread.currentThread().isInterrupted()))
				{
					lostFocus();
				}
				if (bNewConn && (bitmap == null))
				{
					// A stream that opened but gave no first frame is treated as unusable. Because
					// the flag is now false, the recursive call goes straight to the snapshot
					// branch and recurses only once. Example: the first call opens the stream,
					// reads null, closes it, then loads /cgi/jpg/image.cgi in the same call.
					m_bUseMjpeg = false;
					if (! Thread.currentThread().isInterrupted())
						bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		else
		{
			// Closes any leftover stream before fetching a single snapshot.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl,
					getUsername(), getPassword(), iScaleDown);
		}
		
		return bitmap;
	}

	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	/**
	 * The same getBitmap path serves both background and foreground requests.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return false;
	}
}
