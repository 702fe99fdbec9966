/*
 * Returns one fixed snapshot URL under the root, whatever the screen size, visibility or Ch.#;
 * this class overrides no stream URL or control.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Lorex LNx ip cameras and the Merit Lilin cameras they are built on: /snap snapshots.
 */
public class CameraLorexLNxSeries extends CameraStubMjpeg
{
	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/snap";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraLorexLNxSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
}
