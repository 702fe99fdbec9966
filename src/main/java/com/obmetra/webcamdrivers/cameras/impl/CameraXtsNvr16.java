/*
 * Fetches a snapshot for one recorder channel by formatting the stored camera instance into the
 * camera parameter of snapshot.cgi. The image is scaled down according to visibility and requested
 * with the stored credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraXtsNvr16 extends CameraInterface.Stub
{
	public final static String CAMERA_XTS_NVR16 = "XTS XTS-NVR16";

	static final int CAPABILITIES = 17;
	static final String URL_PATH_IMAGE = "/snapshot.cgi?camera=%1$s";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraXtsNvr16(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Adds nothing beyond the base implementation.
	 */
	@Override
	public void setCamInstance(String camInstance) {
		super.setCamInstance(camInstance);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// No image size is requested, so the screen width and height go unused. A null instance is
		// formatted as the text null.
		final String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, this.getCamInstance());
		final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, this.getUsername(), this.getPassword(), iScaleDown);

		return output;
	}
}
