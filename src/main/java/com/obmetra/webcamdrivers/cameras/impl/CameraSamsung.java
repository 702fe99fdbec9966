/*
 * Fetches frames from a pan/tilt/zoom network camera either as a continuous MJPEG stream or as
 * single JPEG snapshots. While the view is visible and MJPEG is enabled, getBitmap keeps one
 * socket and input stream open across calls and reads one frame per call; otherwise it closes that
 * stream and downloads a snapshot. lostFocus is the single teardown point, shared by both paths
 * and by failure handling, so the next streaming call reconnects. Movement and zoom commands go to
 * ptz.cgi; key-down requests are bracketed by downCmdStart/downCmdEnd, and key-up stop requests
 * are preceded by upCmdStart(200).
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraSamsung extends CameraInterface.Stub
{
		
	public static final String CAMERA_MAKE_MODEL = "Samsung Camera";
	public static final String CAMERA_SAMSUNG_SNC_B5395 = "Samsung SNC-B5395";
	
	static final String URL_PATH_IMAGE = "/video?submenu=jpg";
	static final String URL_PATH_MJPEG = "/video?submenu=mjpg";
	final static int CAPABILITIES = 271;

	/**
	 * Passed with the response headers to CameraUtils when the stream opens; the returned marker
	 * is what frame reads actually use.
	 */
	final static byte[] END_MARKER = "--Sa".getBytes();
	/**
	 * Non-null only while an MJPEG connection is open; owned by this object and closed in
	 * lostFocus.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	/**
	 * Starts true, so MJPEG is used until setBitOptions says otherwise.
	 */
	boolean _bUseMjpeg = true;
	

	public CameraSamsung(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super( camProvider, strUrlRoot, strUsername, strPassword );
	}


	@Override
	public void setBitOptions(long bitOptions)
	{
		super.setBitOptions( bitOptions );
		// Option bit 32 being set switches streaming off, after which every getBitmap call takes
		// the snapshot path.
		_bUseMjpeg = !isOptionSet( 32L );
	}


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		
		if ( bIsVisible && _bUseMjpeg )
		{
			// The connection is opened lazily and then reused, so consecutive visible calls read
			// successive frames from the same stream.
			if ( _is == null )
			{
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try
				{
					_s = WebCamUtils.createSocketResponse( strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true );
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders( headers, END_MARKER );
				}
				catch (Exception e)
				{
					// Failures are only logged; if _is was never assigned, this call yields null
					// and the next visible call tries to connect again.
					Log.d( TAG, "create mjpeg connection failed", e );
				}
			}
			if ( _is != null )
			{
				int iScaleDown = getScaleState().getScaleDown( bIsVisible );
				try
				{
				// Exceptions while reading are swallowed, leaving bmp null so the check below
				// drops the connection.
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg( _is, false, iScaleDown, endMarker, null, 0 );
				}
				catch (Exception e) { }
				// A missing frame or an interrupted thread closes the stream, so a broken or
				// abandoned connection is not read again.
				if ( bmp == null || Thread.currentThread().isInterrupted() )
					lostFocus();
			}
		}
		else
		{
			// Closing first releases any stream left over from visible mode before switching to
			// one-shot snapshots.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown( bIsVisible );
			bmp = WebCamUtils.loadWebCamBitmapManual( strUrl, getUsername(), getPassword(), iScaleDown );
		}
		
		return bmp;
	}


	@Override
	public void lostFocus()
	{
		// Both references are nulled after closing so getBitmap sees _is == null and opens a fresh
		// connection.
		CloseUtils.close( _is );
		_is = null;
		
		WebCamUtils.close( _s );
		_s = null;
	}


	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// foreground uses mjpeg
		return true;
	}


	@Override
	public String getUrlWebAdmin()
	{
		return m_strUrlRoot + "/live_view.cgi";
	}


	@Override
	public boolean gotoHomePosition()
	{
		// Preset 0 serves as the home position.
		String strUrl = m_strUrlRoot + "/ptz.cgi?movepresetno=0";
		String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
		boolean bSuccess = (strResult != null);
		return bSuccess;
	}


	@Override
	public boolean gotoPreset(int iPresetNumber)
	{
		String strUrl = m_strUrlRoot + "/ptz.cgi?movepresetno=" + iPresetNumber;
		String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
		boolean bSuccess = (strResult != null);
		return bSuccess;
	}


	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String strUrl = null;
		boolean bSuccess = false;
		switch( panDirection )
		{
			case Left :
			strUrl = m_strUrlRoot + "/ptz.cgi?move=left&speed=1";
				break;

			case Right :
			strUrl = m_strUrlRoot + "/ptz.cgi?move=right&speed=1";
				break;

			case Up :
			strUrl = m_strUrlRoot + "/ptz.cgi?move=up&speed=1";
				break;

			case Down :
			strUrl = m_strUrlRoot + "/ptz.cgi?move=down&speed=1";
				break;
		}
		if ( strUrl != null )
		{
			// The start/end pair surrounds the request, and downCmdEnd receives whether the
			// command got a response.
			downCmdStart();

			String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
			if ( strResult != null )
				bSuccess = true;

			downCmdEnd( bSuccess );
		}

		return bSuccess;
	}


	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
		boolean bSuccess = false;
		// One stop command serves every direction, so panDirection is not consulted.
		upCmdStart( 200 );
		
		String strUrl = m_strUrlRoot + "/ptz.cgi?move=stop";
		String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
		bSuccess = (strResult != null);

		return bSuccess;
	}


	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomLevel)
	{
		String strUrl = null;
		boolean bSuccess = false;
		// Only IN and OUT build a URL; any other value sends nothing and returns false.
		switch( zoomLevel )
		{
			case IN :
			strUrl = m_strUrlRoot + "/ptz.cgi?zoom=in";
				break;

			case OUT :
			strUrl = m_strUrlRoot + "/ptz.cgi?zoom=out";
				break;
		}
		if ( strUrl != null )
		{
			downCmdStart();

			String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
			if ( strResult != null )
				bSuccess = true;

			downCmdEnd( bSuccess );
		}

		return bSuccess;
	}


	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoomLevel)
	{
		boolean bSuccess = false;
		// Called before the stop request, as in panKeyUp.
		upCmdStart( 200 );
		
		String strUrl = m_strUrlRoot + "/ptz.cgi?zoom=stop";
		String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
		bSuccess = (strResult != null);

		return bSuccess;
	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strMake, String strModel)
		{
			super( strMake, strModel, CAPABILITIES );
		}

	}

}
