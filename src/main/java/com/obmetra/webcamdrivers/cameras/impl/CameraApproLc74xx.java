/*
 * Builds the still and MJPEG URLs from the URL root, taking the MJPEG profile from the Ch.# text.
 * Pan, tilt, zoom, home and preset moves each become one GET to the ptdc cgi through sendPtdc,
 * while storing a preset and switching the relay each use a cgi of their own. Every control method
 * reports success only by whether the text load returned non-null; the reply's content is never
 * inspected. createAudio passes the three audio URLs to a separate audio class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Appro LC-74xx based cameras (also sold by D-Link, HDL, eneo): jpeg/mjpeg cgi, ptz through /cgi/ptdc.cgi,
 * relay through /dev/gpioCtrl.cgi, audio through the ACAS cgi.
 */
public class CameraApproLc74xx extends CameraStubMjpeg
{
	static final int CAPABILITIES = 54031;

	static final String URL_PATH_IMAGE = "/image/jpeg.cgi";
	static final String URL_PATH_MJPEG = "/video/mjpg.cgi?profileid=%1$d";
	static final int PTZ_STEP = 10;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
	}

	// true when the video stream carries the audio too (subclasses then push the audio blocks); not detected here
	boolean _bHasAudioInVideoStream;

	public CameraApproLc74xx(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The profile id is the Ch.# text as a number, with 1 given to toint as its default, so
		// Ch.# 2 gives profileid=2.
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, StringUtils.toint(m_strCamInstance, 1));
	}

	/**
	 * Appends the command, which may carry its own &-joined parameters, to the ptdc query and
	 * gives true when text came back within the 15000 timeout.
	 */
	boolean sendPtdc(String strCommand)
	{
		String strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=" + strCommand;
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean gotoHomePosition()
	{
		return sendPtdc("go_home");
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// Callers count presets from 1 but the camera is sent the number minus one, in both
		// presetId and index: preset 3 sends presetId=2&index=2.
		return sendPtdc(String.format("goto_preset_position&presetId=%1$d&index=%1$d", iPreset - 1));
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		// Storing passes the number unchanged as both name and number, so setPreset(3) sends
		// name=3&number=3.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/longcctvpst.cgi?action=add&name=%1$d&number=%1$d", iPreset);
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		int x = 0, y = 0;
		switch (pan)
		{
		case Left: x = -PTZ_STEP; break;
		case Right: x = PTZ_STEP; break;
		case Up: y = PTZ_STEP; break;
		case Down: y = -PTZ_STEP; break;
		}
		// A direction outside the switch leaves both offsets 0 and still sends a zero move;
		// otherwise each press moves by PTZ_STEP, e.g. Left sends posX=-10&posY=0 and Up posY=10.
		return sendPtdc(String.format("set_relative_pos&posX=%1$d&posY=%2$d", x, y));
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		// Each press changes magnification relatively by 0.3 in or out.
		return sendPtdc("set_relative_zoom&zoom_mag=" + (dir == CameraInterface.ZOOM.IN ? "0.3" : "-0.3"));
	}

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// iRelay is ignored: only out1 is switched, to 1 for on and 0 for off.
		String strUrl = m_strUrlRoot + "/dev/gpioCtrl.cgi?out1=" + (value ? "1" : "0");
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public AudioStub createAudio()
	{
		return new AudioDlinkAcasSeries(m_strUrlRoot + "/audio/ACAS.cgi", m_strUrlRoot + "/dev/speaker.cgi",
				m_strUrlRoot + "/ipcam/speakstream.cgi", getUsername(), getPassword());
	}
}
