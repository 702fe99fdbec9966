/*
 * Answers PackageManager feature queries and caches each answer by feature name in a static map.
 * Each context-taking call also stores the application context, which lets
 * hasSystemFeatureUsingCache query features that are not cached yet.
 */
package com.obmetra.androidutils;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class SystemFeatureUtils {
	static Context g_appContext;
	static final ConcurrentHashMap<String, Boolean> g_cache = new ConcurrentHashMap<String, Boolean>();

	public static boolean hasSystemFeature(Context ctx, String strFeature) {
		return hasSystemFeature(ctx, strFeature, false);
	}

	public static boolean hasSystemFeature(Context ctx, String strFeature, boolean bDefault) {
		boolean output = bDefault;
		// Falls back to ctx itself when it has no application context.
		g_appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		try {
			output = g_appContext.getPackageManager().hasSystemFeature(strFeature);
			g_cache.put(strFeature, output);
		}
		catch (Exception e) {}
		return output;
	}

	// without a context seen yet the feature is assumed present
	public static boolean hasSystemFeatureUsingCache(String strFeature) {
		Boolean cached = g_cache.get(strFeature);
		boolean output;
		if (cached != null) {
			output = cached;
		}
		else if (g_appContext != null) {
			output = hasSystemFeature(g_appContext, strFeature, true);
		}
		else {
			output = true;
		}
		return output;
	}
}
