/*
 * Adapts a driver built on CameraShixin109HRtsp so that its bitmaps come from an MJPEG stream read
 * by a CameraStubMjpeg helper, and builds the stream and snapshot URLs for it. getBitmap resolves
 * the redirected URL root, runs setup, then delegates to the helper. lostFocus and logout are
 * forwarded to both the helper and the superclass.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTenvisIpRobot3 extends CameraShixin109HRtsp implements CameraStubMjpeg.PathProvider {
	public static final String CAMERA_TENVIS_IPROBOT3 = "Tenvis IPROBOT3";
	public static final String CAMERA_VSTARCAM_E7839WI = "Vstarcam E7839WI";
	/**
	 * Maps other makes and models to the Tenvis IPROBOT3 driver name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-31HRW3A0Z3R1", CAMERA_TENVIS_IPROBOT3),
			new CameraProviderInterface.CompatibleMakeModel("SA Technology", "SA Technology SAT-2100", CAMERA_TENVIS_IPROBOT3),
			new CameraProviderInterface.CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-20", CAMERA_TENVIS_IPROBOT3),
			new CameraProviderInterface.CompatibleMakeModel("WatchMeIp", "WatchMeIp Indoor Pro Plus V2", CAMERA_TENVIS_IPROBOT3),
			new CameraProviderInterface.CompatibleMakeModel("SafeHome", "SafeHome IPROBOT3 / 391W-HD", CAMERA_TENVIS_IPROBOT3),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public boolean isDvr() { return false; }
	}

	public CameraStubMjpeg _cameraStubMjpeg;
	static final int CAPABILITIES = 33565;

	public CameraTenvisIpRobot3(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
		
		_cameraStubMjpeg = new CameraStubMjpeg(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
		// Hands this object to the helper as its PathProvider; the helper gets the same root URL
		// and credentials as the superclass.
		_cameraStubMjpeg.setPathProvider(this);
	}
	
	static final String URL_PATH_MJPEG = "/pushpic?username=%1$s&userpwd=%2$s&strm=%3$d";
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Converts the camera instance string to a zero-based stream index, so a value of 2 from
		// StringUtils.toint gives strm=1.
		int iStream = StringUtils.toint(m_strCamInstance, 2) - 1;

		String strUrl = _strRealUrlRoot +
			String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iStream);
		return strUrl;
	}

	static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s&strm=%3$d";
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Wider screens get the main stream: a width of 640 gives strm=1, while 320 or less gives
		// strm=2.
		int iStream = (iScreenWidth > 320) ? 1 : 2;

		String strUrl = _strRealUrlRoot +
			String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iStream);
		return strUrl;
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Resolves the root once, following an HTTP 302 redirect, and keeps it for later calls;
		// both URL builders prepend it, so a failed lookup returns null without reaching the
		// helper.
		if (_strRealUrlRoot == null) _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot == null) return null;
		setup();

		Bitmap bitmap = _cameraStubMjpeg.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		return bitmap;
	}

	public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }
	
	// ----------------------------------------------------------------------------
	
	public void lostFocus() {
		// The helper holds its own stream, so it must be told separately from the superclass.
		_cameraStubMjpeg.lostFocus();
		super.lostFocus();
	}
	
	public void logout() {
		// Logs the helper out first, then the superclass.
		_cameraStubMjpeg.logout();
		super.logout();
	}

}
