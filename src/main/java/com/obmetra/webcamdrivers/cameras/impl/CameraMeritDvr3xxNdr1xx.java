/*
 * Reads frames for one DVR channel from an MJPEG HTTP stream that stays open across getBitmap
 * calls. setCamInstance turns the one-based instance into a two-digit, zero-based channel that
 * fills the /getimage path, so it must run before the first getBitmap. lostFocus closes the stream
 * whenever a read yields no frame, the view is hidden or the thread is interrupted, and the next
 * call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraMeritDvr3xxNdr1xx extends CameraInterface.Stub
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCameraCategory, String strCameraMakeModel)
		{
			super(strCameraCategory, strCameraMakeModel, CAPABILITIES);
		}
	}

	public final static String CAMERA_MERIT_DVR3XX_NDR1XX = "Merit Lilin DVR3xx/NDR1xx";
	public final static String CAMERA_MERIT_DVR5XX = "Merit Lilin DVR5xx";

	final static int CAPABILITIES = 17;
	/**
	 * Two-character channel text for the URL, e.g. "00".
	 */
	String m_strRealCamInstance;

	final static String URL_PATH_MJPEG = "/getimage%1$s";

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	public CameraMeritDvr3xxNdr1xx(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		int iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
		// Pads values below 10 to two digits: instance "1" gives "00", "5" gives "04" and "11"
		// gives "10".
		m_strRealCamInstance = (iCamInstance > 9 ? "" : "0") + iCamInstance;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;
		{
			// A null _s marks that no connection is open, so the stream is set up again.
			if (_s == null)
			{
				String strUrl;
				strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_strRealCamInstance);
				try
				{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					
					// skip the first 160 bytes
					byte[] buf = ResourceUtils.getReadBuf();
					// Only a negative count aborts setup; a shorter read is accepted.
					int iRead = ResourceUtils.readIntoBuffer(_is, buf, 0, 160);
					if (iRead < 0)
						return null;

				}
				catch (Exception ex)
				{
					// If createSocketResponse throws, _s stays null, so the block below is
					// skipped, this call returns null and the next call tries again.
					Log.d(TAG, "create mjpeg connection failed", ex);
				}
			}
			if (_s != null)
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
			}
		}
		
		return bitmap;
	}

	@Override
	public void lostFocus()
	{
		// Clearing both fields makes the null check on _s start a new connection next time.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
}
