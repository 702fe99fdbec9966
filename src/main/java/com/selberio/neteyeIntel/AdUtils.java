/*
 * Manages one app-wide MoPub banner view: it initializes the SDK, configures the view with ad unit
 * id, keywords and extras, reloads its ad at most every five minutes, and moves it between view
 * groups. It also sets the analytics key once and calls View.setLayerType through reflection.
 * Static fields hold the view, the last load time and the group the view is attached to.
 * addAdViewToViewGroup uses whatever view getAdViewSingleton created.
 */
package com.selberio.neteyeIntel;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.mobileads.AnalyticsUtils;
import com.mopub.mobileads.MoPubView;
import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

public class AdUtils {
	public static final String FLURRY_API_KEY = EncodingUtils.decodeVar("_.-*YaKjqPDTJ4XylmAy8PXyISACIYKDsICyU=");

	static boolean g_checkedSetLayerType=false;
	static Method g_methodSetLayerType;	
	static String g_flurryApkKey=null;
	static String g_mopubAdUnitId=null;

	static MoPubView _gAdView = null;

	// time of the last ad load
	static long _lMillisLastLoadAd = 0;

	// view group the ad view was last added to
	static ViewGroup _viewGroupLast=null;
	
	/**
	 * The key is set only once; a non-null g_flurryApkKey serves as the already-done flag.
	 */
	static void setupAnalyticsIfNeeded(Context ctx) {
		if (g_flurryApkKey == null) {
			g_flurryApkKey = FLURRY_API_KEY;			

			AnalyticsUtils.setAppKey(ctx, g_flurryApkKey);
		}

	}	
	

	/**
	 * The decoded id is cached after the first call. When ApplicationUtils.isD(ctx) is true, the
	 * cached value is replaced by the test id on that call, and the replacement then stays in the
	 * cache.
	 */
	static String getMoPubAdUnitId(Context ctx) {
		if (g_mopubAdUnitId == null) {
			g_mopubAdUnitId = EncodingUtils.decodeVar("_.-*RNiaxkZ3kMVxlbYS0NUktdZngLAkEON35fVRxSY31ZUhkIYig=");
		}
		if (ApplicationUtils.isD(ctx)) {
			g_mopubAdUnitId = "YOUR_MOPUB_TEST_AD_UNIT_ID";
		}
		return g_mopubAdUnitId;
	}
	
	public static void initializedMoPubOnStartup(Context ctx) {
		String strMoPubAdUnitId = getMoPubAdUnitId(ctx);
		// The SDK is configured with the same ad unit id that the views use.
		SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(strMoPubAdUnitId).build();
		MoPub.initializeSdk(ctx, sdkConfiguration, null);

	}
	public static boolean isInitializedMoPub() {
		boolean output = MoPub.isSdkInitialized();
		return output;
	}
	
	/**
	 * The local extras carry ADMOB_KEYWORDS under "keywords". Testing mode is switched on under
	 * the same ApplicationUtils.isD condition that selects the test ad unit id.
	 */
	static void setupMoPubAdView(Context ctx, MoPubView adview) {
		setupAnalyticsIfNeeded(ctx);
		
		adview.setAdUnitId(getMoPubAdUnitId(ctx));	
		adview.setKeywords("groupon:1,aff:1");
		HashMap<String, Object> localExtras = new HashMap<String, Object>();
		localExtras.put("keywords", ADMOB_KEYWORDS);
		if (ApplicationUtils.isD(ctx)) {
			adview.setTesting(true);		
		}
		adview.setLocalExtras(localExtras);
	}


    public static MoPubView getAdViewWithoutCreation(Context ctx) {
		return _gAdView;
    }
	/**
	 * The view is created once, with the context of the first caller. loadAd runs only when more
	 * than 300000 ms have passed since the last successful load. A failed load is logged and
	 * leaves the timestamp unchanged, so the next call tries again.
	 */
	public static synchronized MoPubView getAdViewSingleton(Context ctx) {
		
		if (_gAdView == null) {
			if (_gAdView == null) {
				_gAdView = new MoPubView(ctx);

				setupMoPubAdView(ctx, _gAdView);
			}
		}		
		
		if (System.currentTimeMillis() - _lMillisLastLoadAd > 5*60*1000) {
			try {
				_gAdView.loadAd();
				_lMillisLastLoadAd = System.currentTimeMillis();
			} catch (Exception e) {
				Log.e(AdUtils.class.getSimpleName(), "ad exception", e);
			}
		}
		
		return _gAdView;
	}	

	/**
	 * The view is detached from its last group first, because Android does not allow adding a view
	 * that still has a parent.
	 */
	public static void addAdViewToViewGroup(ViewGroup viewGroup, ViewGroup.LayoutParams layoutParams) {
		if (_viewGroupLast != null) {
			// remove from the previous view group first
			_viewGroupLast.removeView(_gAdView);
		}

		viewGroup.addView(_gAdView, layoutParams);	
		
		_viewGroupLast = viewGroup;
	}
	/**
	 * The tracked group is cleared only when it matches the one passed in, so removing the view
	 * from any other group leaves the last attachment recorded.
	 */
	public static void removeAdViewFromViewGroup(ViewGroup viewGroup) {
		viewGroup.removeView(_gAdView);	
		if (_viewGroupLast == viewGroup) {
			_viewGroupLast = null;
		}
	}
	
	// View.setLayerType looked up once by reflection, null if unavailable
	static Method getMethodSetLayerType() {
		// The lookup runs at most once. The flag is set before the attempt, so a failed lookup
		// leaves the method null and is never retried.
		if (!g_checkedSetLayerType) {
			g_checkedSetLayerType = true;	
			try {
				g_methodSetLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
			} catch (Exception e) {
			}
		}
		return g_methodSetLayerType;
	}
	/**
	 * Does nothing when the method is unavailable, and any failure from invoke is ignored.
	 */
	public static void setLayerType(View view, int layerType, Paint paint) {
		try {
			Method m = getMethodSetLayerType();
			if (m != null) {			
				m.invoke(view, layerType, paint);
			}
		} catch (Exception e) {
		}
	}

	static final String ADMOB_KEYWORDS = "network camera dvr nvr ip cam web cam webcam security remote monitoring cctv vacation home baby business";
}
