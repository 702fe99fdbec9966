/*
 * Loads one JPEG per call from an /open URL that carries the channel, URL-encoded user name and
 * password, and the requested width and height in its query. Because the credentials travel in the
 * URL, the HTTP request itself is sent without a user name or password.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIDvr4000 extends CameraInterface.Stub
{
	/////////////////////////////////////////////////////////////////////////////////
	public static final String CAMERA_IDVR4000 = "iDVR4000 PC Card";
		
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
		
		@Override
		public String getComment() {
			return "Some models may not have jpeg feed enabled.";
		}
	}
		
	/////////////////////////////////////////////////////////////////////////////////					
	public CameraIDvr4000(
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
	static final int CAPABILITIES = 17;

	/////////////////////////////////////////////////////////////////////////////////
	static final String URL_PATH_IMAGE = "/open?chn=%1$s+usr=%2$s+key=%3$s+width=%4$d+height=%5$d";
	
	/**
	 * Query fields are joined with '+' rather than '&', e.g. channel 1 at 640x480 gives
	 * /open?chn=1+usr=<user>+key=<password>+width=640+height=480.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {		
		String strUrlSmallImage = m_strUrlRoot + String.format(
						URL_PATH_IMAGE
						, getCamInstance() // %1$s - channel
						, getUsernameUrlEncoded() // %2$s - user
						, getPasswordUrlEncoded() // %3$s - cam password
						, iScreenWidth
						, iScreenHeight 
				)
		;
			
		// The scale-down factor depends on visibility and is applied while decoding, separately
		// from the size asked of the device.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		// User name and password are passed as null because they are already in the query string.
		Bitmap rc = WebCamUtils.loadWebCamBitmapManual(
				strUrlSmallImage, 
				null, // username
				null, // password
				iScaleDown
		);
		return rc;
	}
}
