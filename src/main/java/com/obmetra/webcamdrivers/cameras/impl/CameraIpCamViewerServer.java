/*
 * Streams from an IP Cam Viewer Server. The feed is picked by the camera instance name that the
 * user enters in the Ch.# field. That name is URL-encoded into the query of a last-frame MJPEG
 * path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIpCamViewerServer extends CameraStubMjpeg
{
	static final String TAG = CameraIpCamViewerServer.class.getSimpleName();

	public static final String CAMERA_IP_CAM_VIEWER_SERVER = "IP Cam Viewer Server";

	/**
	 * %1$s receives the encoded name. For example, instance cam1 gives the root followed by
	 * /v1/stream/last_frame.mjpg?name=cam1.
	 */
	static final String URL_PATH_MJPEG = "/v1/stream/last_frame.mjpg?name=%1$s";

	static final int CAPABILITIES = 17;

	public CameraIpCamViewerServer(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Encoding keeps spaces or an & in the name from breaking the query string.
		String strName = EncodingUtils.urlEncode(getCamInstance());
		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strName);
		return strUrl;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strName)
		{
			super(strCategory, strName, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Enter camera name in Ch.# field.";
		}

	}

}
