/*
 * Drives network cameras through the base MJPEG stub, which is given fixed JPEG and MJPEG stream
 * URLs. Pan, tilt, zoom and preset commands are sent as GET requests to /api/param, with the
 * response text mostly ignored. The constructor picks one of two command sets by exact model name.
 * The X235VPU uses signed step moves that need no stop command. Other models start continuous
 * motion on key down and stop it on key up.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraJvcVnSeries extends CameraStubMjpeg
{
	public CameraJvcVnSeries(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		String strCameraMakeModel = cameraProvider.getCameraMakeModel();
		// Exact, case-sensitive match on the make/model string; any other model, including the
		// series-wide entry, uses the start/stop commands.
		_bHasPtzPrefix = CAMERA_JVC_VN_X235VPU.equals(strCameraMakeModel);
	}

	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// URL_PATH_IMAGE holds no format specifiers, so the screen size does not change the URL.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
		return strUrl;
	}

	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Requests a 2 fps stream with multipart boundaries turned on.
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/api/param?camera.position(0).status=goto";
		// Position 0 serves as home; the response is ignored and true is returned either way.
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean gotoPreset(int preset)
	{
		boolean bSuccess = false;
		
		// The preset number goes in unchecked, e.g. preset 3 gives camera.position(3).status=goto.
		// Success means only that some response text came back.
		String strUrl = m_strUrlRoot + "/api/param?camera.position(" + preset + ").status=goto";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
			bSuccess  = true;
		
		return bSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection direction)
	{
		boolean bSuccess = false;
		String strUrl = null;
		
		// Step command set: moves by a signed step of 45, minus for left and up, and needs no stop
		// afterwards.
		if (_bHasPtzPrefix){
			switch(direction) {
				case Left: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.pan=-s45"; 
					break;
				}
				case Right: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.pan=+s45";
					break;
				}
				case Up: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.tilt=-s45";
					break;
				}
				case Down: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.tilt=+s45";
					break;
				}
			}
		}
		else
		{
			// Continuous command set: motion runs until panKeyUp sends the matching stop.
			switch(direction) {
				case Left: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.pan.mode=left&camera.motion.pan.status=start"; 
					break;
				}
				case Right: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.pan.mode=right&camera.motion.pan.status=start";
					break;
				}
				case Up: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.tilt.mode=up&camera.motion.tilt.status=start";
					break;
				}
				case Down: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.tilt.mode=down&camera.motion.tilt.status=start";
					break;
				}
			}
		}
		
		// True once a command is sent, whatever the camera replies; false only for a direction
		// with no mapped URL.
		if (strUrl != null){
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess  = true;
		}
		
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection direction)
	{
		boolean bSuccess = false;
		String strUrl = null;
		
		// Only the continuous command set needs a stop; the step set sends nothing and returns
		// false. Left and Right share the pan stop, and Up and Down share the tilt stop.
		if (!_bHasPtzPrefix){
			switch(direction) {
				case Left: 
				case Right: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.pan.status=stop";
					break;
				}
				case Up: 
				case Down: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.tilt.status=stop";
					break;
				}
			}
		}

		if (strUrl != null){
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess  = true;
		}
		
		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction)
	{
		boolean bSuccess = false;
		String strUrl = null;

		// The step command set zooms by a factor of 1.5 per press; the other set by a step of 1.
		if (_bHasPtzPrefix){
			switch(direction) {
				case IN: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.zoom=+x1.5";
					break;
				}
				case OUT: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.zoom=-x1.5";
					break;
				}
			}
		}
		else
		{
			switch(direction) {
				case IN: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.zoom=+1";
					break;
				}
				case OUT: {
					strUrl = m_strUrlRoot + "/api/param?camera.motion.zoom=-1";
					break;
				}
			}
		}
		
		if (strUrl != null){
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess  = true;
		}
		return bSuccess;
	}

	/**
	 * Registers this driver with CAPABILITIES; getComment returns a fixed setup hint.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strManufacturer, String strMake)
		{
			super(strManufacturer, strMake, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Set JPEG mode in camera settings.";
		}
	}
	

	public static final String CAMERA_VN_SERIES = "JVC VN Series";
	public static final String CAMERA_JVC_VN_X235VPU = "JVC VN-X235VPU";
	static final int CAPABILITIES = 271;
	static final byte[] END_MARKER = "--fo".getBytes();
	static final String URL_PATH_MJPEG = "/api/video?encode=jpeg&framerate=2&boundary=on";
	static final String URL_PATH_IMAGE = "/api/video?encode=jpeg";

	/**
	 * True when the model uses the step command set; set only in the constructor.
	 */
	boolean _bHasPtzPrefix;
}
