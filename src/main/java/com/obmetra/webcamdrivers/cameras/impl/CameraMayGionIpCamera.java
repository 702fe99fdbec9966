/*
 * Fetches single JPEG snapshots and sends pan commands over HTTP. Each request puts the
 * URL-encoded credentials in its query string and also passes them to the loader. Every getBitmap
 * call is an independent request; the only state kept is whether the resolution command has been
 * sent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMayGionIpCamera extends CameraInterface.Stub
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCameraCategory, String strCameraMakeModel)
		{
			super(strCameraCategory, strCameraMakeModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("May require admin username/password.");
			return sb.toString();
		}
	}
	
	public final static String CAMERA_MAYGION_IPCAM = "MayGion IP Camera";
	public final static String CAMERA_IP402B = "IP-402B";
	public final static String CAMERA_EASYSE_M1 = "EasySE M1";

	final static int CAPABILITIES = 9;
	
	/**
	 * %1$s and %2$s take the URL-encoded username and password.
	 */
	final static String URL_PATH_IMAGE = "/snap.jpg?usr=%1$s&pwd=%2$s";
	
	boolean _enabledHighRes; 

	public CameraMayGionIpCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl;
		strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE,
				getUsernameUrlEncoded(),
				getPasswordUrlEncoded()
				);
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl,
				getUsername(), getPassword(), iScaleDown);

		// Sent only while frames are being scaled down. The flag is set whatever the reply, which
		// is ignored, so a failed command is not retried.
		if ((iScaleDown > 1) && (! _enabledHighRes))
		{
			// switch the camera to VGA resolution once
			String strUrl2;
			strUrl2 = m_strUrlRoot + String.format("/cgi.cmd?cmd=setvga&9&usr=%1$s&pwd=%2$s", getUsernameUrlEncoded(),
					getPasswordUrlEncoded());
			WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
			_enabledHighRes = true;
		}
		
		return bitmap;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		// Only the four listed directions map to a command; any other PanDirection leaves
		// strDirection null and returns false without sending a request.
		boolean bResult = false;
		String strDirection = null;
		switch(pan)
		{
		case Left:
			strDirection = "btnPtzLeft";
			break;
		case Right:
			strDirection = "btnPtzRight";
			break;
		case Up:
			strDirection = "btnPtzUp";
			break;
		case Down:
			strDirection = "btnPtzDown";
			break;
		}
		if (strDirection != null)
		{
			String	strUrl;
			strUrl = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=%1$s&usr=%2$s&pwd=%3$s";
			strUrl = String.format(strUrl, strDirection, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Success means a text reply came back; its content is not checked.
			if (strText != null)
				bResult = true;
		}
		
		return bResult;
	}
}
