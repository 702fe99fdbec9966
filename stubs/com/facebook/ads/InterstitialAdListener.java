// Stands in for com.facebook.ads.InterstitialAdListener of the Facebook Audience Network SDK, which no Maven
// registry here serves: the callbacks of an interstitial (the InterstitialAd stand-in makes only onError).
package com.facebook.ads;

public interface InterstitialAdListener {
	public void onAdClicked(Ad ad);

	public void onAdLoaded(Ad ad);

	public void onError(Ad ad, AdError error);

	public void onInterstitialDismissed(Ad ad);

	public void onInterstitialDisplayed(Ad ad);

	public void onLoggingImpression(Ad ad);
}
