/*
 * Fetches still frames from a Panasonic WJ-HD220 recorder that needs a session id in each image
 * URL. getSessionId logs in once per URL root through getuid.cgi and caches the id in a static map
 * that all instances share. getBitmap puts that id and the camera instance into camera.cgi. A
 * failed load calls logout, which drops the cached id so that the next frame starts a fresh login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraPanasonicWjHd220 extends CameraInterface.Stub
{
	public final static String CAMERA_PANASONIC_WJ_HD220 = "Panasonic WJ-HD220";
	
	final static int CAPABILITIES = 17; 

	public CameraPanasonicWjHd220(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		// The map is static, so the first instance creates it and later ones reuse it, which lets
		// cameras on the same recorder share one session.
		if (_hashSessionId == null)
			_hashSessionId = new HashMap<String, String>();
	}

	static HashMap<String, String> _hashSessionId;
	String getSessionId()
	{
		synchronized (CameraPanasonicWjHd220.class)
		{
			// Lookup and login both run under the class lock, so two threads on the same URL root
			// cannot log in at the same time.
			final String output = _hashSessionId.get(m_strUrlRoot);			
			if (output != null)
				return output;
			
			final String strUrl = m_strUrlRoot + "/view/getuid.cgi?FILE=" + "/index.html";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			if (strHtml == null)
				return null;
			
			// The returned index is taken as the first character of the id, and the id runs up to
			// the next '&', so a reply holding "?UID=ab12&X=1" caches "ab12".
			int iStart = StringUtils.indexOf(strHtml, "?UID=", 0, true);
			if (iStart <= 0)
				return null;
			
			int iEnd = strHtml.indexOf('&', iStart);
			String strSessionId = strHtml.substring(iStart, iEnd);
			_hashSessionId.put(m_strUrlRoot, strSessionId);
			
			return strSessionId;
		}
	}
	
	final static String URL_PATH_IMAGE = "/view/camera.cgi?UID=%1$s&CH=%2$s";
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		
		String strSessionId = getSessionId();

		if (strSessionId != null)
		{
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strSessionId, getCamInstance()); 
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, END_MARKER_BINARY, null, null);

			// A null bitmap is treated as an expired session.
			if (output == null)
				logout();
		}
		return output;
	}
	
	@Override
	public void logout()
	{
		synchronized (CameraPanasonicWjHd220.class)
		{
			_hashSessionId.remove(m_strUrlRoot);
		}
		super.logout();
	}
	
	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
