/*
 * Builds still-JPEG and MJPEG URLs for a camera whose requests carry a camera-instance parameter,
 * with the resolution capped by the same rules in both builders. Pan, zoom and the home position
 * each send a single ptzcontrol request and report success when the text loader returns non-null
 * within 15000. createAudio returns an AudioRiff that points at the voicepush endpoint with the
 * stored credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraQSeeQsws04 extends CameraStubMjpeg {
	public final static String CAMERA_QSEE_QSWS04 = "Q-See QSWS04";
	final static int CAPABILITIES = 4379;
	final static String URL_PATH_IMAGE = "/cgi/image?Resolution=%1$dx%2$d&Quality=Standard&Camera=%3$s";
	final static String URL_PATH_MJPEG = "/cgi/motionjpeg?Camera=%1$s&Resolution=%2$dx%3$d&Quality=Standard";
	public CameraQSeeQsws04(final CameraProviderInterface provider, 
			final String strUrlRoot, 
			final String strUsername,
			final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	@Override
	protected String getJpegUrl(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		// Example: 1024x600 becomes 640x480, then 320x240 unless option 32L is set. 480x800
		// becomes 320x240 under the same condition. 300x500 passes through unchanged. Only width
		// is tested, so height is replaced only when width is capped.
		int width = iScreenWidth;
		int height = iScreenHeight;
		if (width > 640) {
			width = 640;
			height = 480;
		}
		if (width > 320 && !isOptionSet(32L)) {
			width = 320;
			height = 240;
		}
		// URL_PATH_IMAGE uses positions 1 and 2 for the size and 3 for the camera, which matches
		// the order of the arguments here.
		final String output = m_strUrlRoot +
			String.format(URL_PATH_IMAGE, width, height, getCamInstance());
		return output;
	}
	@Override
	protected String getMjpegUrl(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		int width = iScreenWidth;
		int height = iScreenHeight;
		if (width > 640) {
			width = 640;
			height = 480;
		}
		if (width > 320 && !isOptionSet(32L)) {
			width = 320;
			height = 240;
		}
		// URL_PATH_MJPEG puts the camera at position 1 and the size at positions 2 and 3, so the
		// argument order differs from getJpegUrl.
		final String output = m_strUrlRoot +
			String.format(URL_PATH_MJPEG, getCamInstance(), width, height);
		return output;
	}
	@Override
	public boolean gotoHomePosition() {
//		http://192.168.0.2:80/cgi/ptzcontrol?step=4&dir=auto&Camera=0
		String strUrl = m_strUrlRoot +
			String.format("/cgi/ptzcontrol?step=4&dir=auto&Camera=%1$s", getCamInstance());
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strText != null;
		return output;
	}
	@Override
	public boolean panKeyDown(PanDirection dir) {
		// http://192.168.0.2:80/cgi/ptzcontrol?step=2&dir=left&Camera=0
		boolean output = false;
		// No downCmdStart/downCmdEnd bracket is used here: the request is sent once per key-down,
		// and a direction outside the four cases returns false without sending anything.
		String strUrl = null;
		switch(dir) {
		case Left:
			strUrl = m_strUrlRoot +
				String.format("/cgi/ptzcontrol?step=2&dir=left&Camera=%1$s", getCamInstance());
			break;
		case Right:
			strUrl = m_strUrlRoot +
				String.format("/cgi/ptzcontrol?step=2&dir=right&Camera=%1$s", getCamInstance());
			break;
		case Up:
			strUrl = m_strUrlRoot +
				String.format("/cgi/ptzcontrol?step=2&dir=up&Camera=%1$s", getCamInstance());
			break;
		case Down:
			strUrl = m_strUrlRoot +
				String.format("/cgi/ptzcontrol?step=2&dir=down&Camera=%1$s", getCamInstance());
			break;
		}
		if (strUrl != null) {
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strText != null;
		}
		return output;
	}
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		// http://192.168.0.2:80/cgi/ptzcontrol?step=4&dir=zoomin&Camera=0
		boolean output = false;
		// Zoom uses step=4 rather than the step=2 that pan uses, and sends one request per
		// key-down without a down-command bracket.
		String strUrl = null;
		switch(dir) {
		case IN:
			strUrl = m_strUrlRoot +
				String.format("/cgi/ptzcontrol?step=4&dir=zoomin&Camera=%1$s", getCamInstance());
			break;
		case OUT:
			strUrl = m_strUrlRoot +
				String.format("/cgi/ptzcontrol?step=4&dir=zoomout&Camera=%1$s", getCamInstance());
			break;
		}
		if (strUrl != null) {
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strText != null;
		}
		return output;
	}
	@Override
	public AudioStub createAudio() {
		// Each call builds a new AudioRiff from the current root and credentials.
		String strUrl = m_strUrlRoot +
			"/cgi/voicepush";
		AudioStub output = new AudioRiff(strUrl, getUsername(), getPassword());
		return output;
	}
}
