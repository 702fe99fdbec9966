/*
 * Loads still JPEG frames from the camera over HTTP, but first uses the frame from
 * getLastFrameFromAudioFfmpeg when that returns one. Until a snapshot succeeds, getBitmap tries
 * the snapshot types in order. The first type that yields a bitmap is stored in _iSnapType, and
 * later calls request only that type.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvigilonHdH264 extends CameraInterface.Stub {
	public static final String CAMERA_AVIGILON_HD_H264_CAM = "Avigilon HD H.264 Camera";
	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/media/still.jpg";
	static final String URL_PATH_IMAGE2 = "/media/cam0/still.jpg";
	// snapshot type that last worked, -1 until one succeeds
	int _iSnapType = -1;

	/**
	 * Maps type 0 and type 1 to their paths. Any other type gets no URL, so the method returns
	 * null without making a request. _iSnapType is written only on success, so a failed attempt
	 * leaves the remembered type as it was.
	 */
	Bitmap getSnapshot(int iType, boolean bIsVisible) {
		Bitmap b = null;
		String strUrl = null;
		switch (iType) {
		case 0:
			strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			break;
		case 1:
			strUrl = m_strUrlRoot + URL_PATH_IMAGE2;
			break;
		}
		if (strUrl != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			b = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			if (b != null) {
				_iSnapType = iType;
			}
		}
		
		return b;
	}
	public CameraAvigilonHdH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap b = null;
		b = getLastFrameFromAudioFfmpeg();
		if (b == null) {
			if (_iSnapType == -1) {
				// The loop stops at the first non-null bitmap, or when the worker thread is
				// cancelled. Type 2 has no URL, so only types 0 and 1 can succeed.
				for (int i = 0; i <= 2; i++) {
					if (WebCamUtils.isThreadCancelled()) {
						break;
					}
					b = getSnapshot(i, bIsVisible);
					if (b != null) {
						break;
					}
				}
			}
			else {
				// Once a type has worked, a later failure with it does not reset _iSnapType, so
				// every later call keeps requesting that same path.
				b = getSnapshot(_iSnapType, bIsVisible);
			}
		}
		return b;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
