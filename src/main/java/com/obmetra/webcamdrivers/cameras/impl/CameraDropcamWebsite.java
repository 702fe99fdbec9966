/*
 * Builds JPEG snapshot URLs for Dropcam cameras in one of two modes. With no username, it scrapes
 * the camera's public page for its uuid and image host. With a username, it logs in by POST, keeps
 * the returned cookie in _headers along with the login time, and can resolve a short channel value
 * to a camera through the account's camera list. _headers and _loginMillis hold the session
 * between calls; resetPaths clears both, and resetPathsIfNeeded triggers that after an hour.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraDropcamWebsite extends CameraStubMjpeg
{
   static final int CAPABILITIES = 17;
	public static final String CAMERA_DROPCAM_WEBSITE = "Dropcam Webcam";
               
	public CameraDropcamWebsite(CameraProviderInterface cameraProvider, String strUrlRoot,
                          String strUsername, String strPassword)
	{
		// The strUrlRoot argument is ignored; every instance uses this fixed API host as
		// m_strUrlRoot.
		super(cameraProvider, "https://nexusapi.dropcam.com", strUsername, strPassword);			
		setHttpVersion("1.1");
	}


	/**
	 * Time of the last successful login in milliseconds since the epoch; it is 0 after a reset.
	 */
	long _loginMillis;

	
	void resetPaths(boolean bIsJpegResetNeeded, boolean bIsMjpegResetNeeded)
	{
		// Clearing the cookie headers forces the next private-camera call to getJpegUrl to log in
		// again.
		_headers = null;
		_loginMillis = 0;
		
		super.resetPaths(bIsJpegResetNeeded, bIsMjpegResetNeeded);
	}

	
	// Forces a new login once the session is older than an hour.
	void resetPathsIfNeeded()
	{
		// Only applies while a session exists. Example: after a login at time t, a call at t +
		// 3,600,001 ms resets the session, but a call at exactly t + 3,600,000 ms does not.
		if (_headers != null &&
			 System.currentTimeMillis() - _loginMillis > 60*60*1000)
		{
			resetPaths(true, true);
		}
		
	}
	
	
   protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
   {     
		// Defaults to the channel value itself; it is replaced only when a uuid is found below.
		String strImageURL = m_strCamInstance;
		
		String strJpgUrl = null;
		
		if (StringUtils.isEmpty(getUsername()))
		{		
			String strPage = WebCamUtils.loadWebCamTextManual("https://www.dropcam.com/p/" + m_strCamInstance, null, null, 15*1000);
		
			if (!StringUtils.contains(strPage, "Dropcam not found"))
			{
				String strUUID = StringUtils.getValueBetween(strPage, "uuid=", "\"");
				if (strUUID != null)
				{
					// Drops anything from the first & onward. For example, "abc&x=1" becomes
					// "abc"; a string that starts with & is left unchanged.
					int iPos = strUUID.indexOf("&");
					if (iPos > 0)
						strUUID = strUUID.substring(0, iPos);
					strImageURL = strUUID;
				}
			}
			

			String strImage = StringUtils.getValueBetween(strPage, "itemprop=\"image\" content=\"", "\"");
			// The host is whatever precedes /get_image in the page's image meta tag; if that is
			// not found, the API root is used instead.
			String strHost = StringUtils.getValueBetween(strImage, null, "/get_image");
			if (strHost == null)
				strHost = m_strUrlRoot;
				
			strJpgUrl = strHost + String.format("/get_image?width=%1$d&uuid=%2$s", iScreenWidth, strImageURL);
			strJpgUrl += String.format("&public=%1$s", m_strCamInstance);
       		}
       	else
       	{
       		resetPathsIfNeeded();
       		
			if (_headers == null)
			{			   
				String strLoginUrl = "https://www.dropcam.com/api/v1/login.login";
				String strPost = "username=" + getUsernameUrlEncoded() + "&password=" + getPasswordUrlEncoded();
			
				ArrayList<Header> headersResponse = new ArrayList();
				String strPage = WebCamUtils.postWebCamTextManual(strLoginUrl, null, null, null, 15*1000, strPost, headersResponse);				                        
				String strCookie = WebCamUtils.getCookie(headersResponse);						
			
				// A missing cookie, or a reply containing ": 400,", counts as a failed login. Only
				// the latter records a 401 status in the last-response holder. Because _headers
				// stays null, the block below is skipped and null is returned.
				if (strCookie == null || StringUtils.contains(strPage, ": 400,"))
				{
					if (StringUtils.contains(strPage, ": 400,"))
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
			
					strImageURL = null;
				}
				else
				{						
					ArrayList<Header> headers = new ArrayList();
					headers.add(new Header("Cookie", strCookie));
					_headers = headers;
					
					_loginMillis = System.currentTimeMillis();
				}
			}

			
			 
			if (_headers != null)
			{
				// Channel values shorter than 10 characters, or a null one, are read as a 1-based
				// position in the camera list; for example, "2" gives iIndex 1, the second uuid on
				// the page. Longer values are used as the uuid directly.
				if (m_strCamInstance == null ||
				    m_strCamInstance.length() < 10) // get uuid based on index of their web pagination of cams.
				{
					int iIndex = StringUtils.toint(m_strCamInstance, 1) - 1;
					String strNewImageURL = null;
	
					String strListUrl = "https://www.dropcam.com/cameras/list";
					String strPage = WebCamUtils.loadWebCamTextManual(strListUrl, null, null, _headers, 15*1000);
	
					// Carries the search position from one call to the next, so each pass finds
					// the next uuid; a negative value means no further match.
					Ptr<Integer> pStartFrom = new Ptr(0);		                        
					for (int i=0; i <= iIndex; i++)
					{		                       	
						String strUUID = StringUtils.getValueBetween(strPage, "/get_image?uuid=", "\"", pStartFrom);					                        
						if (pStartFrom.get() < 0) // if didn't find.
							break;

						if (StringUtils.contains(strUUID, "\\"))
							strUUID = StringUtils.getValueBetween(strUUID, null, "\\");		                       		

						if (i == iIndex) // if index found
							strNewImageURL = strUUID;		                       		
					}


					// If the list holds fewer cameras than the index, the channel value itself
					// stays as the uuid.
					if (strNewImageURL != null)
						strImageURL = strNewImageURL;
				}
					
	                strJpgUrl = m_strUrlRoot + String.format("/get_image?width=%1$d&uuid=%2$s", iScreenWidth, strImageURL);
				}
       	}						

		return strJpgUrl;
    }
   

////////////////////////////////////////
//
//   Camera Provider Implementation 
//
////////////////////////////////////////


   public static class CameraProvider extends CameraProviderInterface.ClassStub
	{          
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		

		public String getComment() { return "Put www.dropcam.com in IP field. For public cam, put public cam name in Ch.# field. For private cam, enter user/pass and camera's UUID in Ch.# field. UUID is the 32 chars after '...dropcam.com/watch/'."; }
		public boolean isDvr() { return false; }
	}		
}
