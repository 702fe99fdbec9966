/*
 * Loads single JPEG snapshots from one fixed path on the camera. getBitmap joins the URL root with
 * that path, asks the shared scale state for a scale-down factor based on visibility, and hands
 * both to the loader with the stored credentials. The constructor sets the initial scale-down
 * values before any getBitmap call reads them.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraProTalkPTDoor01Cav extends CameraInterface.Stub {
	public final static String CAMERA_PROTALK_PTDOOR01CAV = "ProTalk PT-Door01CAV";
	final static int CAPABILITIES = 1;
//	http://192.168.1.69/video.jpg
	final static String URL_PATH_IMAGE = "/video.jpg";
	public CameraProTalkPTDoor01Cav(final CameraProviderInterface provider, 
			final String strUrlRoot, 
			final String strUsername,
			final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Sets the starting values that getScaleDown returns on the first getBitmap calls.
		getScaleState().setInitialScaleDown(1, 1);
	}
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		String strUrl = m_strUrlRoot +
			String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);

		// The factor comes from the shared scale state and can differ between visible and hidden
		// views; it is passed to the loader unchanged.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		return output;
	}
}
