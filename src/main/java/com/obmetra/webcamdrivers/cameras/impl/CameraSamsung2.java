/*
 * Supplies a network camera's snapshot and MJPEG URLs to the CameraStubMjpeg base through
 * getJpegUrl and getMjpegUrl, and implements pan, tilt, zoom and preset commands through
 * /cgi-bin/ptz.cgi. Unlike the other drivers here, every command counts as successful only when
 * the response text equals "OK". Pan sends a one-step move per key press with no key-up stop,
 * while zoom is bracketed by downCmdStart/downCmdEnd and stopped on key-up.
 * getCompatibleMakeModels lists further models that map to this driver's name.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSamsung2 extends CameraStubMjpeg
{
		
	public static final String CAMERA_SNx = "Samsung SN?-???? Camera";
	public static final String CAMERA_SAMSUNG2 = "Samsung Camera (2)";
	
	static final String URL_PATH_IMAGE = "/cgi-bin/video.cgi?msubmenu=jpg";
	static final String URL_PATH_MJPEG = "/cgi-bin/video.cgi?msubmenu=mjpg";
	final static int CAPABILITIES = 271;


	public CameraSamsung2(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super( camProvider, strUrlRoot, strUsername, strPassword );
	}


	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Screen size and visibility are ignored; the same URL is returned on every call.
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}


	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}


	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?movepresetno=0";
		String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
		// Comparing from the literal makes a null result false instead of throwing; any text other
		// than exactly "OK" is also treated as failure.
		boolean bSuccess = "OK".equals( strResult );
		return bSuccess;
	}


	@Override
	public boolean gotoPreset(int iPresetNumber)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?movepresetno=" + iPresetNumber;
		String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
		boolean bSuccess = "OK".equals( strResult );
		return bSuccess;
	}


	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String strUrl = null;
		boolean bSuccess = false;
		// Left and Right set pan to -1 and 1, Up and Down set tilt to 1 and -1, each with
		// duration=1, so one key press moves one step.
		switch( panDirection )
		{
			case Left :
			strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?pan=-1&duration=1";
				break;

			case Right :
			strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?pan=1&duration=1";
				break;

			case Up :
			strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?tilt=1&duration=1";
				break;

			case Down :
			strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?tilt=-1&duration=1";
				break;
		}
		// Pan is not bracketed by downCmdStart/downCmdEnd, unlike zoomKeyDown below.
		if ( strUrl != null )
		{
			String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
			bSuccess = "OK".equals( strResult );
		}

		return bSuccess;
	}


	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomLevel)
	{
		String strUrl = null;
		boolean bSuccess = false;
		switch( zoomLevel )
		{
			case IN :
			strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?zoom=in";
				break;

			case OUT :
			strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?zoom=out";
				break;
		}
		if ( strUrl != null )
		{
			// Marks the start of a held zoom; downCmdEnd then receives whether the camera answered
			// "OK".
			downCmdStart();

			String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
			bSuccess = "OK".equals( strResult );

			downCmdEnd( bSuccess );
		}

		return bSuccess;
	}


	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoomLevel)
	{
		boolean bSuccess = false;
		// Precedes the stop request; the requested zoom direction does not matter because one stop
		// command ends either.
		upCmdStart( 200 );
		
		String strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?zoom=stop";
		String strResult = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
		bSuccess = "OK".equals( strResult );

		return bSuccess;
	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strMake, String strModel)
		{
			super( strMake, strModel, CAPABILITIES );
		}
		public String getComment()
		{
			// Shown to the user when this camera is selected.
			return "Must use admin user account.";
		}

	}
	
	
	/**
	 * A new array is built on each call; each entry pairs make "Samsung" and a model name with
	 * CAMERA_SAMSUNG2.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel[] cmm =
		{
			(new CameraProviderInterface.CompatibleMakeModel( "Samsung", "Samsung SxP-3120", CAMERA_SAMSUNG2 )),
			(new CameraProviderInterface.CompatibleMakeModel( "Samsung", "Samsung SNV-5010", CAMERA_SAMSUNG2 )),
		};
		
		return cmm;
	}
	

}
