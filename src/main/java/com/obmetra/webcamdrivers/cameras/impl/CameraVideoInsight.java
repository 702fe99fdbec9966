/*
 * Loads still images from a Video Insight web server. getHeaders first finds the web application's
 * path prefix, then logs in through the ASP.NET login form, then reads this instance's camera id
 * from the camera list. It caches the resulting cookie headers together with that id. getBitmap
 * uses the cached headers to fetch one image and clears them on failure, so the next call logs in
 * again. Redirect following is switched off during the login so that Location headers can be read,
 * and it is switched back on in a finally block.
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
import java.util.List;

public class CameraVideoInsight extends CameraInterface.Stub {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

	}

	
	static final String TAG = CameraVideoInsight.class.getSimpleName();

	public static final String CAMERA_VIDEO_INSIGHT 			= "Video Insight Server 4.3";

	
	
	static final int CAPABILITIES = 17;

	
	/**
	 * %1$d takes m_lCid; the path has no leading slash because _strDocRootPrefix always ends in
	 * "/".
	 */
	static final String URL_PATH_IMAGE = "c.cam?cid=%1$d&nocache=1305216470825";





	/**
	 * Camera id taken from the server's CameraList for this instance; -1 when that slot is empty
	 * or not a number.
	 */
	long m_lCid;

	// path prefix of the web application, e.g. "/videoinsight4/"
	String _strDocRootPrefix;

	/**
	 * Cookie plus browser-like request headers; null means not logged in, and it is set only once
	 * a positive camera id is found.
	 */
	List<Header> m_headers;




	public CameraVideoInsight(CameraProviderInterface ci, String strUrlRoot, String strUsername, String strPassword) {
		super(ci, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(4, 2);
	}


	/**
	 * Synchronized so only one thread at a time runs the login sequence and writes m_headers,
	 * m_lCid and _strDocRootPrefix.
	 */
	synchronized List<Header> getHeaders() {

		if (m_headers == null) {

			try {

				// With redirects off, the Location header of each response stays readable instead
				// of being followed.
				WebCamUtils.setAllowRedirect(false);

				String strHtml;
				String strCookie;

				String strCookieWc43;
				String strUrl;


				// ########  GET DOC ROOT  ########

				int iStart;
				int iEnd;

				// The prefix is found once and kept, so later re-logins repeat only the login
				// steps.
				if (_strDocRootPrefix == null) {

					// initial request without credentials
					List<Header> responseHeaders = new ArrayList<Header>();
					strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot, null, null, null, 15000, responseHeaders);


					// ++++++++  look for redirect location  ++++++++
					String strLocation = WebCamUtils.getHeaderValue(responseHeaders, "Location");

					if (strLocation != null) {

						// GOT REDIRECT   to new location

						strLocation = WebCamUtils.getUrlPathAndBeyond(strLocation);

						// The trailing slash lets the prefix be joined directly with page names
						// such as "Login.aspx".
						if (!strLocation.endsWith("/")) {
							strLocation += "/";
						}

						_strDocRootPrefix = strLocation;

					} else if (strHtml == null) {
						return null;

						// ++++++++  refresh page with an absolute url  ++++++++
					} else if (0 == strHtml.indexOf("<HEAD> <meta HTTP-EQUIV")) {
						// For an absolute refresh URL, the path runs from the first "/" after
						// "://" up to the next double quote.
						iStart = StringUtils.indexOf(strHtml, "://", 0, true);
						if (iStart < 0) {
							return null;
						}

						// path part of the url
						iStart = strHtml.indexOf("/", iStart);
						if (iStart < 0) {
							return null;
						}
						iEnd = strHtml.indexOf("\"", iStart);

						_strDocRootPrefix = strHtml.substring(iStart, iEnd);


						// ++++++++  refresh page with a relative url  ++++++++
					} else if (strHtml.contains("meta http-equiv")) {

						// For a relative refresh URL, the value between "=." and the closing quote
						// becomes the prefix, with "/" appended.
						String strLocation1 = StringUtils.getValueBetween(strHtml, "=.", "\"");
						if (strLocation1 != null) {

							strLocation1 = WebCamUtils.getUrlPathAndBeyond(strLocation1);

							_strDocRootPrefix = strLocation1 + "/";
						}
						
						
					} 

					// ++++++++  NO REDIRECT  ++++++++
					if (_strDocRootPrefix == null) {
						// Nothing was found, so the server is probed at "/videoinsight4/"; a page
						// mentioning Login selects that path, otherwise the root is used.
						strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/videoinsight4/", null, null, 15000);
						if (strHtml != null && strHtml.contains("Login")) {
							_strDocRootPrefix = "/videoinsight4/";
						} else {
							// fall back to the root
							_strDocRootPrefix = "/";
						}
					}
					
					
				}


				
				// ########  LOG IN  ########

				List<Header> headers = new ArrayList<Header>();

				strUrl = m_strUrlRoot + _strDocRootPrefix + "Login.aspx";

				List<Header> responseHeaders = new ArrayList<Header>();
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, null, 15000, responseHeaders);


				// Without a session cookie from Login.aspx there is nothing to log in with, so
				// null is returned and the next call retries.
				strCookieWc43 = WebCamUtils.getCookie(responseHeaders);
				if (strCookieWc43 == null) {
					return null;
				}

				headers.add(new Header("Cookie", strCookieWc43));
				headers.addAll(WebCamUtils.getFirefoxRequestHeader());


						String strLocation = WebCamUtils.getHeaderValue(responseHeaders, "Location");
						// A redirect to default.aspx means the session is already accepted, so the
						// form post is skipped.
						if (strLocation != null && !strLocation.contains("Login.aspx") && strLocation.contains("default.aspx")) {
							// no need to login if it went straight to default
						} else {

							// The hidden __VIEWSTATE and __EVENTVALIDATION values must be sent
							// back URL-encoded in the form post.
							iStart = StringUtils.indexOf(strHtml, "id=\"__VIEWSTATE\" value=\"", 0, true);
							if (iStart < 0) {
								return null;
							}
							iEnd = strHtml.indexOf("\"", iStart);

							String strViewState = strHtml.substring(iStart, iEnd);

							iStart = StringUtils.indexOf(strHtml, "id=\"__EVENTVALIDATION\" value=\"", iStart, true);
							if (iStart < 0) {
								return null;
							}
							iEnd = strHtml.indexOf("\"", iStart);

							String strEventValidation = strHtml.substring(iStart, iEnd);


							strUrl = m_strUrlRoot + _strDocRootPrefix + "login.aspx";
							
							String strPost = 
								String.format("__VIEWSTATE=%1$s&__EVENTVALIDATION=%2$s&txtUserName=%3$s&txtPassword=%4$s&btnLogin=Login",
										EncodingUtils.urlEncode(strViewState),
										EncodingUtils.urlEncode(strEventValidation),
										getUsernameUrlEncoded(),
										getPasswordUrlEncoded()
										);

							responseHeaders = WebCamUtils.getHeaders(strUrl,  null, null, headers, strPost);

							String strCookie1 = WebCamUtils.getCookie(responseHeaders);
							// The login counts as successful only with a new cookie and a Location
							// redirect; the two cookies are then joined as "first; second".
							if (strCookie1 == null || WebCamUtils.getHeaderValue(responseHeaders, "Location") == null) {
								return null;
							}
							String strCookie2 = strCookie1;
							
							strCookie = strCookieWc43 + "; " + strCookie2;


							headers.clear();
							headers.add(new Header("Cookie", strCookie));
							headers.addAll(WebCamUtils.getFirefoxRequestHeader());
							
						}
						
						
						strUrl = m_strUrlRoot + _strDocRootPrefix + "default.aspx";

						strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000, null);

						// comma separated camera ids
						iStart = StringUtils.indexOf(strHtml, "\"CameraList\":\"", 0, true);
						if (iStart < 0) {
							return null;
						}
						iEnd = strHtml.indexOf("\"", iStart);

						String strCids = strHtml.substring(iStart, iEnd);

						String strCids2[] = strCids.split(",");

						int idx = StringUtils.toint(getCamInstance(), 1);

						idx -= 1;  // camera instance is one based
						if (idx < 0 || idx >= strCids2.length) {
							return null;
						}
						
						// empty entries mean empty cid slot
						m_lCid = StringUtils.tolong(strCids2[idx], -1L);


						// With no positive id, m_headers stays null, so null is returned and the
						// whole login runs again on the next call.
						if (m_lCid > 0) {
							m_headers = headers;
						}

				
				
			} finally {
				WebCamUtils.setAllowRedirect(true);
			}
		}

		return m_headers;
	}


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		Bitmap bmp = null;

		List<Header> headers = getHeaders();

		if (headers != null) {

			String strUrl = m_strUrlRoot + _strDocRootPrefix + String.format(URL_PATH_IMAGE, m_lCid);


			// The scale-down factor passed to the image loader depends on whether the image is
			// visible.
			int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);

			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, headers, null);

			// Clearing m_headers makes getHeaders log in again, while the doc-root prefix is kept.
			if (bmp == null) {
				// log in again next time
				m_headers = null;
			}
		}

		return bmp;
	}








}
