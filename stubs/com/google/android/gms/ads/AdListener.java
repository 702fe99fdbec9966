// Stands in for com.google.android.gms.ads.AdListener of Google Mobile Ads (play-services-ads), which no
// Maven registry here serves: the callbacks the InterstitialAd stand-in makes (only onAdFailedToLoad).
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
