/*
 * Streams MJPEG from an i-Catcher console and sends it pan, tilt, zoom and preset commands. Every
 * URL needs a feed id, which getSessionKey scrapes from /feedlist.json by taking the nth id for
 * the configured instance. The id is cached together with its fetch time. It is dropped when
 * resetPaths runs or once it is more than 15 minutes old, so the next request fetches the list
 * again. Each control method builds a /ptz/control.htm URL around the id and reports success only
 * when the response text contains "OK".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraICatcherConsole extends CameraStubMjpeg
{
	/////////////////////////////////////////////////////////////////////////////////
	public static final String CAMERA_ICATCHER_CONSOLE = "i-Catcher Console";
		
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
	public CameraICatcherConsole(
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
	}

	/////////////////////////////////////////////////////////////////////////////////
	static final int CAPABILITIES = 287;

	/////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean gotoHomePosition() {
		boolean rc = false;
		
		String strSessionKey = getSessionKey();
		
		if (strSessionKey != null) {
			// The doubled percent signs produce a literal %7B and %7D, the URL-encoded braces that
			// getSessionKey strips from the id.
			String strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=preset&preset=0", strSessionKey);
			String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strData != null) {			
				rc = strData.contains("OK");
			}
		}
		
		return rc;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean gotoPreset(int iPreset) {
		boolean rc = false;
		
		String strSessionKey = getSessionKey();
		
		if (strSessionKey != null) {
			// The preset number is appended to the format string, e.g. iPreset 3 gives preset=3;
			// gotoHomePosition sends the same request with preset 0.
			String strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=preset&preset="+iPreset, strSessionKey);
			String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strData != null) {			
				rc = strData.contains("OK");
			}
		}
		
		return rc;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	@Override
	void resetPaths(boolean bResetJpeg, boolean bResetMjpeg) {
		// The cached id is cleared first, so the next getSessionKey call fetches the feed list
		// again.
		_strSessionKey = null;
		super.resetPaths(bResetJpeg, bResetMjpeg);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	void resetPathsIfNeeded() {
		// 15*60*1000 is 900000 ms; an id older than that resets both the JPEG and the MJPEG paths,
		// not only the id.
		if (_strSessionKey != null 
			&& System.currentTimeMillis() - _lLastLoginMillis > 15*60*1000) 
			resetPaths(true, true);
	}

	/////////////////////////////////////////////////////////////////////////////////
	String getSessionKey() {		
		resetPathsIfNeeded();
		
		if (_strSessionKey == null) {
			
			String strUrl = m_strUrlRoot + String.format("/feedlist.json?assignto=feeds");
			String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), WebCamUtils.CONN_TIMEOUT);
			if (strData != null) {
				// Zero-based index of the wanted feed, e.g. instance "2" gives 1.
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
					
				Ptr<Integer> pCurr = new Ptr<Integer>();
				pCurr.set(0);
				
				// Runs index+1 times, and pCurr moves past each match, so instance 2 keeps the
				// second id found in the list.
				for (int i=0;i<=iCamInstance; i++) {
					// Takes the text between "id":"{ and the next }, so the stored id has no
					// braces.
					_strSessionKey = StringUtils.getValueBetween(strData, "\"id\":\"{", "}", pCurr);
					// The timestamp is the time of the last lookup, which resetPathsIfNeeded
					// measures the 15-minute age from.
					_lLastLoginMillis = System.currentTimeMillis();
				}
			}
		}
		
		return _strSessionKey;
	}
	String _strSessionKey;
	long _lLastLoginMillis;
	
	/////////////////////////////////////////////////////////////////////////////////
	static final String URL_PATH_MJPEG = "/video.mjpg?feed=%%7B%1$s%%7D";

	/////////////////////////////////////////////////////////////////////////////////
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {		
		String rc;
		String strSessionKey = getSessionKey();
		// With no id the URL is null, which leaves the base class with no stream to open.
		rc = strSessionKey == null ? null : m_strUrlRoot + String.format(URL_PATH_MJPEG, strSessionKey);
		return rc;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		boolean rc = false;
		
		String strSessionKey = getSessionKey();
		
		if (strSessionKey != null) {
			String strUrl = null;
			
			// Each direction moves by angle=5 per key press; any direction not listed leaves
			// strUrl null, and the method returns false without a request.
			switch (panDirection) {
			case Left: strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=left&angle=5", strSessionKey); break;
			case Right: strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=right&angle=5", strSessionKey); break;
			case Up: strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=up&angle=5", strSessionKey); break;
			case Down: strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=down&angle=5", strSessionKey); break;
			}
			
			if (strUrl != null) {
				// Control requests use a fixed 15000 ms timeout rather than the connection timeout
				// used for the feed list.
				String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strData != null) {			
					rc = strData.contains("OK");
				}
			}
		}
		
		return rc;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean rc = false;
		
		String strSessionKey = getSessionKey();
		
		if (strSessionKey != null) {
			String strUrl = null;
			
			switch (dir) {
			// Zoom uses the same angle=5 step as pan.
			case IN: strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&zoom=in&angle=5", strSessionKey); break;
			case OUT: strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&zoom=out&angle=5", strSessionKey); break;
			}
			
			if (strUrl != null) {
				String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strData != null) {			
					rc = strData.contains("OK");
				}
			}
		}
		
		return rc;
	}
}
