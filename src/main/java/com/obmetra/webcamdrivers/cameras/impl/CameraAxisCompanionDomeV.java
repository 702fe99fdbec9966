/*
 * Axis Companion Dome V driver that relies on the generic MJPEG camera stub and only supplies
 * fixed URLs for stream 1, built by appending a path to the configured URL root.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAxisCompanionDomeV extends CameraStubMjpeg {
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 1;
	public static final String CAMERA_AXIS_COMPANION_DOME_V = "Axis Companion Dome V";
	

	/**
	 * Both paths are appended unchanged, so a URL root ending in "/" produces a double slash.
	 */
	static final String URL_PATH_IMAGE = "/jpg/1/image.jpg?Axis-Orig-Sw=true";
	static final String URL_PATH_MJPEG = "/mjpg/1/video.mjpg?Axis-Orig-Sw=true";
	
	public CameraAxisCompanionDomeV(CameraProviderInterface provider, String strUrlRoot, String strUsername,String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		return super.m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		return super.m_strUrlRoot + URL_PATH_MJPEG;
	}

}
