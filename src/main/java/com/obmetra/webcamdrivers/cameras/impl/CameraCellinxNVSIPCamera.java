/*
 * Builds the snapshot URL from Ch.#, turning the number counted from 1 that the user enters into
 * the channel counted from 0 that the cgi takes.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Cellinx NVS/NVR ip cameras (uapi-cgi): snapshots of channel Ch.#-1.
 */
public class CameraCellinxNVSIPCamera extends CameraStubMjpeg
{
	static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE = "/uapi-cgi/snapshot.fcgi?channel=%1$d";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraCellinxNVSIPCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Ch.# 1 maps to channel=0 and Ch.# 4 to channel=3.
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, StringUtils.toint(m_strCamInstance, 1) - 1);
	}
}
