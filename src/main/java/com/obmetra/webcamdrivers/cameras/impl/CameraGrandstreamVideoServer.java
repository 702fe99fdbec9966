package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Grandstream GXV video servers: /snapshot/view#.jpg and /goform/stream for channel Ch.#-1.
 * Audio (CameraGrandstreamIpCamera2) goes through the separate data port ("Data" port override).
 */
public class CameraGrandstreamVideoServer extends CameraStubMjpeg
{
	static final int CAPABILITIES = 17;

	// the data port when no override is set: the one AudioGrandstreamCmdTalk falls back to
	static final int DEFAULT_DATA_PORT = 554;
	static final String PORT_DATA = "Data";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Enter channel in Ch.# field. Select MJPEG for the stream in the server settings.";
		}

		@Override
		public boolean isDvr()
		{
			return true;
		}

		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex)
		{
			return PORT_DATA;
		}
	}

	// host and port of the data connection, set by getDataPort()
	String _strIp;
	int _iDataPort;

	public CameraGrandstreamVideoServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	int getChannel()
	{
		return StringUtils.toint(m_strCamInstance, 1) - 1;
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + String.format("/snapshot/view%1$d.jpg", getChannel());
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + String.format("/goform/stream?cmd=get&channel=%1$d", getChannel());
	}

	int getDataPort()
	{
		if (_strIp == null)
		{
			Ptr<String> pHost = new Ptr<String>();
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, 80, pHost, null, null);
			_iDataPort = StringUtils.toint(getPortOverrides().get(PORT_DATA), DEFAULT_DATA_PORT);
			_strIp = pHost.get();
		}
		return _iDataPort;
	}
}
