/*
 * Controls one channel of a multi-channel recorder entirely through HTTP CGI requests.
 * setCamInstance turns the 1-based instance text into a 0-based channel index. Every image, home,
 * preset and pan request then formats that index into its URL. Until setCamInstance is called, the
 * index is 0. Each getBitmap call fetches one snapshot; no connection is kept between calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPlustekSlim240Nvr extends CameraInterface.Stub {

	public final static String CAMERA_PLUSTEK_SLIM240 = "Plustek Slim 240 NVR";

	final static String TAG = CameraPlustekSlim240Nvr.class
			.getSimpleName();

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	final static int CAPABILITIES = 31;

	/**
	 * Both %1$d placeholders take the same single argument, the channel index.
	 */
	final static String URL_PATH_IMAGE = "/cgi/snapshot.cgi?action=getdata&channel.%1$d.capture=true&channel.%1$d.resolution=1";

	/**
	 * Zero-based channel index used by every request URL.
	 */
	int _iCamInstance;

	public CameraPlustekSlim240Nvr(CameraProviderInterface cp, String strUrl,
			String strUsername, String strPassword) {
		super(cp, strUrl, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		// Converts the 1-based instance text to 0-based: "3" gives 2, and text that doesn't parse
		// falls back to 1, giving 0.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		// With channel index 2, the path reads channel.2.capture=true&channel.2.resolution=1.
		String strUrl = m_strUrlRoot
				+ String.format(URL_PATH_IMAGE, _iCamInstance);
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl,
				getUsername(), getPassword(), iScaleDown);
		return bitmap;
	}

	@Override
	public boolean gotoHomePosition() {
		final String URL = m_strUrlRoot
				+ String.format("/cgi/ptz.cgi?action=set&channel.%1$d.move=home",
						_iCamInstance);
		final int CONN_TIMEOUT = 15000;

		String strPage = WebCamUtils.loadWebCamTextManual(URL, getUsername(),
				getPassword(), CONN_TIMEOUT);
		return strPage != null;
	}

	@Override
	public boolean gotoPreset(int iPresetNum) {
		final String URL = m_strUrlRoot
				+ String.format(
						"/cgi/presetpos.cgi?action=get&channel.%1$d.name=%2$d",
						_iCamInstance, iPresetNum);
		final int CONN_TIMEOUT = 15000;

		String strPage = WebCamUtils.loadWebCamTextManual(URL, getUsername(),
				getPassword(), CONN_TIMEOUT);
		return strPage != null;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		final int CONN_TIMEOUT = 15000;

		boolean bSuccess = false;

		String strUrl = null;
		switch (dir) {
		case Left:
			strUrl = m_strUrlRoot
					+ String.format("/cgi/ptz.cgi?action=set&channel.%1$d.move=left",
							_iCamInstance);
			break;
		case Right:
			strUrl = m_strUrlRoot
					+ String.format(
							"/cgi/ptz.cgi?action=set&channel.%1$d.move=right",
							_iCamInstance);
			break;
		case Up:
			strUrl = m_strUrlRoot
					+ String.format("/cgi/ptz.cgi?action=set&channel.%1$d.move=up",
							_iCamInstance);
			break;
		case Down:
			strUrl = m_strUrlRoot
					+ String.format(
							"/cgi/ptz.cgi?action=set&channel.%1$d.move=down",
							_iCamInstance);
			break;
		default:
			strUrl = null;
			break;
		}

		// Returns true once a direction URL is built, whatever the request returns.
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), CONN_TIMEOUT);
			bSuccess = true;
		}

		return bSuccess;
	}

}
