/*
 * Connects to the ipCam iOS app. It gives the MJPEG base class fixed paths under the root URL for
 * a still JPEG and for an MJPEG stream. It also supplies WAV audio from a third fixed path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIpCamForIos extends CameraStubMjpeg
{
	public static final String CAMERA_IOS_IPCAM = "ipCam for iOS";

	static final String URL_PATH_MJPEG = "/video.mjpg";
	static final String URL_PATH_IMAGE = "/image.jpg";

	static final int CAPABILITIES = 4097;

	public CameraIpCamForIos(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Screen size and visibility never change this URL or the MJPEG one below.
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}

	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	public AudioStub createAudio()
	{
		String strUrl = m_strUrlRoot + "/audio.wav";
		// The audio reader gets the camera's username and password along with the WAV path.
		AudioStub as = new AudioWavePcm(strUrl, getUsername(), getPassword());
		return as;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strName)
		{
			super(strCategory, strName, CAPABILITIES);
		}
	}
}
