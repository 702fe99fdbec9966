/*
 * Handles Grandstream-style IP cameras by reusing the video-server driver and changing only how
 * the stream index is chosen and how the snapshot and MJPEG URLs are built. The Ch.# field chooses
 * the stream, and the provider's make/model decides whether a snapshot URL exists. The provider
 * marks these cameras as not DVRs and lists an INESUN model that this driver also serves.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGrandstreamIpCamera extends CameraGrandstreamVideoServer {

	public static final String
	CAMERA_GRANDSTREAM_IP_CAMERA = "Grandstream IP Camera",
	CAMERA_GRANDSTREAM_IP_CAMERA_3 = "Grandstream IP Camera (3)",
	CAMERA_GRANDSTREAM_GXV3610_FHD_v2 = "Grandstream GXV3610_FHD v2",
	CAMERA_GRANDSTREAM_GXV3611 = "Grandstream GXV3611",
	CAMERA_LEGRAND_CM7100 = "Legrand CM7100",
	CAMERA_HUACAM_HCV = "Huacam HCV IP Camera"
	;
	


	/**
	 * Maps the INESUN INS-HDIPCAM04 onto the Huacam HCV entry of this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
		    new CameraProviderInterface.CompatibleMakeModel("INESUN", "INESUN INS-HDIPCAM04", CAMERA_HUACAM_HCV),
		};
	}

	public static class CameraProvider extends CameraGrandstreamVideoServer.CameraProvider {
		public CameraProvider(String strCategory, String strModelName) {
			super(strCategory, strModelName);
		}
		@Override
		public String getComment() {
			return "Enter stream in Ch.# field. Select MJPEG for stream in camera settings. Lower resolution/framerate if video/audio stutters. Data port must be accessible for ptz or audio.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	

	
	
	public CameraGrandstreamIpCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	

	// hidden views always use stream index 4; visible views use index 4 if selected, otherwise 0
	int getJpegMjpegCamInstance(boolean bIsVisible) {
		// The 1-based field becomes 0-based, with 5 as toint's fallback. For example, "5" gives 4,
		// which is kept when visible; "3" gives 2, which becomes 0 when visible; and either gives
		// 4 when hidden.
		int ch = StringUtils.toint(m_strCamInstance, 5) - 1;
		if (!bIsVisible)
			ch = 4;
		else if (ch != 4)
			ch = 0;
		return ch;
	}

	
    @Override
    protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strPathSub = null;
		// The model string from the provider decides whether a snapshot URL exists.
		String strMakeModel = getProvider().getCameraMakeModel();
		
		if (CAMERA_GRANDSTREAM_IP_CAMERA_3.equals(strMakeModel) ||
			CAMERA_GRANDSTREAM_GXV3610_FHD_v2.equals(strMakeModel)
					) {
			// no jpeg snapshot url for these models
		}
		else {
			int ch = getJpegMjpegCamInstance(bIsVisible);
			
			// Channel 4, for example, gives "/snapshot/view4.jpg".
			strPathSub = String.format("/snapshot/view%1$d.jpg", ch);
		}

		// For the two excluded models the null path makes this method return null rather than a
		// URL.
		return (strPathSub == null) ? null : m_strUrlRoot + strPathSub;
    }

	@Override
    protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Uses the same index selection as getJpegUrl, so the snapshot and the MJPEG stream use
		// the same channel.
		int ch = getJpegMjpegCamInstance(bIsVisible);
		String strPathSub =
				String.format(
						"/goform/stream?cmd=get&channel=%1$d",
						ch
						);
		return m_strUrlRoot + strPathSub;
    }
}
