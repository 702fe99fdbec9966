/*
 * Provides fixed snapshot and MJPEG URLs plus pan and preset control through one ptz cgi. A pan is
 * a GET with a fixed speed of 30. Going to a preset is a POST by preset name: the names are read
 * from the camera on first use and cached in _presetNames, and the number itself is used when no
 * name is found. Both controls report success as a non-null text reply.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Edimax pan/tilt cameras and their clones (Hama, Logilink, Planet, Planex, Micronet, PROCCTV):
 * snapshot/mjpeg, pan/tilt and presets through /camera-cgi/com/ptz.cgi (as CameraPlanexCsTx04).
 */
public class CameraHamaEdimaxLogilink extends CameraStubMjpeg
{
	static final int CAPABILITIES = 13;

	static final String URL_PATH_IMAGE = "/snapshot.jpg";
	static final String URL_PATH_MJPEG = "/mjpg/video.mjpg";
	static final String URL_PATH_PTZ = "/camera-cgi/com/ptz.cgi";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	/**
	 * Filled by the first gotoPreset; it stays null when the lookup fails, so the lookup runs
	 * again on the next call.
	 */
	String[] _presetNames;

	public CameraHamaEdimaxLogilink(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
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
		return m_strUrlRoot + URL_PATH_MJPEG;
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
		String strUrl = m_strUrlRoot + URL_PATH_PTZ + "?move=" + strMove + "&ptspeed=30";
		// For an unknown direction strMove stays null and the && short-circuits, so no request is
		// sent and false is returned.
		return strMove != null && WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		if (_presetNames == null)
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.CAMERA_LEFT_ASP);
		// Presets count from 1: preset 2 reads _presetNames[1], and a number past the end of the
		// list gets no name.
		String strPresetName = _presetNames == null || iPreset > _presetNames.length ? null : _presetNames[iPreset - 1];
		// A missing or empty name falls back to the number, so an unnamed preset 5 posts
		// gotoserverpresetname=5.
		if (strPresetName == null || strPresetName.length() == 0)
			strPresetName = Integer.toString(iPreset);
		String strUrl = m_strUrlRoot + URL_PATH_PTZ;
		return WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, "gotoserverpresetname=" + strPresetName) != null;
	}
}
