/*
 * Fetches single JPEG frames, one channel at a time, from a family of network DVR recorders,
 * building on the MJPEG stub base class. The string constants name the supported models, and
 * getCompatibleMakeModels pairs other makes and models with one of them. The constructor sets two
 * base-class flags before any frame is requested. getJpegUrl turns the camera instance into a
 * zero-based channel in the snapshot URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTsmCctvDvrH800 extends CameraStubMjpeg {

	public static final String CAMERA_TSM_DVRH800 = "TSM CCTVDVRH800";
	public static final String CAMERA_ADT_DYK4500 = "ADT DYK4500";
	public static final String CAMERA_DVRUSA_VIEWMASTER = "DVRUSA Viewmaster Series";
	public static final String CAMERA_A_H264_WEB = "Aposonic A H.264 w/ Web Port";
	public static final String CAMERA_SECURITY_LABS_SLD264 = "Security Labs SLD264";
	public static final String CAMERA_TOPICA_TP_S26404DR = "Topica TP-S26404DR";
	public static final String CAMERA_YOKO_IVR0422 = "Yoko Tech IV-R0422";
	public static final String CAMERA_GTEC_GT904H = "GTEC GT904H";
	public static final String CAMERA_GADSPOT_GS2102 = "Gadspot GS2102";
	public static final String CAMERA_GKB_R_DVR = "GKB R Series DVR";
	public static final String CAMERA_ICATCH_SDVR_411S = "iCatch SDVR 411S";
	public static final String CAMERA_RAYVISION_RVH = "Rayvision RVH DVR";
	public static final String CAMERA_ARCVISION_ARC19220 = "ArcVision ARC-19220";
	
	/**
	 * Each entry holds a make, a model name and one of the model constants above that the model is
	 * paired with; several unrelated makes share the same constant.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("iCatch", "iCatch DR16-Z8V4X", CAMERA_ICATCH_SDVR_411S),
			new CameraProviderInterface.CompatibleMakeModel("Planet", "Planet DVR1672", CAMERA_TSM_DVRH800),
			new CameraProviderInterface.CompatibleMakeModel("SmartWatch", "SmartWatch Eco 4/8/16", CAMERA_TSM_DVRH800),
			new CameraProviderInterface.CompatibleMakeModel("Digital ID View", "Digital ID View IV-*ECO", CAMERA_TSM_DVRH800),
			new CameraProviderInterface.CompatibleMakeModel("Digital ID View", "Digital ID View IV-HD", CAMERA_TSM_DVRH800),
			new CameraProviderInterface.CompatibleMakeModel("Android", "iWatch Pro", CAMERA_TSM_DVRH800),
			new CameraProviderInterface.CompatibleMakeModel("Android", "Bubo Bubo", CAMERA_TSM_DVRH800),
			new CameraProviderInterface.CompatibleMakeModel("ArcVision", "ArcVision ARC-19226", CAMERA_ARCVISION_ARC19220),	
			new CameraProviderInterface.CompatibleMakeModel("DigitalNet", "DigitalNet DN264-HDSDI", CAMERA_TSM_DVRH800),	
			new CameraProviderInterface.CompatibleMakeModel("GTC", "GTC 2/9 Series", CAMERA_TSM_DVRH800),	
			new CameraProviderInterface.CompatibleMakeModel("Lupus", "Lupus LE 800+", CAMERA_GADSPOT_GS2102),
			new CameraProviderInterface.CompatibleMakeModel("iCatch", "iWatch DVR", CAMERA_ICATCH_SDVR_411S),
		};
	}
	
	static final int CAPABILITIES = 17;

	static final String TAG = CameraTsmCctvDvrH800.class.getSimpleName();
	/**
	 * Passes the category and model name straight to the base stub, together with this class's
	 * CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModelName) {
				super(strCategory, strModelName, CAPABILITIES);
		}
	}

	public CameraTsmCctvDvrH800(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Both fields are inherited from CameraStubMjpeg, and any effect they have is applied
		// there.
		_bCloseMjpegIfSingleImage = true;
		_bSynchronizeJpegAccess = true;
	}

	/**
	 * The %1$d placeholder receives the zero-based channel, not the one-based camera instance.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/net_jpeg.cgi?ch=%1$d";
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		// camera instance 1 maps to ch=0
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		// 1 is the fallback argument to toint, and one is subtracted from the result, so instance
		// "3" yields ch=2 and the URL root followed by /cgi-bin/net_jpeg.cgi?ch=2. The screen size
		// and visibility arguments are not used.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iCamInstance);
		return strUrl;
	}

	/**
	 * Returns true for every instance and model handled by this class.
	 */
	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}
}
