/*
 * Fetches still frames from a Vivotek host that serves several cameras through one port. On first
 * use, getChannelId posts a GetNodeInfo query for all cameras and caches the reply in the HostInfo
 * shared per URL root and class. It then picks a sorted channel id and a stream from the user's
 * channel entry. getBitmap prefers the last ffmpeg frame and otherwise loads a JPEG for that
 * channel; logout clears the cached reply so the next lookup queries the host again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.Collections;

public class CameraVivotekSt7501 extends CameraInterface.Stub {
	public static final String CAMERA_VIVOTEK_ST7501 = "Vivotek ST7501";
	public static final String CAMERA_VIVOTEK_ND8301 = "Vivotek ND8301";
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d. Enter 3 in Ch.# for Channel 3 using default stream. Enter 3,2 for Channel 3 and stream 2.", getPortLabel(), getDefaultPort());
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public String getPortLabel() {
			return "Client Port";
		}
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
	// Looks up the channel id list once per host and maps the entered channel to it.
	int getChannelId() {
		// -1 marks an unresolved channel, so a lookup that fails or finds too few channels is
		// retried on the next call.
		if (_iChannelId < 0) {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// Holding the shared HostInfo lock stops instances on the same host from posting the
			// query at once, and orders this work against logout's reset.
			synchronized (hostInfo) {
				String strAllCams = hostInfo._miscString;
				if (strAllCams == null) {
					String strUrl = m_strUrlRoot + "/Tunnel/Message.aspx";
					String strPost =
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<GetNodeInfo>" +
					"<Node>__allcams__</Node>" +
					"</GetNodeInfo>";
					strAllCams = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), null, 25000, strPost);
					// A null reply is not cached, so a failed post is retried later.
					if (strAllCams != null) {
						hostInfo._miscString = strAllCams;
					}
				}
				if (strAllCams != null) {
					ArrayList<Integer> arrChannelIds = new ArrayList<Integer>();
					String strChannelId;
					Ptr<Integer> pStart = new Ptr<Integer>();
					pStart.set(0);
					// getValueBetween advances pStart past each match, and the loop ends once no
					// further "<Name>C_" value is found.
					while (true) {
						strChannelId = StringUtils.getValueBetween(strAllCams, "<Name>C_", "<", pStart);
						if (strChannelId == null) {
							break;
						}
						int iChannelId = StringUtils.toint(strChannelId);
						arrChannelIds.add(iChannelId);
					}
					// The Ch.# entry indexes the ids in ascending order: for example, names C_7
					// and C_3 give [3, 7], so entry 2 selects 7.
					Collections.sort(arrChannelIds);
					Ptr<Integer> pStream = new Ptr<Integer>();
					int iDefaultStream = CAMERA_VIVOTEK_ND8301.equals(getProvider().getCameraMakeModel()) ? 2 : 1;
					// The channel defaults to 1 and the stream to 2 for the ND8301 (else 1); both
					// are made zero-based here.
					int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, iDefaultStream) - 1;
					// An entry beyond the list leaves _iChannelId at -1, so getBitmap returns
					// null.
					if (iCamInstance < arrChannelIds.size()) {
						_iChannelId = arrChannelIds.get(iCamInstance);
						_iStreamId = pStream.get() - 1;
					}
				}
			}
		}
		return _iChannelId;
	}
	public CameraVivotekSt7501(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, WebCamUtils.replaceDefaultPort(strUrlRoot, DEFAULT_PORT), strUsername, strPassword);
	}
	int _iChannelId = -1;
	int _iStreamId;
	static final String URL_PATH_JPEG = "/CamConfig/C_%1$d/cgi-bin/viewer/video.jpg?streamid=%2$d&channel=0";
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap;
		int iChannelId = getChannelId();
		if (iChannelId < 0) {
			bitmap = null;
		} else {
			bitmap = getLastFrameFromAudioFfmpeg();
			if (bitmap == null) {
				// Views 320 pixels wide or less always ask for stream 2 instead of the chosen
				// stream.
				int iStream = iScreenWidth > 320 ? _iStreamId : 2;
				String strUrl = m_strUrlRoot + String.format(URL_PATH_JPEG, iChannelId, iStream);
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
		}
		return bitmap;
	}
	@Override
	public void logout() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			hostInfo._miscString = null;
		}
		super.logout();
	}
	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 3454;
}
