/*
 * Fetches one JPEG per call from a multi-channel recorder, selecting the channel by a zero-based
 * number formatted into the image path. setCamInstance must run before getBitmap to set
 * _iCamInstance, which otherwise stays at 0.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAposonicAS0401R23 extends CameraInterface.Stub
	{
	public CameraAposonicAS0401R23(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword)
		{
		super(camProvider, strUrlRoot, strUsername, strPassword);
		}

	int _iCamInstance;
	
	public void setCamInstance(String strCamInstance)
		{
		super.setCamInstance(strCamInstance);
		// The text is parsed with 1 as the fallback and then made zero-based, so "3" becomes 2 and
		// missing or non-numeric text becomes 0.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
		}
	
	final static String URL_PATH_IMAGE = "/images/stream_%1$d.jpg";
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
		{		
		// For example, _iCamInstance 2 gives the path /images/stream_2.jpg.
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iCamInstance);
		
		int iScaleDown = getScaleState().getScaleDown(bIsVisible); 
		Bitmap ret = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return ret;
		}
		
	// constants
	public static final String CAMERA_APOSONIC_AS0401R23 = "Aposonic A-S0401R23";
	
	static final int CAPABILITIES = 17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
		{
		public CameraProvider(String category, String cameramodel) { super(category, cameramodel, CAPABILITIES); }
		}
	}
