/*
 * Drives a camera whose video is handled by the CameraStubMjpeg base class, which gets its
 * still-image path from getJpegUrl. Pan, zoom and presets go through admin ptz.cgi requests, and
 * the relay goes through io.cgi. Each control call counts as successful when the text loader
 * returns non-null within 15000. Pan and zoom key-down requests sit between downCmdStart and
 * downCmdEnd. panKeyUp calls upCmdStart(250) before it sends the stop request. The provider class
 * reports the capability constant and a setup note about the account and audio.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraProbePtiH2100 extends CameraStubMjpeg {
	public final static String CAMERA_PROBE_PTI_H2100 = "Probe PTI-H2100";
	public final static String CAMERA_PROBE_DIGITAL = "Probe ProbeDigital";
	final static int CAPABILITIES = 781;
	final static String URL_PATH_IMAGE = "/cgi-bin/video.cgi";
	/**
	 * Maps vendor make/model pairs to this driver's model names, so the VISIONxIP PTI-H2100 entry
	 * resolves to the Probe PTI-H2100 name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("VISIONxIP", "VISIONxIP PTI-H2100", CAMERA_PROBE_PTI_H2100),
				new CameraProviderInterface.CompatibleMakeModel("Probe", CAMERA_PROBE_PTI_H2100, CAMERA_PROBE_PTI_H2100),
				new CameraProviderInterface.CompatibleMakeModel("Probe", CAMERA_PROBE_DIGITAL, CAMERA_PROBE_DIGITAL),
			};
	}
	public CameraProbePtiH2100(final CameraProviderInterface provider, 
			final String strUrlRoot, 
			final String strUsername,
			final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Must use admin user account. Uses RTSP port for audio. Lower resolution if audio stutters.";
		}
	}
	@Override
	protected String getJpegUrl(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		// The URL is the same for every screen size and visibility, because no resolution
		// parameter is sent.
		final String output = m_strUrlRoot +
			URL_PATH_IMAGE;
		return output;
	}
	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number is appended exactly as given, with no range check.
		String strUrl = m_strUrlRoot +
			"/cgi-bin/admin/ptz.cgi?gotopreset=" + iPreset;
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strText != null;
		return output;
	}
	@Override
	public boolean panKeyDown(PanDirection dir) {
		// If dir matches none of the four cases, strUrl stays null, no request is sent and the
		// method returns false.
		boolean output = false;
		String strUrl = null;
		switch(dir) {
		case Left:
			strUrl = m_strUrlRoot +
				"/cgi-bin/admin/ptz.cgi?move=left&speed=2";
			break;
		case Right:
			strUrl = m_strUrlRoot +
				"/cgi-bin/admin/ptz.cgi?move=right&speed=2";
			break;
		case Up:
			strUrl = m_strUrlRoot +
				"/cgi-bin/admin/ptz.cgi?move=up&speed=2";
			break;
		case Down:
			strUrl = m_strUrlRoot +
				"/cgi-bin/admin/ptz.cgi?move=down&speed=2";
			break;
		}
		if (strUrl != null) {
			// downCmdStart runs before the request, and downCmdEnd receives the request's outcome,
			// so the base class sees the start and the result of every press that sends a request.
			downCmdStart();
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strText != null;
			downCmdEnd(output);
		}
		return output;
	}
	@Override
	public boolean panKeyUp(PanDirection dir) {
		// upCmdStart(250) runs before the stop request, and nothing it does prevents the stop from
		// being sent. The result depends only on the stop request.
		upCmdStart(250);
		String strUrl = m_strUrlRoot +
			"/cgi-bin/admin/ptz.cgi?move=stop";
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strText != null;
		return output;
	}
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		switch(dir) {
		case IN:
			strUrl = m_strUrlRoot +
				"/cgi-bin/admin/ptz.cgi?zoom=in";
			break;
		case OUT:
			strUrl = m_strUrlRoot +
				"/cgi-bin/admin/ptz.cgi?zoom=out";
			break;
		}
		if (strUrl != null) {
			downCmdStart();
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strText != null;
			downCmdEnd(output);
		}
		return output;
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		// Unlike panKeyUp, this stop request is sent without upCmdStart.
		String strUrl = m_strUrlRoot +
			"/cgi-bin/admin/ptz.cgi?zoom=stop";
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strText != null;
		return output;
	}
	@Override
	public boolean setRelay(int iRelay, boolean value) {
//		http://192.168.1.69/cgi-bin/io.cgi?msubmenu=output&action=apply&output1=1
		String strUrl = m_strUrlRoot +
			"/cgi-bin/io.cgi?msubmenu=output&action=apply&output1=" + (value ? "1" : "0");
		int iStatusCode = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
		return iStatusCode == 200;
	}
}
