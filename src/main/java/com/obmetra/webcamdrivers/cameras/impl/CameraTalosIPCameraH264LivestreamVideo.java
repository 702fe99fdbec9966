/*
 * Configures the livestream variant of the Talos H.264 driver for each camera model. The
 * constructor reads the make/model string from the provider. For the listed models it then
 * overrides the inherited PTZ type, snapshot type, authentication suffix or 1-based preset flag.
 * The string constants are the model names compared there, and getCompatibleMakeModels pairs other
 * makes' models with one of those names. The nested provider adds nothing to its parent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

public class CameraTalosIPCameraH264LivestreamVideo extends CameraTalosIPCameraH264
{
	/**
	 * Each constant's text must match getCameraMakeModel exactly for the constructor to pick that
	 * model's settings. Several values are also written out as literal strings in
	 * getCompatibleMakeModels, so changing a value here does not update those entries.
	 */
	public final static String CAMERA_IPS_EA1824 = "IPS EA1824";
	public final static String CAMERA_AMOVISION_AMQ1039 = "Amovision AM-Q1039";
	public final static String CAMERA_DIGITUS_DN16029 = "Digitus DN-16029";
	public final static String CAMERA_PROCCTV_H202W = "PROCCTV H202w";
	public final static String CAMERA_HEDEN_CAMHD05MD0 = "Heden CAMHD05MD0";
	public final static String CAMERA_WANSCAM_HW0023 = "Wanscam HW0023";
	public final static String CAMERA_WANSCAM_HW0045 = "Wanscam HW0045";
    public final static String CAMERA_MICROSEVEN_M7_V2 = "Microseven M7 (v2)";
	public final static String CAMERA_IPCC_7210W_V2 = "IPCC-7210W v2";
	public final static String CAMERA_IPC_B12D13 = "IPCC-B12/D13";
	public final static String CAMERA_ZONEWAY_NC6XX = "Zoneway NC6xx";
	public final static String CAMERA_ZONEWAY_NC8XX = "Zoneway NC8xx";
	public final static String CAMERA_ESCAM_QD900 = "Escam QD900";
	public final static String CAMERA_TENVIS_IPROBOT3_H264 = "Tenvis IPROBOT3 H.264";
    public final static String CAMERA_EASYN_MINI_20W = "EasyN Mini 20W";
    public final static String CAMERA_FOSCAM_FI9820_H264 = "Foscam FI9820 (h264)";
    public final static String CAMERA_FOSCAM_FI86XX_H264 = "Foscam FI86XX (h264)";
    public final static String CAMERA_TENVIS_TH661 = "Tenvis TH661";
    public final static String CAMERA_TENVIS_JPT3815W_HD = "Tenvis JPT3815W-HD";
    public final static String CAMERA_HOOTOO_HT_IP211HDP = "HooToo HT-IP211HDP";
    public final static String CAMERA_HOOTOO_HT_IP008HDP = "HooToo HT-IP008HDP";
    public final static String CAMERA_WANSVIEW_NCM629W = "Wansview NCM-629W";
    public final static String CAMERA_SUNEYES_P_SERIES = "SunEyes P Series";
    public final static String CAMERA_EASYN_H3_V10D = "EasyN H3-V10D";
    public final static String CAMERA_WANSCAM_HW0025_V2 = "Wanscam HW0025 v2";
    public final static String CAMERA_ZILINK_DH43H = "ZiLink DH43H";
    public final static String CAMERA_WANSCAM_HW0038 = "Wanscam HW0038";
    public final static String CAMERA_FLOUREON_SD27W = "Floureon SD27W";
    public final static String CAMERA_DERICAM_P2 = "Dericam P2";
    public final static String CAMERA_ACROMEDIA_IN009 = "Acromedia IN-009";

    public CameraTalosIPCameraH264LivestreamVideo(
		CameraProviderInterface kProvider,
		String strUrlRoot,
		String strUsername,
		String strPassword
	)
	{
		// These assignments run after the superclass constructor, so they replace whatever values
		// it left in the inherited fields.
		super(kProvider, strUrlRoot, strUsername, strPassword);

		String 
		strMakeModel = kProvider.getCameraMakeModel();
		// The match is exact and case-sensitive, and a null make/model matches nothing. A model
		// that falls outside all three branches keeps the inherited settings. Example: "Tenvis
		// TH661" is in this first group and gets types 2 and 2, while "Dericam P2" reaches the
		// last branch and gets 1 and 1.
		if(CAMERA_IPS_EA1824.equals(strMakeModel)||
			CAMERA_AMOVISION_AMQ1039.equals(strMakeModel)||
			CAMERA_HOOTOO_HT_IP211HDP.equals(strMakeModel)||
			CAMERA_ZONEWAY_NC8XX.equals(strMakeModel)||
			CAMERA_HOOTOO_HT_IP008HDP.equals(strMakeModel)||
			CAMERA_SUNEYES_P_SERIES.equals(strMakeModel)||
			CAMERA_DIGITUS_DN16029.equals(strMakeModel)||
			CAMERA_TENVIS_TH661.equals(strMakeModel)||
			CAMERA_ESCAM_QD900.equals(strMakeModel)
		)
		{		
			_iPtzType = 2;
			_iSnapType = 2;
			// Builds a query suffix with the username as plain text and the password
			// Base64-encoded from its bytes in the platform default charset. It is computed once,
			// at construction.
			_strAuthPostfix = String.format("-checkname=%1$s&-checkpasswd=%2$s",
				getUsername(),
				EncodingUtils.base64Encode(getPassword().getBytes()));
		}
		else
		if(CAMERA_TENVIS_IPROBOT3_H264.equals(strMakeModel))
		{
			// This model only switches preset numbering to start at 1; its PTZ and snapshot types
			// stay as inherited.
			_bPreset1Based = true;
		}
		else
		if(CAMERA_IPCC_7210W_V2.equals(strMakeModel)
			||
			CAMERA_FLOUREON_SD27W.equals(strMakeModel)
			||
			CAMERA_DERICAM_P2.equals(strMakeModel)
		){
			// These three models use type 1 for both PTZ and snapshots, in contrast to type 2 for
			// the first group.
			_iPtzType = 1;
			_iSnapType = 1;
		}
	}
	
	public static class CameraProvider extends CameraTalosIPCameraH264.CameraProvider
	{
		public CameraProvider(String resStrMake, String resStrModel)
		{
			super(resStrMake, resStrModel);
		}
	}//class

	/**
	 * Returns a new array on each call. Each entry gives a make, a model and the supported model
	 * name it is listed against, for example "Floureon SD37W" paired with the Floureon SD27W name.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels(){
		return new CompatibleMakeModel[]{
			new CompatibleMakeModel("KAYS Tech","KAYS Tech BB-1M",CAMERA_IPS_EA1824),
			new CompatibleMakeModel("Sunco","Sunco N-512A",CAMERA_IPS_EA1824),
			new CompatibleMakeModel("Falcon Eye","Falcon Eye FE-MTR1300",CAMERA_IPS_EA1824),
			new CompatibleMakeModel("Zoelink","Zoelink ZL6/8 Series",CAMERA_FOSCAM_FI9820_H264),
			new CompatibleMakeModel("IPS","IPS-Ki-E",CAMERA_IPS_EA1824),
			new CompatibleMakeModel("IPCC","IPCC-B14",CAMERA_IPC_B12D13),
			new CompatibleMakeModel("SunEyes","SunEyes SP-P1802SWPTZ", CAMERA_AMOVISION_AMQ1039),
			new CompatibleMakeModel("Conceptronic","Conceptronic CIPCAM720OD", CAMERA_FOSCAM_FI86XX_H264),
			new CompatibleMakeModel("NEO-CoolCam","NEO-CoolCam NIP-20", CAMERA_WANSCAM_HW0038),
			new CompatibleMakeModel("Bayit","Bayit BH-1818", "IPCC-7210W v2"),
			new CompatibleMakeModel("HawkCam","HawkCam Pro", CAMERA_AMOVISION_AMQ1039),
			new CompatibleMakeModel("EasyN","EasyN 187V", "EasyN H3-V10D"),
			new CompatibleMakeModel("Dynamode","Dynamode DYN-631", "IPCC-7210W v2"),
			new CompatibleMakeModel("Digitus","Digitus DN-16048", "Digitus DN-16029"),
			new CompatibleMakeModel("TECHView","TECHView QC3836", "PROCCTV H202w"),
			new CompatibleMakeModel("Escam","Escam G02", "EasyN H3-P1D3"),
			new CompatibleMakeModel("Wanscam","Wanscam HW0041", "Wanscam HW0038"),
			new CompatibleMakeModel("SV3C","SV3C SV-B01W-960P", "Foscam FI9820 (h264)"),
			new CompatibleMakeModel("Floureon","Floureon SD37W", "Floureon SD27W"),
			new CompatibleMakeModel("Tenvis","Tenvis TH8810", "Tenvis TH661"),
			new CompatibleMakeModel("Tenvis","Tenvis TH661 (v2)", "Tenvis JPT3815W-HD"),
			new CompatibleMakeModel("FDT","FDT FD7903", "IPCC-7210W v2"),
			new CompatibleMakeModel("Bluestork","Bluestork BS-CAM-OR", "Floureon SD27W"),
			new CompatibleMakeModel("LUOHE","LUOHE USB Charger Cam", "Floureon SD27W"),
			new CompatibleMakeModel("Eminent","Eminent EM6330", CAMERA_AMOVISION_AMQ1039),
			new CompatibleMakeModel("INSTAR","INSTAR 9xxx Series", "PROCCTV H202w"),
			new CompatibleMakeModel("DBPOWER","DBPOWER C300E", "Foscam FI9820 (h264)"),
		};
	}
}
