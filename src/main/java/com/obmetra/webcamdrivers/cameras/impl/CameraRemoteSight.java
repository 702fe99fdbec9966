/*
 * Builds JPEG snapshot and MJPEG stream URLs for a RemoteSight host, and both kinds share a cached
 * resolution suffix. getResolutionParams works out a width and height once per host and class and
 * keeps the result in the shared HostInfo. Both URL builders append that suffix after the
 * zero-based camera number. createAudio points an audio reader at the host's audio path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

@SuppressWarnings("unused")
public class CameraRemoteSight extends CameraStubMjpeg {
	public static final String CAMERA_BENSOFTWARE_REMOTE_SIGHT = "Bensoftware RemoteSight";

	static final int CAPABILITIES = 4113;

	static final String URL_PATH_JPEG = "/image?cameraNum=%1$d";
	static final String URL_PATH_MJPEG = "/video?cameraNum=%1$d";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraRemoteSight(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	String getResolutionParams(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		// Double-checked locking: the outer test skips the lock once the suffix exists, and the
		// inner test stops two threads from both fetching the page. Whatever the first caller
		// works out, including its screen size, is reused by later calls for the same host.
		if (hostInfo._miscString == null) {
			synchronized (hostInfo) {
				if (hostInfo._miscString == null) {
					String output = "";

					int iWidth, iHeight;
					// Instance "2" parses to 2, and minus 1 gives 1, so the screen size is used. A
					// missing or unparseable instance falls back to 1, which gives 0 and takes the
					// other branch.
					if (StringUtils.toint(m_strCamInstance, 1) - 1 == 1) {
						// camera index 1: use the screen size
						iWidth = iScreenWidth;
						iHeight = iScreenHeight;
					} else {
						// Otherwise the live view page for camera 0 is read, and the size is taken
						// from the width and height query values in its img src.
						String strUrl = m_strUrlRoot + "/viewlive?cameraNum=0";

						String strResponse = WebCamUtils.loadWebCamTextManual(
								strUrl, getUsername(), getPassword(), 15000);

						String strImagePath = StringUtils.getValueBetween(
								strResponse, "img src=\"", "\"");

						iWidth = StringUtils.toint(StringUtils
								.getValueBetween(strImagePath, "width=", "&"),
								-1);
						iHeight = StringUtils.toint(
								StringUtils.getValueBetween(strImagePath,
										"height=", null), -1);
						// If the screen is wider than the page's image, both sides are doubled:
						// for example, 320x240 on an 800-wide screen becomes 640x480.
						if ((iWidth > 0) && (iScreenWidth > iWidth)) {
							iWidth = iWidth * 2;
							iHeight = iHeight * 2;
						}
					}
					// A width that did not parse leaves the suffix empty, so the URL then carries
					// no size.
					if (iWidth > 0) {
						output = String.format("&width=%1$d&height=%2$d",
								iWidth, iHeight);
					}

					hostInfo._miscString = output;
				}
			}
		}
		return hostInfo._miscString;
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String output = null;
		String strResolutionParams = getResolutionParams(iScreenWidth,
				iScreenHeight, bIsVisible);

		if (strResolutionParams != null) {
			// Camera numbers in the URL are zero-based, so instance "1" becomes cameraNum=0.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			output = m_strUrlRoot
					+ String.format(URL_PATH_JPEG, iCamInstance);
			output += strResolutionParams;
		}

		return output;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String output = null;
		String strResolutionParams = getResolutionParams(iScreenWidth,
				iScreenHeight, bIsVisible);

		if (strResolutionParams != null) {
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			output = m_strUrlRoot
					+ String.format(URL_PATH_MJPEG, iCamInstance);
			output += strResolutionParams;
		}

		return output;
	}

	@Override
	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/audio";
		AudioAxisSeries output = new AudioAxisSeries(strUrlPlayback, null,
				getUsername(), getPassword());
		return output;
	}
}
