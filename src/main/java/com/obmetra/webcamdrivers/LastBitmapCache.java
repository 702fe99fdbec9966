/*
 * Keeps the most recent decoded camera frame for each URL root, with the time it was stored.
 * Placeholder bitmaps for loading, unavailable and off-schedule states are decoded from resources
 * on first use. Besides the frames, the class holds an out-of-memory notice throttle, pruning by
 * count and by age, and a small LRU map from keys to real URLs. Frame entries live in a
 * ConcurrentHashMap, while the lazy bitmaps and the URL map use the class lock.
 */
package com.obmetra.webcamdrivers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obmetra.common.LRUCache;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class LastBitmapCache {

	/**
	 * prune starts trimming at twice this size and trims back down to it.
	 */
	static final int PREFERRED_CACHE_SIZE = 6;
	
	/**
	 * One entry per URL root; a zero time marks a bitmap that was taken out with removeLastBitmap.
	 */
	static class CacheInfo {
		volatile Bitmap _bitmap;
		volatile long _lMillis;
	}
	
    static ConcurrentHashMap<String,CacheInfo>            g_cache = new ConcurrentHashMap<String,CacheInfo>();
    static LRUCache<String, String> g_cacheRealUrls;

    static volatile long g_lOutOfMemoryAtMillis = 0;
    static volatile long g_lOutOfMemorySuppressMillis = 0;
    
    static volatile Bitmap g_bitmapLoading = null;
    static volatile Bitmap g_bitmapNotAvailable = null;
    
    static volatile Bitmap g_bitmapOffSchedule = null;
    
    /**
     * Double-checked lazy decode; with null resources, returns whatever is already decoded,
     * possibly null.
     */
    public static Bitmap getBitmapLoading(Resources resources) {
    	if (g_bitmapLoading == null && resources != null) {
    		synchronized (LastBitmapCache.class) {
    		    if (g_bitmapLoading == null) {
    		    	g_bitmapLoading = BitmapFactory.decodeResource(resources, R.drawable.loading);
    		    }
    		}
    	}
    	return g_bitmapLoading;    	
    }
    static boolean _bMirroredLoading = false;
    /**
     * The flag makes this run once per process, so a second call cannot mirror the image back;
     * context must be non-null.
     */
    public static void mirrorBitmapLoading(Context context) {
		if (!_bMirroredLoading)  {
			_bMirroredLoading = true;
			Bitmap bLoading = getBitmapLoading(context.getResources());
			WebCamUtils.RotateMirror mirror = new WebCamUtils.RotateMirror(0, true);
			g_bitmapLoading = mirror.rotateAndMirror(bLoading, false);						
		}		
    }
    public static Bitmap getBitmapNotAvailable(Resources resources) {
    	if (g_bitmapNotAvailable == null && resources != null) {
    		synchronized (LastBitmapCache.class) {
    		    if (g_bitmapNotAvailable == null) {
    		    	g_bitmapNotAvailable = BitmapFactory.decodeResource(resources, R.drawable.not_available);
    		    }
    		}
    	}
    	return g_bitmapNotAvailable;
    }
    
    public static Bitmap getBitmapOffSchedule(Resources resources) {
    	if (g_bitmapOffSchedule == null && resources != null) {
    		synchronized (LastBitmapCache.class) {
	    		if (g_bitmapOffSchedule == null) {
	    			g_bitmapOffSchedule = BitmapFactory.decodeResource(resources, R.drawable.off_schedule);
	    		}
    		}
    	}
    	return g_bitmapOffSchedule;
    }
    //return bitmap if removed
    public static Bitmap setBitmap(String strUrlRoot, Bitmap image)
    {
    	Bitmap bDeleteMe = null;
    	if (image != null)
    	{
    		CacheInfo ci = g_cache.get(strUrlRoot);
    		if (ci == null)
    		{
    			ci = new CacheInfo();
    			ci._bitmap = image;
    			ci._lMillis = System.currentTimeMillis();
    			g_cache.put(strUrlRoot, ci);
    		} else if (image.getConfig() == Bitmap.Config.RGB_565 || ci._bitmap != image)
    		{
	    		ci._bitmap = image;
	    		ci._lMillis = System.currentTimeMillis();
    		}
    	} else //clear!
    	{
    		CacheInfo ci =  g_cache.remove(strUrlRoot);
    		if (ci != null)
    		{
    			bDeleteMe = ci._bitmap;
    		}
    	}
    	return bDeleteMe;
    }
    
    public static Bitmap getLastBitmap(String strUrlRoot)
    {
    	Bitmap bitmap = null;
    	if (strUrlRoot != null)
    	{
	    	CacheInfo ci =  g_cache.get(strUrlRoot);
	    	if (ci != null)
	    	{
	    		bitmap = ci._bitmap;
	    	}
    	}
    	return bitmap;
    }
    public static long getLastBitmapTime(String strUrlRoot)
    {
    	long lTime = 0;
    	if (strUrlRoot != null)
    	{
	    	CacheInfo ci =  g_cache.get(strUrlRoot);
	    	if (ci != null)
	    	{
	    		lTime = ci._lMillis;
	    	}
    	}
    	return lTime;
    }

    /**
     * Keeps the entry but clears its bitmap and zeroes its time, so getLastBitmapTime returns 0
     * and the next age prune removes it.
     */
    public static Bitmap removeLastBitmap(String strUrl)
    {
    	Bitmap bitmap = null;
    	CacheInfo ci =  g_cache.get(strUrl);
    	if (ci != null)
    	{
    		bitmap = ci._bitmap;
    		ci._bitmap = null;
    		ci._lMillis = 0;
    	}
    	return bitmap;
    }

    /**
     * Only the first failure of an episode is timed; later calls just request a collection.
     */
    public static void setOutOfMemory() {
    	if (g_lOutOfMemoryAtMillis == 0)
    	{
    		g_lOutOfMemoryAtMillis = System.currentTimeMillis();
    		g_lOutOfMemorySuppressMillis = 0;
    	}
    	System.gc();
    }
    /**
     * Returns true once per episode. If memory fails at t=0 and this is called at 1 s, it returns
     * true. At 3 s it returns false. At 7 s it returns false and ends the episode, so the next
     * setOutOfMemory can notify again.
     */
    public static boolean shouldNotifyOutOfMemory()
    {
    	boolean bDo = false;
    	if (g_lOutOfMemoryAtMillis > 0)
    	{
    		if (g_lOutOfMemorySuppressMillis == 0)
    		{
    			bDo = true;
	    		g_lOutOfMemorySuppressMillis = System.currentTimeMillis();
    		} else if (System.currentTimeMillis() - g_lOutOfMemorySuppressMillis >= 5*1000) 
    		{
	    		g_lOutOfMemoryAtMillis = 0;
	    		g_lOutOfMemorySuppressMillis = 0;
    		}
    	}
    	return bDo;
    }
    
    public static void clearCache() {
    	g_cache.clear();
    }

	public static void prune()
	{
		// With 13 entries it removes 7, leaving 6. Keys go in the map's iteration order, not by
		// age, and a ConcurrentHashMap permits removal while iterating.
		if (g_cache.size() >= PREFERRED_CACHE_SIZE*2)
		{
			int iRemove = g_cache.size()-PREFERRED_CACHE_SIZE;
			for (String key : g_cache.keySet())
			{
				if (iRemove <= 0)
				{
					break;
				}
		    	g_cache.remove(key);
				iRemove--;
			}
		}
	}
	static long g_lastPruneMillis = 0;   
	public static void pruneOldMillis(long lMaxAgeMillis) {
		long lCurr = System.currentTimeMillis();
		// Keys are gathered first and removed afterwards.
		ArrayList<String> arrRemoveKeys = new ArrayList<String>();
		for (String key : g_cache.keySet())
		{
	    	CacheInfo ci =  g_cache.get(key);
	    	if ((lCurr-ci._lMillis) > lMaxAgeMillis) {
	    		arrRemoveKeys.add(key);
	    	}
		}
		for (String strKey : arrRemoveKeys) {
			g_cache.remove(strKey);			
		}
	}
   
	public static void pruneOld() {
		// Runs at most every ten minutes; the zero start value makes the first call run, and it
		// also clears HostInfo data of the same age.
		if (System.currentTimeMillis()-g_lastPruneMillis > 10*60*1000)
		{
			long lMaxAgeMillis = 10*60*1000;
			LastBitmapCache.pruneOldMillis(lMaxAgeMillis);
			HostInfo.clearOld(lMaxAgeMillis);
			
			g_lastPruneMillis = System.currentTimeMillis();
		}
	}
    
	public static void putRealUrl(String strKey,  String strValue)
	{
		synchronized (LastBitmapCache.class) {
		    if (g_cacheRealUrls == null) {
		    	g_cacheRealUrls = new LRUCache<String,String>(50);
		    }
		    g_cacheRealUrls.put(strKey, strValue);
		}
	}
	public static String getRealUrl(String strKey)
	{
		String strRet;
		synchronized (LastBitmapCache.class) {
		    // Either accessor may create the 50-entry map, so a lookup before any put returns null
		    // instead of failing.
		    if (g_cacheRealUrls == null) {
		    	g_cacheRealUrls = new LRUCache<String,String>(50);
		    }
		    strRet = g_cacheRealUrls.get(strKey);
		}
		return strRet;
	}
	    
}
