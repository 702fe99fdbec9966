/*
 * Extends the NC200 driver so that snapshots, MJPEG video and audio come from a separate media
 * host and port, while pan commands go to the root URL. Each stream method first calls getToken
 * and then reads the cached HostInfo for the root URL and this class. When its _miscData is null,
 * no URL or audio object is produced. Otherwise the host comes from _miscString and the port from
 * _iMediaPort. Pan key presses and releases share sendPtCmd, which posts a start or stop operation
 * with the session key from the same HostInfo.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraTpLinkNc230 extends CameraTpLinkNc200
{
	public static final String CAMERA_TPLINK_NC230 = "TP-Link NC230";
	public static final String CAMERA_TPLINK_NC450 = "TP-Link NC450";
	/**
	 * Capability value given to the provider for every model except the NC450 model string.
	 */
	static final int CAPABILITIES = 4097;
	static final String TAG = CameraTpLinkNc230.class.getSimpleName();

	public CameraTpLinkNc230(CameraProviderInterface cameraBelongsTo, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraBelongsTo, strUrlRoot, strUsername, strPassword);
	}
	
	static final String URL_PATH_IMAGE = "/stream/snapshot.jpg";
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		getToken();
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		String url;
		if (hi._miscData == null) {
			url = null;
		}
		else {
			url = "http://"+hi._miscString+":"+hi._iMediaPort+URL_PATH_IMAGE;
		}
		return url;
	}

	static final String URL_PATH_MJPEG = "/stream/video/mjpeg";
	
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Same host and port lookup as getJpegUrl, with only the path different.
		getToken();
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		String url;
		if (hi._miscData == null) {
			url = null;
		}
		else {
			url = "http://"+hi._miscString+":"+hi._iMediaPort+URL_PATH_MJPEG;
		}
		return url;
	}

	// POST to setTurnDirection.fcgi: operation=start&direction=n&token=xyz
	boolean sendPtCmd(String strOperation, PanDirection eDirection) {
		// Returns true only when the POST yields a non-null response. A direction with no compass
		// letter sends nothing and returns false.
		boolean bRet = false;
		{
			// directions are sent as compass letters
			String strDir = null;
			switch (eDirection) {
			case Left:
				strDir = "w";
				break;
			case Right:
				strDir = "e";
				break;
			case Up:
				strDir = "n";
				break;
			case Down:
				strDir = "s";
				break;
			default:
				break;
			}
			if (strDir != null)
			{
				String strUrl = m_strUrlRoot + "/setTurnDirection.fcgi";
				
				// The session key comes from the same cached HostInfo the stream URLs use. Unlike
				// them, this method does not call getToken first and does not check _miscData.
				HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			    String strPost = String.format("operation=%1$s&direction=%2$s&token=%3$s", strOperation, strDir, hi._strSessionKey);
				String strResponse = WebCamUtils.postWebCamTextManual(strUrl, null, null, _headers, 15000, strPost);
				if (strResponse != null) {
					bRet = true;
				}
			}
		}
		return bRet;
	}


	@Override
	public boolean panKeyDown(PanDirection ePanDirection) {
		// A press sends start and the matching release sends stop for the same direction, so
		// movement lasts from key down to key up.
		return sendPtCmd("start", ePanDirection);
	}

	@Override
	public boolean panKeyUp(PanDirection ePanDirection) {
		return sendPtCmd("stop", ePanDirection);
	}

	@Override
	public AudioStub createAudio() {
		getToken();
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		AudioStub a;
		if (hi._miscData == null) {
			a = null;
		}
		else {
			String strUrl = "http://"+hi._miscString+":"+hi._iMediaPort+"/stream/audio/wavpcm";
			String strCamMake = getProvider().getCameraMakeModel();
			// The NC450 model string switches the audio path from the WAV PCM stream to the AAC
			// block stream. Both are still read by AudioWavePcmMjpegBoundaries with the account
			// credentials.
			if (CameraTpLinkNc230.CAMERA_TPLINK_NC450.equals(strCamMake)) {
				strUrl = "http://"+hi._miscString+":"+hi._iMediaPort+"/stream/audio/mpegaacblock";
			}
			a = new AudioWavePcmMjpegBoundaries(strUrl, getUsername(), getPassword());
		}
	
		return a;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel)
		{
			// The NC450 model gets capability value 4105, and every other model gets CAPABILITIES.
			super(strMake, strModel, (CAMERA_TPLINK_NC450).equals(strModel)
				? 4105
				: CAPABILITIES);
		}
		@Override
		public int getPortOverrideCount() {
			// One port override is exposed, and getPortOverrideName returns the Stream label for
			// any index.
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "Stream";
		}
		@Override
		public String getComment() {
			return "Must enable UPnP in camera's settings. UPnP may fail so make sure stream port is accessible from outside (check setup using IE Browser from outside WAN).";
		}
	}
}
