// Stands in for com.amazon.device.ads.AdRegistration of the Amazon Mobile Ads SDK, which no Maven registry
// serves: SDK settings; nothing is registered or sent anywhere.
package com.amazon.device.ads;

public final class AdRegistration {
	/**
	 * Ignored here; the SDK would switch to test ads.
	 */
	public static void enableTesting(boolean enable) {
	}

	public static void enableLogging(boolean enable) {
	}

	public static void setAppKey(String appKey) {
	}
}
