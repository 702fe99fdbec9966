/*
 * Fetches camera stills and an MJPEG stream over HTTP. It picks the still-image path by trying two
 * candidate paths in turn and keeping the first one that yields a bitmap. getJpegUrl moves the
 * probe counter forward, and getBitmap saves the working index after the superclass fetch, so both
 * share _iImageTypeTried and _iImageTypeFound. Pan, zoom, preset and extra-button calls go to a
 * Hikvision driver that the constructor builds with the same root URL and credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraTrendnetTvip310 extends CameraStubMjpeg {

	public static final String CAMERA_TRENDNET_TVIP310 = "TRENDnet TV-IP310";
	public static final String CAMERA_TRENDNET_TVIP311 = "TRENDnet TV-IP311";
	public static final String CAMERA_ABUS_TVIP11560 = "ABUS TVIP11560";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("TRENDnet", "TRENDnet TV-IP321", "TRENDnet TV-IP310"),
		};
	}

	static final int CAPABILITIES = 33037;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModelName) {
				super(strCategory, strModelName, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "May require admin user.";
		}
	}

	/**
	 * Holds -1 until the first probe. Each getJpegUrl call made before a type is found raises it
	 * by one, stopping at 2.
	 */
	int _iImageTypeTried = -1;
	int _iImageTypeFound = -1;
	CameraHikvisionDs2Cd8153Fe _ptzDriver;

	public CameraTrendnetTvip310(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// PTZ and extra button commands are delegated to the Hikvision driver
		CameraProviderInterface ptzProvider = CameraFactory.getSingleton().getProvider("Hikvision DS-2CD2432F-I");
		_ptzDriver = new CameraHikvisionDs2Cd8153Fe(ptzProvider, strUrlRoot, strUsername, strPassword);
	}

	static final String URL_PATH_IMAGE = "/Streaming/channels/102/picture";
	static final String URL_PATH_IMAGE2 = "/onvif/snapshot";
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// With no type found, the first call tries 0 (the Streaming picture path), the second
		// tries 1 (the ONVIF snapshot), and the third reaches 2, which matches no case and returns
		// null. Once a type is found, the counter stops moving.
		int iType = _iImageTypeFound;
		if (iType<0 && _iImageTypeTried<2)
			iType = ++_iImageTypeTried;

		String strUrl = null;
		switch (iType) {
		case 0:
			strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			break;
		case 1:
			strUrl = m_strUrlRoot + URL_PATH_IMAGE2;
			break;
		}
		return strUrl;
	}
	
	static final String URL_PATH_MJPEG = "/Streaming/channels/102/httpPreview";
	
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {

		String strUrl = null;

		// The URL stays null when option bit 32 is set. Otherwise an MJPEG path is returned only
		// for the TV-IP311 model, or when NetworkUtils.wasWifiOrWired() returns false.
		if (!isOptionSet(32L)) {
			String strMakeModel = getProvider().getCameraMakeModel();

			if (CAMERA_TRENDNET_TVIP311.equals(strMakeModel) || !NetworkUtils.wasWifiOrWired())
			strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		}

		return strUrl;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bm = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

		// A successful fetch saves the index tried last. A failed fetch, made while fewer than 2
		// types have been tried, gets one more fetch in the same call, and that fetch's success
		// saves the index too.
		if (bm!=null && _iImageTypeFound<0 && _iImageTypeTried>=0) {
			_iImageTypeFound = _iImageTypeTried;
		}
		else if (bm==null && _iImageTypeFound<0 && _iImageTypeTried<2) {
			bm = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			if (bm!=null && _iImageTypeTried>=0)
				_iImageTypeFound = _iImageTypeTried;
		}
		
		return bm;
	}

	/**
	 * Preset, pan, zoom and extra-button calls below return whatever the Hikvision driver returns.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		return _ptzDriver.gotoPreset(iPreset);
	}
	
	@Override
	public boolean setPreset(int iPreset) {
		return _ptzDriver.setPreset(iPreset);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		return _ptzDriver.panKeyDown(pan);
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		return _ptzDriver.panKeyUp(pan);
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		return _ptzDriver.zoomKeyDown(dir);
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		return _ptzDriver.zoomKeyUp(dir);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return _ptzDriver.getExtraButtonLabel(buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		return _ptzDriver.getExtraButtonList(strLabel);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		return _ptzDriver.extraButtonKeyDown(extra);
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		return _ptzDriver.extraButtonKeyUp(extra);
	}
}
