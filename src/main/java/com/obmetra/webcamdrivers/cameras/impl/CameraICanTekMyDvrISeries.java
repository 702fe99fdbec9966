/*
 * Fetches still frames from a DVR web port by trying three URL schemes in turn. The first scheme
 * keeps a server-push connection open, the second requests a snapshot page on every call, and the
 * third requests a per-channel JPEG. getBitmap probes them in that order and then sticks with
 * whichever first returned a bitmap. The push scheme keeps its open response in _s between calls,
 * and lostFocus closes it. The JPEG scheme shares a static map of last-requested channels across
 * all instances and serialises its loads on the class lock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class CameraICanTekMyDvrISeries extends CameraInterface.Stub
{
	/////////////////////////////////////////////////////////////////////////////////
	public static final String CAMERA_ICANTEK_MUDVR_I = "ICanTek myDVR I Series";
	public static final String CAMERA_CCTVHOTDEALS_9008_WEB = "CCTVHotDeals H9008 w/ Web Port";	
	public static final String CAMERA_COVISEC_ALD_400HK = "CoviSec ALD-400HK w/ Web Port";	
	public static final String CAMERA_DEFENDER_DVR_WEB = "Defender SN301-8CH w/ Web Port";	
	public static final String CAMERA_GADSPOT_DVR_WEB = "Gadspot GS2002 DVR w/ Web Port";	
	public static final String CAMERA_IKONIC_IKE_D9004_WEB = "IKONIC IKE-D9004 w/ Web Port";	
	public static final String CAMERA_KGUARD_KG_WEB = "KGuard KG-SHA108 w/ Web Port";
	public static final String CAMERA_LTS_LTD_WEB = "LTS LTD2294HM w/ Web Port";	
	public static final String CAMERA_NIGHTOWL_DVR_WEB = "Night Owl FS DVR w/ Web Port";
	public static final String CAMERA_QSEE_DVR_WEB = "Q-See DVR w/ Web Port";
	public static final String CAMERA_RAYSHARP_DVR_WEB = "RaySharp H264 DVR w/ Web Port";
	public static final String CAMERA_SVAT_DVR_WEB = "SVAT DVR w/ Web Port";
	public static final String CAMERA_SWANN_DVR_WEB = "Swann DVR w/ Web Port";
	public static final String CAMERA_ZMODO_DVR_WEB = "Zmodo DVR w/ Web Port";

	/////////////////////////////////////////////////////////////////////////////////
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// Maps other make and model labels onto two of this class's model strings, so those
		// devices are served by this driver.
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel("Rosewill", "Rosewill RSVA-1101 w/Web Port", CAMERA_ICANTEK_MUDVR_I),
				new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann DVR8-2500", CAMERA_SWANN_DVR_WEB),
		};
	}		
	
	/////////////////////////////////////////////////////////////////////////////////
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(
				String strCategory, 
				String strModel
		)
		{
			// The same CAPABILITIES value is passed for every model this provider is built for.
			super(
					strCategory, 
					strModel, 
					CAPABILITIES
			);
		}

	}
	
	/////////////////////////////////////////////////////////////////////////////////					
	public CameraICanTekMyDvrISeries(
			CameraProviderInterface provider,
			String strUrlRoot, 
			String strUsername, 
			String strPassword
	)
	{
		super(
				provider,
				strUrlRoot,
				strUsername,
				strPassword
		);
		
		// The map is static and created lazily here, so at least one instance must be constructed
		// before getBitmap2 runs.
		if ( g_lastCamInstance == null )
			g_lastCamInstance = new HashMap<String, String>();			
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	static final int CAPABILITIES = 17;
	
	/////////////////////////////////////////////////////////////////////////////////
	static final String URL_PATH_IMAGE0 = "/snapshot.html?ch=%1$d";	
	/**
	 * The open push response, kept across getBitmap0 calls until lostFocus closes it and sets it
	 * to null.
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame delimiter read from the headers of the current _s, so it is replaced whenever the
	 * connection is reopened.
	 */
	byte[] endMarker;
	static final String URL_PATH_IMAGE1 = "/snapshot_m.html?ch=%1$d";
	static final String URL_PATH_IMAGE2 = "/stillimg%1$s.jpg";
	
	/**
	 * -1 means not yet probed; getBitmap sets it to 0, 1 or 2 and no shown code sets it back to
	 * -1.
	 */
	int _iImagePath = -1;

	/////////////////////////////////////////////////////////////////////////////////
	// this version uses server push http - must be careful with caching.
	public Bitmap getBitmap0(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Converts the configured instance to a zero-based channel, e.g. instance "3" requests
		// ch=2.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;					
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE0, iCamInstance);
		Bitmap rc = null;
		
		// The connection is opened only when none is held, so successive calls read successive
		// frames from one stream.
		if (_s == null)
		{
			try
			{
				_s = WebCamUtils.createSocketResponse(
						strUrl, 
						getUsername(), 
						getPassword(), 
						null, // log
						WebCamUtils.READ_TIMEOUT, 
						null, // proxy 
						true // basic
				);
			
				List<Header> headers = _s.getResponseHeadersMap();				
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, CameraInterface.END_MARKER_BINARY);
			}
			catch (Exception ex)
			{
				// On failure _s stays null, so this call returns null and, on the first probe,
				// getBitmap moves on to the next scheme.
				Log.d(TAG, "create mjpeg connection failed", ex);
			}
		}								

		if (_s != null)
		{
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			try
			{
				InputStream is = _s.getInputStream();
				rc = WebCamUtils.readBitmapFromInputStreamMjpeg(is, false, iScaleDown, endMarker, null, 0);
				
				if (rc != null)
				{
					// Consumes one byte after the frame; any byte other than 'J' closes the
					// stream, so the next call reconnects.
					int c = is.read();
					if (c != 'J')
						lostFocus();
				}
			}
			catch (Exception e)
			{
				
				lostFocus();
			}
			
			// Closes the stream when no frame arrived, the view is hidden, or the thread was
			// interrupted, so no socket stays open between such calls.
			if (rc == null || !bIsVisible || Thread.currentThread().isInterrupted())
				lostFocus();
		}
		
		return rc;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	@Override
	public void lostFocus()
	{
		// After this, getBitmap0 opens a new connection and re-reads the end marker on its next
		// call.
		WebCamUtils.close(_s);
		_s = null;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// this version just hammers the main jpeg path
	public Bitmap getBitmap1(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;					
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE1, iCamInstance);
		// One plain request per call with no state kept between calls.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap rc = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		return rc;
	}

	/////////////////////////////////////////////////////////////////////////////////
	static HashMap<String, String> g_lastCamInstance;
	public Bitmap getBitmap2(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap rc = null;
		
		try
		{	
			// use http v 1.1 for this path
			WebCamUtils.setThreadLocalHttpVersion("1.1");
			
			// Class-wide lock, so instances sharing a DVR cannot interleave their loads or their
			// updates to the shared map.
			synchronized(CameraICanTekMyDvrISeries.class) {
				
				String camInstance = getCamInstance();
				String lastCamInstance = g_lastCamInstance.get(m_strUrlRoot);
				
				// Unlike the other schemes, the instance string is used as it stands, e.g. "2"
				// gives /stillimg2.jpg.
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE2, (Object)camInstance);
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				rc = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				
				if (lastCamInstance == null || !lastCamInstance.equals(camInstance)) // camera instance has changed, keep loading images to try and force reset
				{
					// The map is updated before the burst, so the first call for a URL root and
					// each later channel switch trigger a burst once.
					g_lastCamInstance.put(m_strUrlRoot, camInstance);
					
					if (rc != null)
					{
						long lStart = System.currentTimeMillis();
						
						for (;;)				
						{					
							// Reloads for up to 1500 ms from the start of the burst; rc holds
							// whatever the last load returned, which may be null.
							if (System.currentTimeMillis() - lStart >= 1500)
								break;					
							
							rc = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
							
							// Checked after each load, so an interrupt ends the burst after at
							// most one more request.
							if (Thread.currentThread().isInterrupted())
								break;
						}
					}
				}
			}
		}
		finally
		{		
			WebCamUtils.setThreadLocalHttpVersion("1.0");
		}
		
		return rc;		
	}
		
	/////////////////////////////////////////////////////////////////////////////
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap rc = null;
		
		// Probe order is push stream, then snapshot page, then still JPEG; a null from all three
		// leaves the path unset, so the next call probes again.
		if (_iImagePath < 0) {
			rc = getBitmap0(iScreenWidth, iScreenHeight, bIsVisible);
			
			if (rc != null)
				_iImagePath = 0;
			else {				
				rc = getBitmap1(iScreenWidth, iScreenHeight, bIsVisible);
					
				if (rc != null)
					_iImagePath = 1;
				else {				
					rc = getBitmap2(iScreenWidth, iScreenHeight, bIsVisible);
										
					if (rc != null)
						_iImagePath = 2;
				}
			}
		}		
		else {
			// Once a scheme is chosen, a later null result is returned as is and does not trigger
			// a new probe.
			switch (_iImagePath) {
			case 0: rc = getBitmap0(iScreenWidth, iScreenHeight, bIsVisible); break;
			case 1: rc = getBitmap1(iScreenWidth, iScreenHeight, bIsVisible); break;
			case 2: rc = getBitmap2(iScreenWidth, iScreenHeight, bIsVisible); break;
			}
		}
		
		return rc;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

}
