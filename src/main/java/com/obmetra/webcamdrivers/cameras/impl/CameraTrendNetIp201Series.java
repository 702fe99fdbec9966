/*
 * Loads single snapshots from a fixed capture path using the stored credentials, and offers audio
 * from a second fixed path. The constructor precomputes raw HTTP header bytes carrying Basic
 * credentials, which are handed only to the audio class. The provider adds a user-facing note
 * about the audio format the camera must be set to.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;


public class CameraTrendNetIp201Series extends CameraInterface.Stub
{
	public final static String CAMERA_MAKE_MODEL = "TRENDnet TV-IP201 Series";
	
	
	
	
	
	final static String URL_PATH_IMAGE = "/goform/capture";
	
	
    final static int CAPABILITIES = 4097;
    	
    /**
     * Built once in the constructor and reused for every audio object.
     */
    byte m_bytesAuth[];
    
	public CameraTrendNetIp201Series(CameraProviderInterface mycontext, String strUrlRoot, String strUsername, String strPassword)
	{
		super(mycontext, strUrlRoot, strUsername, strPassword);

		// Credentials are decoded with decodeVar before use; for example user "admin" and password
		// "x" give the login "admin:x", which is then base64-encoded.
		String strUser = EncodingUtils.decodeVar(strUsername);
		String strPass = EncodingUtils.decodeVar(strPassword);
		String strLogin = strUser + ":" + strPass;
		strLogin = EncodingUtils.base64Encode(strLogin.getBytes());
		// The trailing blank line ends the header block, so these bytes form a complete header
		// section.
		m_bytesAuth = ("Authorization: Basic " + strLogin + "\r\n" + "Connection: Keep-Alive" + "\r\n\r\n").getBytes();
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bDownsizeBitmap)
	{
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		
		// The third parameter is passed to getScaleDown as its visibility flag.
		int iScaleDown = getScaleState().getScaleDown(bDownsizeBitmap);
		
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return output;
	}

	@Override
	public AudioStub createAudio()
	{
		String strUrl = m_strUrlRoot+"/goform/audio2";
		AudioStub output = new AudioTrendNet301Series(strUrl, getUsername(), getPassword(), m_bytesAuth);
		
		return output;
	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		
		@Override
		public String getComment()
		{
			// Shown to the user as setup guidance for this model.
			return "Select 8K Mono PCM Audio in camera settings.";
		}
	}
}
