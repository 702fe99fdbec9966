/*
 * Fetches one JPEG per call from a recorder's live-image API, and the camera is chosen by how many
 * zeros follow the request URL. setCamInstance stores the instance after passing it through
 * CameraUtils.decrementInteger, and getBitmap parses that stored string back into the zero count.
 * Three model names share this driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraApproDvr3016 extends CameraInterface.Stub
	{
	public CameraApproDvr3016(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword)
		{
		super(camProvider, strUrlRoot, strUsername, strPassword);
		}

	public void setCamInstance(String strCamInstance)
		{
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
		}

	final static String URL_PATH_IMAGE = "/api.htm?op.liveimage=1";
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
		{
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		// the camera is selected by the number of zeros appended to the url
		int iZeros = Integer.valueOf(getCamInstance());
		for (int pos = 0; pos < iZeros; pos++)
			strUrlSmallImage += "0";

		// The scale-down factor depends on visibility and is passed to the decoder, so hidden
		// frames can be loaded at a different size.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible); 
		Bitmap ret = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		
		return ret;
		}
		
	// constants
	public static final String CAMERA_MAKE_MODEL = "Appro DVR-3016";
	public static final String CAMERA_VANTAGE_VDR009TC = "Vantage VDR009TC";
	public static final String CAMERA_SENSORMATIC_EDVR = "Sensormatic EDVR";
	
	static final int CAPABILITIES = 17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
		{
		public CameraProvider(String category, String cameramodel) { super(category, cameramodel, CAPABILITIES); }
		}
	}
