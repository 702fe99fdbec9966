// Stands in for com.amazon.device.ads.DefaultAdListener of the Amazon Mobile Ads SDK, which no Maven
// registry serves: the callbacks the InterstitialAd stand-in makes (only onAdFailedToLoad).
package com.amazon.device.ads;

public class DefaultAdListener {
	public void onAdLoaded(Ad ad, AdProperties adProperties) {
	}

	public void onAdFailedToLoad(Ad ad, AdError error) {
	}

	public void onAdDismissed(Ad ad) {
	}
}
