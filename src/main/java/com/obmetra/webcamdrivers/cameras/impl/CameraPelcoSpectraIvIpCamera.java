/*
 * Fetches frames from a camera as single JPEG snapshots at the root URL plus "/jpeg", whatever
 * screen size or visibility is asked for. The fetching comes from the MJPEG stub, and this class
 * supplies only the snapshot URL. The constructor starts m_headers with one XML Content-Type
 * header.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Pelco Spectra IV IP domes: /jpeg snapshots; m_headers are the request headers of the SOAP control posts.
 */
public class CameraPelcoSpectraIvIpCamera extends CameraStubMjpeg
{
	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/jpeg";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	protected List<Header> m_headers = new ArrayList<Header>();

	public CameraPelcoSpectraIvIpCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		// Added after super() so the list holds the header from the moment the driver is built.
		m_headers.add(new Header("Content-Type", "text/xml; charset=\"utf-8\""));
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
}
