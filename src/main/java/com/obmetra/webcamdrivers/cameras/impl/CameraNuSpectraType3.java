/*
 * Polls single images from a server in two steps. getSessionId first scrapes the video.html page
 * named by the channel field for an applet version, a doc value and an optional expires value,
 * then opens a viewer session with them and caches the returned id. getBitmap builds the image URL
 * from that id and the scraped doc. A missing piece makes getSessionId return null with nothing
 * cached, and a null image clears the id, so the whole exchange is retried on a later call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraNuSpectraType3 extends CameraInterface.Stub {

	static final String TAG = CameraNuSpectraType3.class.getSimpleName();
	public static final String CAMERA_NUSPECTRA_TYPE3 = "NuSpectra Type 3";
	static final String URL_PATH_IMAGE = 		"/vid.cgi?id=%1$s&doc=%2$s&nc=0";

	static final int CAPABILITIES = 			17;
	
	String _strSessionId;
	String _strDoc;
	String _strVersion;
	/**
	 * Holds either "expires=<value>&" or an empty string, so it can be placed straight into the
	 * session URL just before kind=vid.
	 */
	String _strExpires;
	
	public CameraNuSpectraType3(CameraProviderInterface myCameraProviderInterface, String strUrlRoot,
			String strUsername, String strPassword) {
		super(myCameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}
	
	String getSessionId() {
		String strResult = null;
		if(_strSessionId == null) {
			final String strUrl = m_strUrlRoot + String.format("/%1$s/video.html", getCamInstance());
			// Both page requests are sent without credentials; the username and password are used
			// only for the image request.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			if(strHtml == null) return strResult;
			
			int iStart = StringUtils.indexOf(strHtml, "archive=\"", 0, true);
			if(iStart > 0) {
				int iEnd = strHtml.indexOf("_", iStart);
				if(iEnd > 0) {
					_strVersion = strHtml.substring(iStart, iEnd);
				}
			}
			// Falls back to a fixed version string when no archive attribute is found; once set,
			// the version is kept across retries.
			if(_strVersion == null) _strVersion = "20110615";
			
			iStart = StringUtils.indexOf(strHtml, "doc\" value=\"", 0, true);
			// Without a doc value no session can be opened, so nothing is cached and the next call
			// starts over.
			if(iStart < 0) return strResult;
			
			int iEnd = strHtml.indexOf("\"", iStart);
			_strDoc = strHtml.substring(iStart, iEnd);
			
			iStart = StringUtils.indexOf(strHtml, "expires\" value=\"", iEnd, true);
			if(iStart > 0) {
				iEnd = strHtml.indexOf("\"", iStart);
				String strExpires = strHtml.substring(iStart, iEnd);
				_strExpires = String.format("expires=%1$s&", strExpires);
			} else {
				_strExpires = "";
			}
			final String strUrl2 = m_strUrlRoot + String.format("/ses.cgi?doc=%1$s&cmd=open&copyright=nuspectra&version=%2$s&%3$skind=vid&applet=com.nuspectra.viewer.NuSiteProxyViewer"
					, _strDoc, _strVersion, _strExpires);
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl2, null, null, 15000);
			if(strHtml == null) return strResult;
			
			iStart = StringUtils.indexOf(strHtml, "id=", 0, true);
			if(iStart < 0) return strResult;
			
			iEnd = strHtml.indexOf('\r', iStart);
			_strSessionId = strHtml.substring(iStart, iEnd);
		}
		strResult = _strSessionId;
		return strResult;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		final String strSessionId = getSessionId();
		if(strSessionId != null) {
			// The doc scraped from the page, not the channel field, names the stream here.
			final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strSessionId, _strDoc);
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, END_MARKER_BINARY, null, null);
			
			if(output == null) _strSessionId = null;
		}
		return output;
	}
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() { return "Enter camera name in Ch.# field."; }
	}
	
}
