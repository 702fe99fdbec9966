/*
 * Registers more Vstarcam-style models on top of the Foscam-clone driver; they differ from it only
 * in their capability value and, for one make-model string, the zoom type. getCompatibleMakeModels
 * maps vendor model names onto the two model strings defined here. CameraProvider hands this
 * class's CAPABILITIES to the parent provider. The constructor then checks the provider's
 * make-model string and switches _iZoomType for the ZiLink model.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

public class CameraVstarcamH6837VcH264 extends CameraVstarcamH6837V2FoscamClone {
	static final String TAG = CameraVstarcamH6837VcH264.class.getSimpleName();

	public static final String CAMERA_VSTARCAM_C7816 = "Vstarcam C7816";
	public static final String CAMERA_VSTARCAM_C7837 = "Vstarcam C7837";
	public static final String CAMERA_SUNEYES_T_SERIES_HD = "SunEyes T Series (hd)";
	public static final String CAMERA_ZILINK_DH43S = "ZiLink DH43S";

    /**
     * Passed to the parent provider by CameraProvider below in place of the parent's own value.
     */
    static final int CAPABILITIES = 33551;

	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Vstarcam",
						"Vstarcam C7824", CAMERA_VSTARCAM_C7816),
				new CompatibleMakeModel("Vstarcam",
						"Vstarcam C25", CAMERA_VSTARCAM_C7837),
				new CompatibleMakeModel("VESKYS",
                        "VESKYS 720P", CAMERA_VSTARCAM_C7837),
				new CompatibleMakeModel("Vstarcam",
						"Vstarcam C22", CAMERA_VSTARCAM_C7837)

		};
	}

	public static class CameraProvider extends CameraVstarcamH6837V2FoscamClone.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraVstarcamH6837VcH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {	
		super(provider, strUrlRoot, strUsername, strPassword );
		
		String strMakeModel = provider.getCameraMakeModel();
		// This runs after super() has returned, so it replaces whatever value the parent
		// constructor left in _iZoomType.
		if(CAMERA_ZILINK_DH43S.equals(strMakeModel)) {
			// change zoom type
			_iZoomType = 2;
		}
	}
	
}
