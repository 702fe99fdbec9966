/*
 * Adds more Samsung model names that run on the SmartCam driver. The class brings no behavior of
 * its own: the provider and the constructor hand everything to CameraSamsungSmartCam, and the
 * class adds only the model name constants and a log tag.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSamsungSnb6004 extends CameraSamsungSmartCam {
    public static class CameraProvider extends CameraSamsungSmartCam.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel);
        }
    }

    public static final String CAMERA_SAMSUNG_SNB6004 = "Samsung SNB-6004";
    public static final String CAMERA_GOLDFUNK_GOLDCAM1 = "GOLDfunk GOLDcam 1.01";
    public static final String CAMERA_SAMSUNG_SNH_E6440BN = "Samsung SNH-E6440BN";
    public static final String CAMERA_SAMSUNG2_RTSP = "Samsung Camera (2 RTSP)";

    public static final String TAG = CameraSamsungSnb6004.class.getSimpleName();

    public CameraSamsungSnb6004(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }
}
