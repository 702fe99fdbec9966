/*
 * Drives a Milesight B Series camera over HTTP: video comes as MJPEG from a path picked by the
 * configured camera instance, and pan, zoom, focus and iris commands go as GET requests to the
 * camera's vb.htm handler. Each command method builds one URL carrying the URL-encoded username
 * and password in its query string. It fetches that URL with the plain credentials and a 15000 ms
 * timeout, and reports success when the reply text contains "OK". Press handlers start a motion,
 * and the pan release sends one stop command whatever the direction.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMilesightBSeries extends CameraStubMjpeg {

	public final static String CAMERA_MILESIGHT_B_CAMERA = "Milesight B Series Camera";
	static final String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi";
	static final String URL_PATH_MJPEGCIF = "/ipcam/mjpegcif.cgi";
	/**
	 * Passed unchanged to the provider stub as this model's capability value.
	 */
	static final int CAPABILITIES = 4377;

	/**
	 * Registers this model under the given category and model name with CAPABILITIES, and reports
	 * it as a standalone camera rather than a DVR.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strCategory;
		String _strModel;
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	
	public CameraMilesightBSeries(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Returns null, so callers get no still-image URL from this class, only the MJPEG stream.
	 */
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return null;
	}
	
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Turns the 1-based instance string into a 0-based index, with 1 as the fallback value.
		// For example, "1" gives 0 and selects mjpeg.cgi. "2" gives 1, which has no case and keeps
		// mjpegcif.cgi, as does every other index.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		// Default stream for every instance except the first.
		String strUrl = m_strUrlRoot+URL_PATH_MJPEGCIF;
		switch (iCamInstance) {
		case 0:
			strUrl = m_strUrlRoot+URL_PATH_MJPEG;
			break;
		}
		return strUrl;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Only the four directions below produce a URL. Any other PanDirection leaves strUrl null,
		// so no request is sent and false is returned.
		switch (pan) {
		case Left:
			// In the format string, %% emits a literal percent sign, so the text after the command
			// word reaches the camera as written. %1$s and %2$s take the encoded username and
			// password.
			strUrl = m_strUrlRoot+String.format("/vb.htm?language=ie&ipncptz=left%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case Right:
			strUrl = m_strUrlRoot+String.format("/vb.htm?language=ie&ipncptz=right%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case Up:
			strUrl = m_strUrlRoot+String.format("/vb.htm?language=ie&ipncptz=up%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case Down:
			strUrl = m_strUrlRoot+String.format("/vb.htm?language=ie&ipncptz=down%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		}
		if (strUrl != null) {
			// The credentials go both in the query and to the loader. Any reply that lacks "OK"
			// counts as failure.
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = StringUtils.contains(strResponse, "OK");
		}
		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean output = false;
		// A single stop command ends the motion, whichever direction key was released.
		String strUrl = m_strUrlRoot+String.format("/vb.htm?language=ie&ipncptz=stop&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		if (strUrl != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = StringUtils.contains(strResponse, "OK");
		}
		return output;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		// Only IN and OUT map to a URL; any other value sends nothing and returns false.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot+String.format("/vb.htm?language=ie&ipncptz=zoomin%%000.9450765401124954&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case OUT:
			strUrl = m_strUrlRoot+String.format("/vb.htm?language=ie&ipncptz=zoomout%%000.9450765401124954&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		}
		if (strUrl != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = StringUtils.contains(strResponse, "OK");
		}
		return output;
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		if (strUrl != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = StringUtils.contains(strResponse, "OK");
		}
		return output;
	}	
	
	/**
	 * Extra button labels in index order; getExtraButtonLabel resolves a button index against this
	 * array through ExtraButtons.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		// Each of the four labels offered by g_extraLabels maps to a focus or iris command. Any
		// other label leaves strUrl null and returns false.
		switch (extra) {
		case FOCUS_DECR:
			strUrl = m_strUrlRoot+String.format("/vb.htm?language=ie&ipncptz=focusout%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot+String.format("/vb.htm?language=ie&ipncptz=focusin%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case IRIS_DECR:
			strUrl = m_strUrlRoot+String.format("/vb.htm?language=ie&ipncptz=irisout%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case IRIS_INCR:
			strUrl = m_strUrlRoot+String.format("/vb.htm?language=ie&ipncptz=irisin%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		}
		if (strUrl != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = StringUtils.contains(strResponse, "OK");
		}
		return output;
	}
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		if (strUrl != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = StringUtils.contains(strResponse, "OK");
		}
		return output;
	}	
}
