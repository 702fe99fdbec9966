/*
 * Fetches snapshot images from one camera behind an NVR web server. On first use it logs in with
 * the stored credentials, keeps the returned cookie as a request header, then reads the manage
 * response and picks a camera uuid by instance number. Each bitmap request reuses that cookie and
 * id, and a failed load clears both so the next call repeats the login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraUbiquitiUniVideoNvr extends CameraInterface.Stub {
	static final String TAG = CameraUbiquitiUniVideoNvr.class.getSimpleName();
	static final int CAPABILITIES = 17;
	static final String URL_PATH_IMAGE="/images/snapshot/camera/%1$s?force=true";
	public static final String CAMERA_UBIQUITI_UNIFI_NVR = "Ubiquiti UniFi Video NVR";
	
	ArrayList<Header> _headers;
	String _strCameraId;
	
	public CameraUbiquitiUniVideoNvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Returns true once a camera id is known, so network work happens only on the first call or
	 * after a failed load.
	 */
	boolean getDeviceInfo() {
		if (_strCameraId == null) {
			String strUrl = m_strUrlRoot + "/login";
			String strPost = String.format("email=%1$s&password=%2$s&login=Login", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, strPost);
			if (strCookie != null) {
				_headers = new ArrayList<Header>();
				_headers.add(new Header("Cookie", strCookie));
				strUrl = m_strUrlRoot + "/manage";
				String strJson = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
				// Only the text between the cameras and servers arrays is searched, so uuid keys
				// elsewhere in the response are not matched.
				String strSection = StringUtils.getValueBetween(strJson, "\"cameras\":[", "\"servers\":[");
				
				// The instance is 1-based and defaults to 1. For example, "2" gives index 1, so
				// the loop passes one uuid and reads the second. If there are too few uuids, the
				// id stays null and the method returns false.
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
				int iIndex = 0;
				for (int i = 0; i <= iCamInstance; i++) {
					iIndex = StringUtils.indexOf(strSection, "\"uuid\":\"", iIndex, true);
					if (iIndex < 0) {
						break;
					}
					if (i == iCamInstance) {
						String strCamJson = strSection.substring(iIndex);
						_strCameraId = StringUtils.getValueBetween(strCamJson, null, "\"");
						break;
					}
				}
			}
		}
		return (_strCameraId == null) ? false : true;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		if (getDeviceInfo()) {
			lostFocus();
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _strCameraId);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, _headers);
			// Clearing both the id and the headers makes the next getBitmap call log in and look
			// up the camera again.
			if (output == null) {
				_strCameraId = null;
				_headers = null;
			}
		}
		
		return output;
	}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
}
