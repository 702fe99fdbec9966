/*
 * Declares the RTSP variants of the Foscam driver, which reuse the Foscam 9805 camera code but
 * under a different registered provider.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraFoscam9805Rtsp extends CameraFoscam9805 {


	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			// The FI99xx RTSP model gets its own capability value, while every other model name
			// shares CAPABILITIES.
			super(strCategory, strModel,
					StringUtils.equals(CAMERA_FOSCAM_FI99XX_RTSP, strModel)
					? 
							257
									: CAPABILITIES);
		}
	}

	
	public static final String CAMERA_FOSCAM_C1_RTSP = "Foscam C1/R2 RTSP over HTTP";
	public static final String CAMERA_FOSCAM_C1_RTSP_TCP = "Foscam C1/R2 RTSP over TCP";
	public static final String CAMERA_FOSCAM_FI99XX_RTSP = "Foscam FI99xx RTSP over HTTP";
	public static final String CAMERA_FOSCAM_R4 = "Foscam R4";

	static final int CAPABILITIES = 33039;
	
	public CameraFoscam9805Rtsp(CameraProviderInterface infoProvider, String strUrlRoot, String strUsername, String strPassword) {
		// Swaps the given provider for the factory's "Foscam FI990x" provider when the model is
		// FI99xx RTSP, and for the "Foscam C1" provider otherwise, so the parent is built with
		// that provider instead of the RTSP one.
		super(
				infoProvider.getCameraMakeModel().equals(CAMERA_FOSCAM_FI99XX_RTSP) ?
						CameraFactory.getSingleton().getProvider("Foscam FI990x")
						: CameraFactory.getSingleton().getProvider("Foscam C1"),
				strUrlRoot, strUsername, strPassword);
	}
	
}
