/*
 * Reports whether the running app is marked debuggable and whether a given package is installed.
 * The debuggable answer is worked out once from the app's ApplicationInfo flags and then kept in a
 * static field.
 */
package com.obmetra.androidutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ApplicationUtils {
	/**
	 * Cache for isD. -1 means not yet checked, 0 means not debuggable or the check failed, and 1
	 * means debuggable.
	 */
	static int g_isD = -1; 
    public static boolean isD(Context ctx)
    {
    	if (g_isD < 0) {
    		// Set to 0 before the lookup, so an exception below leaves a settled false answer and
    		// the lookup is not repeated on later calls.
    		g_isD = 0;
    		
			try {
				Field fFlags = ApplicationInfo.class.getField("flags");
    		if (fFlags != null) {
				Method methodGetApplicationInfo = Context.class.getMethod("getApplicationInfo");
	    		if (methodGetApplicationInfo != null) {
	    			ApplicationInfo appInfo = (ApplicationInfo)methodGetApplicationInfo.invoke(ctx);
		    		int iValue =  fFlags.getInt(appInfo);
		    		g_isD = ((iValue & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? 1:0;
	    		}
    		}
			} catch (Exception e) {}
    	}
    	return (g_isD == 1) ? true:false;
    }
    public static boolean isAppInstalled(Context ctx, String strPackagePath)
    {
    	int isInstalled = 0;
        PackageManager pm = ctx.getPackageManager();
        try {
            // Flags 0 asks for no extra package data. An unknown package throws
            // NameNotFoundException, which leaves the result false.
            PackageInfo info = pm.getPackageInfo(strPackagePath, 0);
            if (info != null) isInstalled = 1;
        } catch(PackageManager.NameNotFoundException e) {}
        return (isInstalled == 1) ? true:false;
    }
}
