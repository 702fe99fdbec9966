/*
 * Builds every video and PTZ URL from the Ch.# number returned by getCam, so one server root
 * serves several inputs. sendPtz prefixes the per-camera ptz query and sends a Referer header that
 * is built once and cached in _headersPtz; storing a preset uses the config cgi with the same
 * header. Control methods succeed when text comes back, except the relay, which needs HTTP status
 * 200. createAudio gets the receive and transmit URLs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * Axis 2400/2401 video servers and their clones: the Axis cgi with camera=Ch.#.
 */
public class CameraAxis2400Server extends CameraStubMjpeg
{
	static final int CAPABILITIES = 33567;

	static final String URL_PATH_IMAGE = "/axis-cgi/jpg/image.cgi?camera=%1$d";
	static final String URL_PATH_MJPEG = "/axis-cgi/mjpg/video.cgi?camera=%1$d";
	static final String URL_PATH_PTZ = "/axis-cgi/com/ptz.cgi?camera=%1$d&";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Enter camera number in Ch.# field.";
		}
	}

	/**
	 * Built lazily by getHeadersPtz and reused for all later PTZ requests, so it keeps the URL
	 * root seen at first use.
	 */
	List<Header> _headersPtz;

	public CameraAxis2400Server(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	int getCam()
	{
		// Ch.# as a number, with 1 given to toint as its default; every URL of this class uses it.
		return StringUtils.toint(m_strCamInstance, 1);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCam());
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, getCam());
	}

	// ptz requests come from the server's own view page
	List<Header> getHeadersPtz()
	{
		if (_headersPtz == null)
		{
			List<Header> headers = new ArrayList<Header>();
			headers.add(new Header("Referer", m_strUrlRoot + "/"));
			_headersPtz = headers;
		}
		return _headersPtz;
	}

	boolean sendPtz(String strQuery)
	{
		// URL_PATH_PTZ ends in '&', so the query follows directly: camera 2 with move=home gives
		// /axis-cgi/com/ptz.cgi?camera=2&move=home.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_PTZ, getCam()) + strQuery;
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), getHeadersPtz(), 15000) != null;
	}

	@Override
	public boolean gotoHomePosition()
	{
		return sendPtz("move=home");
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is sent unchanged, counted from 1 as the caller gives it.
		return sendPtz("gotoserverpresetno=" + iPreset);
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptzconfig.cgi?camera=%1$d&setserverpresetno=%2$d", getCam(), iPreset);
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), getHeadersPtz(), 15000) != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		String strMove = null;
		switch (pan)
		{
		case Left: strMove = "left"; break;
		case Right: strMove = "right"; break;
		case Up: strMove = "up"; break;
		case Down: strMove = "down"; break;
		}
		// A direction outside the four cases leaves strMove null, and the && returns false without
		// any request.
		return strMove != null && sendPtz("move=" + strMove);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		// rzoom is relative: each press sends plus or minus 1000.
		return sendPtz("rzoom=" + (dir == CameraInterface.ZOOM.IN ? "1000" : "-1000"));
	}

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// iRelay is ignored; output 1 gets '/' for on and '\' for off, and success is judged by
		// status code 200 alone, not by any text.
		String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:" + (value ? "/" : "\\");
		return WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword()) == 200;
	}

	@Override
	public AudioStub createAudio()
	{
		return new AudioAxisSeries(m_strUrlRoot + "/axis-cgi/audio/receive.cgi?httptype=singlepart", m_strUrlRoot + "/axis-cgi/audio/transmit.cgi", getUsername(), getPassword());
	}
}
