/*
 * Holds the upgrade state shared by the billing screen (billing failed, app upgraded and a restore
 * marker) in static fields that are loaded once from a private SharedPreferences file. It also
 * keeps a bounded in-memory text log that the screen shows. getSingleton must first be called with
 * a real context so the constructor can read preferences; after that, setters change memory only
 * until saveToPreferences writes all three flags back.
 */
package com.obmetra.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.common.StringUtils;

import java.util.Date;

public class OneTimeUpgradeTracker {
	public final static boolean DEBUG = false;
	
	public final static boolean C04UM3_UPGR9D3 = false;
	
	private static final String DB_INITIALIZED = "db_initialized";
    private static final String INAPP_FAILED = "inapp_failed";
    private static final String APP_UPGRADED = "app_upgraded";
    
    /**
     * Flags are static, so every caller sees the same values.
     */
    static OneTimeUpgradeTracker g_singleton;
    static private boolean g_bInAppBillingDatabaseRestored;
    static private boolean g_bInappFailed;
    static private boolean g_bUpgraded;
	static private final String PREF_NAME ="INAPP_BILLING";
    
    static StringBuffer g_strLog = new StringBuffer();
    
    private OneTimeUpgradeTracker(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        
        g_bInAppBillingDatabaseRestored = prefs.getBoolean(DB_INITIALIZED, false);
        g_bInappFailed = prefs.getBoolean(INAPP_FAILED, false);
        g_bUpgraded = prefs.getBoolean(APP_UPGRADED, false);
    }
    
    public void saveToPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(DB_INITIALIZED, g_bInAppBillingDatabaseRestored);
        edit.putBoolean(INAPP_FAILED, g_bInappFailed);
        edit.putBoolean(APP_UPGRADED, g_bUpgraded);
        // commit writes synchronously on the calling thread.
        edit.commit();
    }
    
    /**
     * Double-checked creation, so the context is used only on the first call; later calls ignore
     * it, even when it is null.
     */
    static public OneTimeUpgradeTracker getSingleton(Context context) {
    	if (g_singleton == null) {
    		synchronized(OneTimeUpgradeTracker.class) {
    			if (g_singleton == null) {
    				g_singleton = new OneTimeUpgradeTracker(context);
    			}
    		}
    	}
    	return g_singleton;
    }
    
    public boolean isInappFailed() {
    	return g_bInappFailed;
    }
    
    public void setInappFailed(boolean value) {
    	g_bInappFailed = value;
    }
    
    public boolean isUpgraded() {
    	return g_bUpgraded;
    }
    
    public void setUpgraded(boolean value) {
    	g_bUpgraded = value;
    }
    
	public static synchronized String getCurrentLog() {
    	return g_strLog.toString();
    }
    
    /**
     * Newest entries go first, so trimming to 2048 characters cuts the oldest tail; a
     * 2000-character log plus a 100-character entry keeps the new entry and the first 1948
     * characters of the old log.
     */
    public static synchronized void prependLog(String value) {
    	g_strLog.insert(0, value);
    	// keep only the newest part of the log
    	if (g_strLog.length() > 2048) {
    		g_strLog.setLength(2048);
    	}
    }
    
    /**
     * Each entry is the formatted current time, a colon and the text, ending with a newline.
     */
    public static void logActivity(String activity) {
    	prependLog(StringUtils.timeToString(new Date())
    			+ ": " + activity + "\n");
    }
    
    public static void logProductActivity(String product, String activity) {
    	prependLog(StringUtils.timeToString(new Date())
    			+ ": " + activity + "\n");
    }

}
