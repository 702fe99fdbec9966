/*
 * Pulls JPEG snapshots from a recorder whose image CGI takes the channel, the URL-encoded
 * credentials and the requested resolution as query parameters. Pan and zoom commands go through
 * the same CGI with a ptzcmd parameter. The snapshot URL is built on the first getBitmap call and
 * cached in _strImageUrl, so later calls reuse the first width and height. While _bTriedHtmlLink
 * is unset, a failed snapshot starts a one-time fallback that tries a link found in an HTML page
 * and then a shortened URL. A URL that yields a frame replaces the cached one.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMesaDvhDvr extends CameraInterface.Stub {

	public final static String CAMERA_APEX_AL = "Apex AL DVR";
	public final static String CAMERA_HUNT_HDR16RP = "Hunt HDR-16RP";
	public final static String CAMERA_NUVICO_AL = "Nuvico AL DVR";
	
	static final int CAPABILITIES = 281;
	
	static final String URL_PATH_IMAGE = "/cgi-bin/jpg.cgi?refresh=0&channel=%1$s&id=%2$s&pass=%3$s&resolution=%4$sx%5$s&oldbrowser=1";

	/**
	 * Set as soon as the fallback starts, so the HTML probe runs at most once per instance whether
	 * or not it succeeds.
	 */
	boolean _bTriedHtmlLink = false;
	/**
	 * The cached snapshot URL, built lazily from the first call's screen size.
	 */
	String _strImageUrl = null;
	
	public CameraMesaDvhDvr(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
    @Override
    public boolean needsPossibleDeinterlace() {
    	return true;
    }

    
	@Override
	public Bitmap getBitmap(int iMaxScreenWidth, int iMaxScreenHeight, boolean bIsVisible) {
		if (_strImageUrl == null) {
			// Example: channel 2 with a 640x480 screen gives a URL ending in
			// channel=2&id=...&pass=...&resolution=640x480&oldbrowser=1.
			_strImageUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded(), "" + iMaxScreenWidth, "" + iMaxScreenHeight);
		}
		
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(_strImageUrl, getUsername(), getPassword(), iScaleDown);
		
		// some firmwares return an html page linking to the image instead of the image itself
		if (output == null && !Thread.currentThread().isInterrupted() && !_bTriedHtmlLink) {
			_bTriedHtmlLink = true;
			String strUrl = null;
			
			// Fetched without credentials; the result is scanned as text for a /jview/ path.
			String strHtml = WebCamUtils.loadWebCamTextManual(_strImageUrl, null, null, 15 * 1000);
			if (strHtml != null) {
				// With no /jview/ link the method returns null right away, leaving the cached URL
				// unchanged.
				int iStart = strHtml.indexOf("/jview/");
				if (iStart < 0) return null;
				
				// The link runs from /jview/ up to the next single quote; for example,
				// '/jview/a.jpg' in the page gives m_strUrlRoot followed by /jview/a.jpg.
				int iEnd = strHtml.indexOf("'", iStart);
				strUrl = m_strUrlRoot + strHtml.substring(iStart, iEnd);
				
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				if (output == null && !Thread.currentThread().isInterrupted()) {
					// The second try uses the part of the cached URL that getValueBetween returns
					// before &oldbrowser=1.
					strUrl = StringUtils.getValueBetween(_strImageUrl, null, "&oldbrowser=1");
					output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				}
			}
			
			// Only a URL that produced a frame is cached, so later calls skip the form that
			// failed.
			if (output != null) {
				_strImageUrl = strUrl;
			}
		}
		
		return output;
	}



	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		
		String strUrl = null;
		
		switch (pan) {
			case Left:
				strUrl = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=L";
				break;
			case Right:
				strUrl = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=R";
				break;
			case Up:
				strUrl = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=U";
				break;
			case Down:
				strUrl = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=D";
				break;
			default:
				break;
		}

		if (strUrl != null) {
			
			strUrl = m_strUrlRoot + String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded(), getCamInstance());
			// Credentials go both into the query string and to the loader.
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			
			if (text != null) {
				output = true;
			}
			else {
				output = false;
			}
		}
		
		return output;
	}


	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {

		boolean output = false;
		
		String strUrl = null;
		
		switch (dir) {
			case IN:
				strUrl = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=I";
				break;
			case OUT:
				strUrl = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=O";
				break;
			default:
				break;
		}
		
		if (strUrl != null) {
			strUrl = m_strUrlRoot + String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded(), getCamInstance());
			
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			
			if (text != null) {
				output = true;
			}
			else {
				output = false;
			}
		}

		return output;
	}

    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	
        public CameraProvider(String strManufacturer, String strModelNo) {
            super(strManufacturer, strModelNo, CAPABILITIES);
        }

    }

}
