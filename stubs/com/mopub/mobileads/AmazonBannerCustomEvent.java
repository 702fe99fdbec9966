// Stands in for com.mopub.mobileads.AmazonBannerCustomEvent, the maker's Amazon banner adapter for MoPub
// (not served by any registry): no Amazon banner ever runs, so it never initializes the Amazon SDK.
package com.mopub.mobileads;

public final class AmazonBannerCustomEvent {
	public static boolean isSdkInitialized() {
		return false;
	}
}
