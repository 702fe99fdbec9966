// Stands in for com.mopub.mobileads.CustomEventBannerAdapter of the maker's modified MoPub SDK (not served
// by any registry): INTERSTITIAL_AD_ORDER is the network order MoPub's server would send; none comes, so it
// stays null and InterstitialAdActivity keeps its own order.
package com.mopub.mobileads;

public final class CustomEventBannerAdapter {
	public static String INTERSTITIAL_AD_ORDER;
}
