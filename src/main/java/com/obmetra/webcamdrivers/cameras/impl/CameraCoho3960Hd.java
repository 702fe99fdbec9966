/*
 * Registers the Cohu 3960HD as a plain ONVIF camera: it adds no behaviour to CameraOnvif, only
 * handing its capability mask to its provider and passing connection details to the base
 * constructor.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraCoho3960Hd extends CameraOnvif {
	public static final String CAMERA_COHU_3960HD = "Cohu 3960HD";
	static final int CAPABILITIES = 783;
	static final String TAG = CameraCoho3960Hd.class.getSimpleName();
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraCoho3960Hd(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
