/*
 * Fetches still frames from a DVR channel through animate.cgi, with the channel number as the
 * whole query string. The credentials go to the bitmap loader, which reads until the binary end
 * marker. The channel is stored already converted by setCamInstance. needsPossibleDeinterlace
 * reports that frames may need deinterlacing.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraRifatronMmDvr extends CameraInterface.Stub {

	public static final String CAMERA_RIFATRON_MM_DVR = "Rifatron MM Series DVR";
	public static final String CAMERA_RIFATRON_MH_DVR = "Rifatron MH Series DVR";
	public static final String CAMERA_RIFATRON_HD1_DVR = "Rifatron HD1 Series DVR";
	public static final String CAMERA_DIGITAL_WATCHDOG_VMAX_D1 = "Digital Watchdog VMAX-D1 Mobile";
	
	final static String URL_PATH_IMAGE = "/cgi-bin/animate.cgi?%1$s";
	
	static final int CAPABILITIES = 17;
	
	static final String TAG = CameraRifatronMmDvr.class.getSimpleName();

	public CameraRifatronMmDvr(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword) {
		super(parent, strUrlRoot, strUsername, strPassword);
	}


	// channels are entered 1-based but the DVR expects them 0-based
	@Override
	public void setCamInstance(String strCamInstance) {
		// getBitmap places the stored value directly into the request query.
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}
	
	
	@Override
	public Bitmap getBitmap(int nScreenWidth, int nScreenHeight,
			boolean isVisible) {
		// Example: a stored instance of "0" gives /cgi-bin/animate.cgi?0.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, this.getCamInstance());
		int nScaleDown = getScaleState().getScaleDown(isVisible);
		
		// The credentials are passed to the loader rather than placed in the URL.
		Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nScaleDown, END_MARKER_BINARY, null, null);

		return bm;
	}




	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}
	
	
	/**
	 * Registers this driver with the fixed CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strType) {
			super(strCategory, strType, CAPABILITIES);
		}	
	}	
	
	
}
