/*
 * Adapts the Integra WebEye, which is also offered for the iDefender DVR, to the MJPEG camera
 * base. It overrides the base's two URL hooks and builds both the snapshot and stream URLs from
 * one av_live.cgi endpoint, with the camera instance filling the shm_key value in each.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIntegraWebEye extends CameraStubMjpeg {

	static final int CAPABILITIES = 17;

	public static final String CAMERA_INTEGRA_WEBEYE = "Integra WebEye";
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory,strModel, CAPABILITIES);
		}
	}
	static final String URL_PATH_MJPEG = "/cgi-bin/av_live.cgi?shm_key=video_%1$s&video_width=%2$d&video_height=%3$d&fps=1&video_codec=mjpeg";
	static final String URL_PATH_IMAGE = "/cgi-bin/av_live.cgi?shm_key=video_%1$s&snapshot=1";

	/**
	 * Lists the iDefender DVR as a make and model handled by this camera class.
	 */
	public static CameraProviderInterface.CompatibleMakeModel [] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("iDefender","iDefender DVR",CAMERA_INTEGRA_WEBEYE),
		};
	}

	public CameraIntegraWebEye(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		// Only the camera instance varies here; screen size and visibility do not affect the
		// snapshot URL.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		// Instance 2 on a 640x480 screen gives
		// ...shm_key=video_2&video_width=640&video_height=480&fps=1&video_codec=mjpeg, and the
		// frame rate stays fixed at 1.
		String strUrl = m_strUrlRoot +  String.format(
				URL_PATH_MJPEG,
				getCamInstance(),
				iScreenWidth,
				iScreenHeight
		);
		return strUrl;
	}

}
