// Stands in for com.facebook.ads.AdSettings of the Facebook Audience Network SDK, which no Maven registry
// here serves: SDK settings; nothing is sent anywhere.
package com.facebook.ads;

public final class AdSettings {
	/**
	 * The hash is ignored; the SDK would serve that device test ads.
	 */
	public static void addTestDevice(String deviceIdHash) {
	}
}
