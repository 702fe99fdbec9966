/*
 * Builds the MJPEG URL from the stream access names in the camera's parameter page. getParameters
 * reads the page text once, keeps it in the per-host HostInfo and parses it into lists.
 * getMjpegUrl then picks an entry using the channel number.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraVivotekTc5333 extends CameraStubMjpeg {
	public static final String CAMERA_VIVOTEK_TC5333 = "Vivotek TC-5333";
	public static final String CAMERA_SIEMENS_CCIC1410 = "Siemens CCIC1410";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public boolean isDvr() {
			return false;
		}
		@Override
		public String getComment() {
			return "Enter stream number in the Ch.# field. Uses RTSP for audio. Audio can take some time to start.";
		}
	}
	int _iPortRtsp;
	ArrayList<String> _arrPathMjpeg;
	ArrayList<String> _arrPathRtsp;
	public CameraVivotekTc5333(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	// Reads the stream access names and rtsp port from the camera's cached parameters.
	boolean getParameters() {
		// Null lists mean the parameters are not loaded yet; after a failed load they are reset to
		// null, so the next call tries again.
		if (_arrPathMjpeg == null) {
			_arrPathMjpeg = new ArrayList<String>();
			_arrPathRtsp = new ArrayList<String>();
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			String strHtml = hostInfo._miscString;
			// Text kept in HostInfo avoids fetching the page again; otherwise it is fetched with a
			// 15000 timeout.
			if (strHtml == null) {
				String strUrl = m_strUrlRoot + "/cgi-bin/viewer/getparam_cache.cgi";
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			}
			if (strHtml != null) {
				hostInfo._miscString = strHtml;
				String strValue;
				strValue = StringUtils.getValueBetween(strHtml, "network_http_s0_accessname='", "'");
				// A missing key still adds an empty string, so index 0 is always stream 0 and
				// index 1 is stream 1.
				_arrPathMjpeg.add(StringUtils.toString(strValue, ""));
				strValue = StringUtils.getValueBetween(strHtml, "network_http_s1_accessname='", "'");
				_arrPathMjpeg.add(StringUtils.toString(strValue, ""));
				// -1 is passed as the fallback when the port key is missing.
				_iPortRtsp = StringUtils.toint(StringUtils.getValueBetween(strHtml, "network_rtsp_port='", "'"), -1);
				strValue = StringUtils.getValueBetween(strHtml, "network_rtsp_s0_accessname='", "'");
				_arrPathRtsp.add(StringUtils.toString(strValue, ""));
				strValue = StringUtils.getValueBetween(strHtml, "network_rtsp_s1_accessname='", "'");
				_arrPathRtsp.add(StringUtils.toString(strValue, ""));
			} else {
				_arrPathMjpeg = null;
			}
		}
		return _arrPathMjpeg != null;
	}
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strMjpegUrl;
		if (!getParameters()) {
			strMjpegUrl = null;
		} else {
			strMjpegUrl = null;
			// The channel field is 1-based and defaults to 1: "2" gives index 1 and the URL root
			// plus '/' plus the second name, while "3" gives index 2, which is not below the size
			// 2, so the result is null.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			if (iCamInstance < _arrPathMjpeg.size()) {
				strMjpegUrl = m_strUrlRoot + '/' + _arrPathMjpeg.get(iCamInstance);
			}
		}
		return strMjpegUrl;
	}
	static final int CAPABILITIES = 17;
}
