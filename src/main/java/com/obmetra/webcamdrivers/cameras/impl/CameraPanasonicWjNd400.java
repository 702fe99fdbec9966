/*
 * Fetches frames from Panasonic WJ-ND400 and WJ-NV200 recorders after a two-step keyed login.
 * getServerInfo reads a key from start.cgi, encodes the username and password with it, sends them
 * to ulogin.cgi and takes the user id from the reply. The result is cached per URL root in a
 * static map under the class lock. getBitmap builds checkimage.cgi from that id and the camera
 * instance, and removes the cache entry when a load fails so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraPanasonicWjNd400 extends CameraInterface.Stub
{
	public final static String CAMERA_PANASONIC_WJ_NV200 = "Panasonic WJ-NV200";
	public final static String CAMERA_PANASONIC_WJ_ND400 = "Panasonic WJ-ND400";

	final static int CAPABILITIES = 17;

	static HashMap<String, ServerInfo> _hashServerInfo;
	
	boolean m_bUseMjpeg = true;
	
	public CameraPanasonicWjNd400(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		if (_hashServerInfo == null)
			_hashServerInfo = new HashMap<String, ServerInfo>();
	}
	
	/**
	 * Per-recorder login state, shared by every instance with the same URL root; only the user id
	 * is read in this file.
	 */
	class ServerInfo
	{
		String _strUserId;
		String _strLastChannel;
	}
	
	ServerInfo getServerInfo()
	{
		synchronized (CameraPanasonicWjNd400.class)
		{
			ServerInfo output = _hashServerInfo.get(m_strUrlRoot);
			if (output != null)
				return output;
			
			// This first request is sent without credentials, because the key it returns is needed
			// to encode them.
			String strUrl = m_strUrlRoot + "/cgi-bin/start.cgi?UID=-1&TEMP=3023"; 
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			if (strHtml == null)
				return null;
			
			int iStart, iEnd;
			// The text from the returned index up to the next double quote becomes the key, so the
			// index is taken as the first key character.
			iStart = StringUtils.indexOf(strHtml, "strKey = \"", 0, true);
			if (iStart < 0)
				return null;
			iEnd = strHtml.indexOf("\"", iStart);
			String strKey = strHtml.substring(iStart, iEnd);
	
			String strUsername = PasswordUtils.encodePanasonicWjNd(getUsername(), strKey, 32);
			String strPassword = PasswordUtils.encodePanasonicWjNd(getPassword(), strKey, 32);
	
			// The encoded username and password go into the login URL together with the key, and
			// are also passed as the request's credentials.
			strUrl = m_strUrlRoot + String.format("/cgi-bin/ulogin.cgi?USER=%1$s&PASS=%2$s&KEY=%3$s", strUsername, strPassword, strKey);
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
			if (strHtml == null)
				return null;
			
			// The user id runs from the returned index up to the next '&', the same way the key
			// was cut out above.
			iStart = StringUtils.indexOf(strHtml, "?UID=", 0, true);
			if (iStart < 0)
				return null;
			
			iEnd = strHtml.indexOf("&", iStart);
			String strUserId = strHtml.substring(iStart, iEnd);
			
			if (strUserId == null)
				return null;
					
			output = new ServerInfo();
			output._strUserId = strUserId;
			output._strLastChannel = null;
			_hashServerInfo.put(m_strUrlRoot, output);
			return output;
		}
	}
	
	final static String URL_PATH_IMAGE = "/cgi-bin/checkimage.cgi?UID=%1$s&CAM=%2$s";
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		
		ServerInfo serverInfo = getServerInfo();
		

		if (serverInfo != null)
		{
			// lostFocus is overridden below to do nothing, so this call has no effect in this
			// class.
			lostFocus();
			final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, serverInfo._strUserId, getCamInstance());
			final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			final String strUsername = getUsername();
			final String strPassword = getPassword();
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, strUsername, strPassword, iScaleDown);

			if (output == null)
			{
				// Removal takes the same class lock as getServerInfo, so it cannot interleave with
				// a login for the same root.
				synchronized (CameraPanasonicWjNd400.class)
				{
					_hashServerInfo.remove(m_strUrlRoot);
				}
			}
		}
		
		return output;
	}

	@Override
	public void lostFocus()
	{
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
