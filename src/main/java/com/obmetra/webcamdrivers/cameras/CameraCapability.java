/*
 * Defines single-bit camera capability flags that can be OR'd into one int mask, and tests such a
 * mask with hasCapability.
 */
package com.obmetra.webcamdrivers.cameras;

public class CameraCapability
{
	/**
	 * Each flag has its own bit, from 0x01 to 0x8000, so combined flags stay distinguishable.
	 */
	public final static int HAS_SNAPSHOT = 0x01;
	public final static int HAS_HOME_PRESET = 0x02;
	public final static int HAS_PRESETS = 0x04;
	public final static int HAS_PAN_TILT  = 0x08;
	public final static int HAS_MULTIPLE_CAMS = 0x10;
	public final static int SELECTABLE_ROOT_URL = 0x20;
	public final static int SELECTABLE_CAM_INSTANCE = 0x40;
	public final static int NO_USER_PASS = 0x80;
	public final static int HAS_ZOOM = 0x100;
	public final static int HAS_RELAYS = 0x200;
	public final static int NOT_USED_1 = 0x400;
	public final static int IS_WEBCAM = 0x800;
	public final static int HAS_MICROPHONE = 0x1000;
	public final static int NOT_USED_2 = 0x2000;
	public final static int HAS_SPEAKER = 0x4000;
	public final static int SET_PRESETS = 0x8000;
	
	
	public static boolean hasCapability(int nCaps, int nToCheck)
	{
		// True if any bit of nToCheck is set in nCaps; for example, nCaps 0x09 ANDed with
		// HAS_PAN_TILT 0x08 gives 0x08, so the result is true.
		return ((nCaps & nToCheck) > 0);			
	}


}
