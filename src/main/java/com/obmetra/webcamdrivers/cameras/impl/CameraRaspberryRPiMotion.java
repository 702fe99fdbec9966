/*
 * Connects to a camera that serves one MJPEG stream at a fixed path under the root URL. The
 * inherited MJPEG stub does the streaming, and this class only supplies that URL and asks for
 * HTTP/1.1. The nested provider registers the model with its capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

@SuppressWarnings("unused")
public class CameraRaspberryRPiMotion extends CameraStubMjpeg {
	public static final String CAMERA_RASPBERRY_RPI_MOTION = "RPi Motion";

	static final int CAPABILITIES = 1;

	static final String URL_PATH_MJPEG = "/stream.jpg";
	static final String TAG = CameraRaspberryRPiMotion.class.getSimpleName();

	public CameraRaspberryRPiMotion(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		setHttpVersion("1.1");
	}

	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		// Screen size and visibility are ignored, so every request uses the same stream path.
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
