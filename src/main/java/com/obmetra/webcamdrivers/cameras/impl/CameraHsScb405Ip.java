/*
 * Drives a Huisun camera by sending presets, pan, zoom and the first snapshot attempt to an ONVIF
 * driver, which is built from the same URL root and credentials. If that snapshot comes back null
 * and the current thread is not cancelled, the image is fetched instead from a fixed path under
 * the URL root. The nested provider registers the model with a fixed capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraHsScb405Ip
	extends CameraInterface.Stub
{
	public static final String CAMERA_HS_SCB405IP = "HS-SCB405IP";
	
    /**
     * Decoded on each fallback fetch and appended straight to m_strUrlRoot with no separator
     * added.
     */
    static final String URL_PATH_IMAGE =
        "_.-*tj6IjUWxlYKBomHAVCZhk7FRpFIQUhKwVYPwMzWgBGLg==";
    
    /**
     * Capability flags handed to the provider superclass.
     */
    static final int CAPABILITIES = 33037;

    /**
     * Created once in the constructor and used by every overridden method.
     */
    CameraOnvif _ptzDriver;
    
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		// One entry: make "Huisun", display name "Huisun HS-SCB405IP", model id HS-SCB405IP.
		return (new CameraProviderInterface.CompatibleMakeModel[] { 
			new CameraProviderInterface.CompatibleMakeModel("Huisun", "Huisun " + CAMERA_HS_SCB405IP, CAMERA_HS_SCB405IP) 
		});
	}
    public CameraHsScb405Ip(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);

		// PTZ and the primary snapshot go through the ONVIF driver
		CameraProviderInterface ptzProvider = 
        		CameraFactory.getSingleton().getProvider(" ONVIF Camera");
		_ptzDriver = new CameraOnvif(ptzProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bitmap = _ptzDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
        // The fallback runs only when ONVIF returned null. A cancelled thread returns null without
        // a second request.
        if(bitmap == null && !WebCamUtils.isThreadCancelled()) {
            // The scale-down factor depends on visibility and is passed to the loader.
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);

            String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).
                append(EncodingUtils.decodeVar(URL_PATH_IMAGE)).toString();

            bitmap = 
		       WebCamUtils.loadWebCamBitmapManual(strUrl,
                getUsername(), getPassword(), iScaleDown);
        }
		return bitmap;
    }
        
	@Override
	public boolean gotoPreset(int iPreset) {
		// Each PTZ method returns the ONVIF driver's result unchanged.
		return _ptzDriver.gotoPreset(iPreset);
	}

	@Override
	public boolean setPreset(int iPreset) {
		return _ptzDriver.setPreset(iPreset);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		return _ptzDriver.panKeyDown(pan);
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		return _ptzDriver.panKeyUp(pan);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		return _ptzDriver.zoomKeyDown(dir);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		return _ptzDriver.zoomKeyUp(dir);
	}

	public static class CameraProvider
		extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
