/*
 * Drives an IP camera over HTTP: snapshots come from a fixed image path under the root URL, and
 * pan, zoom, focus, iris and patrol moves go as GET requests to one PTZ CGI. Each request carries
 * an operation code, a speed and a value, and it counts as a success only when the reply contains
 * a quoted OK. Held buttons start motion on key-down and send operation 0 on key-up. Patrol and
 * horizontal pan are not stopped on release; a separate STOP button uses the remembered last extra
 * to pick the matching stop operation.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIpcNdr809 extends CameraInterface.Stub {
	static final String TAG = CameraIpcNdr809.class.getSimpleName();

	public static final String CAMERA_IPC_NDR_809 = "NDR-809";

	final static int CAPABILITIES = 33037;

	final static String URL_PATH_IMAGE = "/snapshot_ch=1";

	/**
	 * Top-level extra buttons, indexed by getExtraButtonLabel; the PATROL_OPTIONS entry opens the
	 * g_extraLabelsPatrol submenu through getExtraButtonList.
	 */
	final static EXTRA_LABEL[] g_extraLabels = { 
		EXTRA_LABEL.FOCUS_INCR, 
		EXTRA_LABEL.FOCUS_DECR, 
		EXTRA_LABEL.IRIS_INCR, 
		EXTRA_LABEL.IRIS_DECR,
       	EXTRA_LABEL.PATROL_OPTIONS,
	};
	final static EXTRA_LABEL[] g_extraLabelsPatrol = { 
		EXTRA_LABEL.PATROL, EXTRA_LABEL.PAN_HORZ, EXTRA_LABEL.STOP, 
	};

	public CameraIpcNdr809(
			CameraProviderInterface parent,
			String strUrlRoot,
			String strUsername, String strPassword) {
		super(parent, strUrlRoot, strUsername, strPassword);
	}

	Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = String.format("%s%s", m_strUrlRoot, URL_PATH_IMAGE);
		int iScale = getScaleState().getScaleDown(bIsVisible);

		Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
		return bmp;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		return getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
	}

	/**
	 * Channel is always 0; for example, operation 20, speed 4 and value 3 give
	 * ".../merlin/PtzCtrl.cgi?operation=20&speed=4&channelno=0&value=3", sent with a 15000
	 * timeout.
	 */
	boolean sendCmd(int iOperation, int iSpeed, int iValue) {
		String strUrl = String.format("%1$s/merlin/PtzCtrl.cgi?operation=%2$d&speed=%3$d&channelno=0&value=%4$d",
				m_strUrlRoot, iOperation,iSpeed,iValue);
		String strResp = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		boolean bOk = StringUtils.contains(strResp,"\"OK\"");
		return bOk;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		return sendCmd(20,4,iPreset);
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = String.format("%s/merlin/ModPTZPresetCfg.cgi", m_strUrlRoot);
		// The preset number fills both PresetId and PresetName, so preset 3 is stored with name
		// "3" and can then be recalled by gotoPreset(3).
		String strPost = String.format( "{\"cmd\":0,\"Channel\":0,\"PresetId\":%1$d,\"Speed\":0,\"DWellTime\":0,\"PresetName\":\"%2$d\"}", iPreset,iPreset);
		String strResp = WebCamUtils.postWebCamTextManual(strUrl,getUsername(),getPassword(),15000,strPost);
		boolean bOk = StringUtils.contains(strResp,"\"OK\"");
		return bOk;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bOk = false;
		// holding a pan key starts motion until the key is released
		int iOperation = -1;
		// Directions not handled here leave the operation at -1, so no request is sent and false
		// is returned.
		switch(pan) {
		case Up:
			iOperation = 2;
			break;
		case Down:
			iOperation = 7;
			break;
		case Left:
			iOperation = 4;
			break;
		case Right:
			iOperation = 5;
			break;
		}
		if(iOperation>=0) {
			bOk = sendCmd(iOperation,1,0);
		}
		return bOk;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bOk = false;
		// stop
		bOk = sendCmd(0,1,0);
		return bOk;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean bOk = false;
		int iOperation = -1;
		switch(dir) {
		case IN:
			iOperation = 10;
			break;
		case OUT:
			iOperation = 9;
			break;
		}
		if(iOperation>=0) {
			bOk = sendCmd(iOperation,1,0);
		}
		return bOk;
	}

	@Override
	public boolean zoomKeyUp(ZOOM dir) {
		// stop
		boolean bOk = sendCmd(0,1,0);
		return bOk;
	}

	/**
	 * Holds whichever of PAN_HORZ or PATROL was started last. It is null until one is pressed, so
	 * STOP before that sends nothing and returns false. It is never cleared, so a repeated STOP
	 * resends the same stop operation.
	 */
	EXTRA_LABEL g_eLastExtra;

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iButtonNumber) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,iButtonNumber);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] labelList = null;
		// Any other label, or null, yields a null list.
		if(EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			labelList = g_extraLabelsPatrol;
		}
		return labelList;
	}

	@Override
    public boolean extraButtonKeyDown(EXTRA_LABEL  eExtra) {
        boolean bOk = false;

        int iOperation = -1;
        int iSpeed = 1;
        int iValue = 0;
        switch(eExtra) {
        case FOCUS_DECR:
        	iOperation = 12;
        	break;
        case FOCUS_INCR:
        	iOperation = 11;
        	break;
        case IRIS_DECR:
        	iOperation = 14;
        	break;
        case IRIS_INCR:
        	iOperation = 13;
        	break;
        case PAN_HORZ:
        	iOperation = 21;
        	g_eLastExtra = eExtra;
        	break;
        case PATROL:
        	iOperation = 29;
        	g_eLastExtra = eExtra;
        	break;
        case STOP:
        	// After PATROL the stop operation is 30, after PAN_HORZ it is 22.
        	if(g_eLastExtra == EXTRA_LABEL.PATROL) {
        		iOperation = 30;
        	}
        	else if(g_eLastExtra == EXTRA_LABEL.PAN_HORZ) {
        		iOperation = 22;
        	}
        	break;
        }
        if(iOperation>=0) {
            bOk = sendCmd(iOperation, iSpeed, iValue);
        }

        return bOk;
    }

	@Override
	public boolean extraButtonKeyUp(EXTRA_LABEL eExtra) {
        // Starts true, so releasing PATROL, PAN_HORZ or STOP reports success without a request;
        // only focus and iris, which run while held, send the stop operation.
        boolean bOk = true;

        int iOperation = -1;
        int iSpeed = 1;
        int iValue = 0;
        switch(eExtra) {
        case FOCUS_DECR:
        case FOCUS_INCR:
        case IRIS_DECR:
        case IRIS_INCR:
        	iOperation = 0; // stop!
        	break;
        }
        if(iOperation>=0) {
            bOk = sendCmd(iOperation, iSpeed, iValue);
        }

        return bOk;	
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			// Registers the category and model with this driver's fixed capability value.
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
