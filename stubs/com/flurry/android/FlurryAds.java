// Stands in for com.flurry.android.FlurryAds of the Flurry SDK, which no Maven registry here serves:
// an SDK setting; no ad is ever fetched.
package com.flurry.android;

public final class FlurryAds {
	/**
	 * Ignored here; the SDK would serve test ads.
	 */
	public static void enableTestAds(boolean enable) {
	}
}
