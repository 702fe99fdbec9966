/*
 * Fetches camera snapshots from the childrenview.net service in three stages. First it logs in
 * with form data and caches the returned cookie in a static map shared by all instances. Next it
 * scrapes the account page and a script page to find the image base path, which each instance
 * caches. Finally it loads the bitmap using the cached headers. A failed image load clears both
 * caches, so the next call repeats login and path discovery.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraChildrenView extends CameraInterface.Stub
{
	static final int CAPABILITIES = 17;
	/**
	 * Keyed by "root,username"; created lazily by the first constructor and reused by later
	 * instances.
	 */
	static HashMap<String, List<Header>> m_headers;
	String _strCamPath;
	public static final String CAMERA_CHILDREN_VIEW = "ChildrenView.com";
	static final String URL_PATH_IMAGE = "/treeproxy/cam%1$d.jpg";

	public CameraChildrenView(CameraProviderInterface providerFactory, String strUrlRoot, String strUsername, String strPassword)
	{
		// The supplied strUrlRoot is ignored; every instance targets the same fixed host.
		super(providerFactory, "https" + "://" + "www.childrenview.net", strUsername, strPassword);
		if (m_headers == null)
			m_headers = new HashMap<String, List<Header>>();
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		String strKey = m_strUrlRoot + "," + getUsername();
		//log in once per url/user and reuse the session cookie
		List<Header> headers = m_headers.get(strKey);
		if (headers == null)
		{
			String strUrl = m_strUrlRoot + "/apps/login_app.php";
			String formData = "loginid=" + EncodingUtils.urlEncode(getUsername()) + "&password=" + EncodingUtils.urlEncode(getPassword());

			// A null cookie leaves headers null, so nothing is cached and the method returns null.
			String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, formData);
			if (strCookie != null)
			{
				headers = new ArrayList<Header>();
				headers.add(new Header("Cookie", strCookie));
				m_headers.put(strKey, headers);
			}
		}
		if (headers != null)
		{
			if (_strCamPath == null)
			{
				String strUrl = m_strUrlRoot + "/myaccount.php";
				String strBuffer = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000);
				if (strBuffer == null)
					return null;
				
				// The script URL is located after the "JAVA Pages" marker on the account page; any
				// missing marker aborts with null.
				int iStart = strBuffer.indexOf("JAVA Pages");
				if (iStart < 0)
					return null;
				
				iStart = strBuffer.indexOf("http://www.childrenview.net", iStart);
				if (iStart < 0)
					return null;
				
				int iEnd = strBuffer.indexOf("\">", iStart);
				strUrl = strBuffer.substring(iStart, iEnd);				
				iStart = strUrl.indexOf("/java");
				if (iStart < 0)
					return null;

				// The camera instance is 1-based (default 1); ten cameras share one DVR script,
				// e.g. instance 13 gives index 12, script "/jvideo2.js", image "cam2.jpg", while
				// instance 1 gives "/jvideo.js" and "cam0.jpg".
				int iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;
				int iDvr = iCamInstance / 10 + 1;
				strUrl = strUrl.substring(0, iStart) + "/jvideo" + (iDvr == 1 ? "" : (iDvr + "")) + ".js";
				strBuffer = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000);
				if (strBuffer == null)
					return null;
				
				// An absolute service URL gives a path appended to the root; otherwise the
				// CODEBASE attribute is used as the full base.
				iStart = StringUtils.indexOf(strBuffer, "https" + "://www.childrenview.net", 0, true);
				if (iStart > 0)
				{
					iEnd = strBuffer.indexOf("\"", iStart);
					strUrl = strBuffer.substring(iStart, iEnd);
					_strCamPath = m_strUrlRoot + strUrl + "cam" + (iCamInstance % 10) + ".jpg";
					// The User-Agent is added to the cached list, so later calls with the same key
					// also send it.
					headers.add(new Header("User-Agent", "GeoVision (Compatible; MSIE 5.00; Windows 98)"));
				}
				else
				{
					iStart = StringUtils.indexOf(strBuffer, "CODEBASE=\\\"", 0, true);
					if (iStart > 0)
					{
						iEnd = strBuffer.indexOf("\\\"", iStart);
						strUrl = strBuffer.substring(iStart, iEnd);
						_strCamPath = strUrl + "cam" + (iCamInstance % 10) + ".jpg";
						headers.add(new Header("User-Agent", "Mozilla/4.0 (Windows 7 6.1) Java/1.6.0_24"));
					}
				}
			}
			if (_strCamPath != null)
			{
				String strUrl = _strCamPath;
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, headers, null);
				if (output == null)
				{
					//drop the cached cookie so the next call logs in again
					m_headers.remove(strKey);
					_strCamPath = null;
				}
			}
		}
		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String type, String model)
		{
			// Registers the provider with the fixed capability flags shared by this camera type.
			super(type, model, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "IP/Port are ignored (always childrenview.com)";
		}		
	}
}
