/*
 * Loads the ndk_audio native library at class initialization, setting _bNativeLoaded on success
 * and only logging failure.
 */
package com.obmetra.webcamdrivers;

import android.util.Log;

public class NativeLibUtils {
	
	public static boolean _bNativeLoaded = false;
   	static{
    	try {
    		System.loadLibrary("ndk_audio");
    		_bNativeLoaded = true;
    	} catch (Throwable ex) {
    		Log.e("audio", "audio loadLibrary failed: "+ex, (Throwable)ex);
    	}
    }	
}
