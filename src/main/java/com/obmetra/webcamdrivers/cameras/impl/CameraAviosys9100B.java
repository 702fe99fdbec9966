/*
 * Fetches JPEG snapshots from a multi-channel network video server. Before each grab it switches
 * the device to this instance's channel if the class-wide record shows another channel was last
 * selected. Channel switching and image download run under one class lock, so instances sharing
 * that static record never interleave. Audio comes from a raw PCM endpoint on the same server.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAviosys9100B extends CameraInterface.Stub {
	public final static String CAMERA_AVIOSYS_9100B = "AVIOSYS 9100B";
	public final static String CAMERA_GRANDTEC_GD425 = "Grandtec GD-425 4-Port Video Server";

	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";

	static final int CAPABILITIES = 4113;

	// channel last selected on the device, shared by all instances
	static int g_lastCamInstance = -1;
	int _iCamInstance;
	public CameraAviosys9100B(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Converts the one-based instance text to a zero-based channel, e.g. "3" becomes channel
		// 2.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		// The device has one active channel, so without this lock another instance could switch it
		// between this switch and this download.
		synchronized (CameraAviosys9100B.class) {
			if (g_lastCamInstance != _iCamInstance) {
				String strUrl = m_strUrlRoot + "/SetChannel.cgi?Channel=" + _iCamInstance;
				String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				// A channel counts as switched only when the request returned text, so a failed
				// switch is retried on the next call.
				if (strResult != null) {
					g_lastCamInstance = _iCamInstance;
				}
				// Gives the device a short pause after switching, skipped when the thread is
				// cancelled.
				if (!WebCamUtils.isThreadCancelled()) {
					ThreadUtils.sleep(200L);
				}
			}
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		return bmp;
	}
	
	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm";
		AudioStub audio = new AudioRawPcm(strUrl, getUsername(), getPassword());
		return audio;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}


		@Override
		public String getComment() {
			return "If video rotates through channels, try using an admin account.";
		}
	}
	
}
