/*
 * Drives a pan-capable network camera over plain HTTP GET requests built on m_strUrlRoot.
 * Snapshots are fetched from one URL that carries the URL-encoded credentials in its query string;
 * the same credentials are also passed raw to the loader. Pan and centering commands call fixed
 * cgi-bin paths, and success means only that some response text came back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraRimax7200 extends CameraInterface.Stub
{
		
	public static final String CAMERA_RIMAX_7200 = "Rimax 7200";
	public static final String CAMERA_AVIOSYS_9060_IOMP = "AVIOSYS Kamera 9060 I/O/MP";

	/**
	 * Placeholder %1$s takes the encoded username and %2$s the encoded password, so an account
	 * "admin" yields "/snapshot.jpg?account=admin&password=..." with the password appended the
	 * same way.
	 */
	static final String URL_PATH_IMAGE = "/snapshot.jpg?account=%1$s&password=%2$s";
	final static int CAPABILITIES = 11;


	public CameraRimax7200(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super( camProvider, strUrlRoot, strUsername, strPassword );
	}
	

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format( URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded() );
		// The scale-down factor depends on whether the view is visible and is handed to the loader
		// to shrink the decoded image.
		int iScaleDown = getScaleState().getScaleDown( bIsVisible );
		Bitmap bmp = WebCamUtils.loadWebCamBitmapManual( strUrl, getUsername(), getPassword(), iScaleDown );
		return bmp;
	}


	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String strUrl = null;
		boolean bSuccess = false;
		// Only the four listed directions build a URL; any other value leaves strUrl null, so no
		// request is sent and false is returned.
		switch( panDirection )
		{
			case Left :
			strUrl = m_strUrlRoot + "/cgi-bin/Motor-left";
				break;

			case Right :
			strUrl = m_strUrlRoot + "/cgi-bin/Motor-right";
				break;

			case Up :
			strUrl = m_strUrlRoot + "/cgi-bin/Motor-up";
				break;

			case Down :
			strUrl = m_strUrlRoot + "/cgi-bin/Motor-down";
				break;
		}
		if ( strUrl != null )
		{
			// The response body is not inspected; a null result counts as failure and any text
			// counts as success.
			String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
			if ( strResult != null )
				bSuccess = true;
		}

		return bSuccess;
	}

	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/Motor-center";
		String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
		boolean bSuccess = (strResult != null);
		return bSuccess;
	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strMake, String strModel)
		{
			super( strMake, strModel, CAPABILITIES );
		}
		
		/**
		 * Shown to the user alongside this make/model when the camera is chosen.
		 */
		public String getComment()
		{
			return "May require admin username/password.";
		}

	}

}
