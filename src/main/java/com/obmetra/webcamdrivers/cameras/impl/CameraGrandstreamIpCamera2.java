/*
 * Adds two-way audio to the Grandstream IP camera driver. createAudio resolves the data port,
 * builds a URL on that port, and creates a Grandstream talk channel on it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGrandstreamIpCamera2 extends CameraGrandstreamIpCamera {

	public static final String CAMERA_GRANDSTREAM_IP_CAMERA_2 = "Grandstream IP Camera (2)";
	
	public static class CameraProvider extends CameraGrandstreamIpCamera.CameraProvider {
		public CameraProvider(String strCategory, String strModelName) {
			super(strCategory, strModelName);
		}
		@Override
		public String getComment() {
			return "Enter stream in Ch.# field. Select MJPEG/PCMU for stream in camera settings. Data port must be accessible for ptz or audio.";
		}
	}
	


	public CameraGrandstreamIpCamera2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	

	@Override
	public AudioStub createAudio() {
		AudioStub audio = null;
		
		// Called before _strIp and _iDataPort are read below; its return value is ignored.
		getDataPort();
		
		// When no IP is known, no audio object is created and null is returned.
		if (_strIp != null) {
			// The root URL is rewritten to target the data port rather than the web port.
			String strUrlData = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iDataPort);
			audio = new AudioGrandstreamCmdTalk(strUrlData);
		}
		return audio;
	}
		
}
