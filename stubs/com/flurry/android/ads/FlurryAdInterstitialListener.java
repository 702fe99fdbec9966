// Stands in for com.flurry.android.ads.FlurryAdInterstitialListener of the Flurry ads SDK, which no Maven
// registry here serves: the callbacks of an interstitial (the FlurryAdInterstitial stand-in makes only onError).
package com.flurry.android.ads;

public interface FlurryAdInterstitialListener {
	public void onAppExit(FlurryAdInterstitial ad);

	public void onClicked(FlurryAdInterstitial ad);

	public void onClose(FlurryAdInterstitial ad);

	public void onDisplay(FlurryAdInterstitial ad);

	public void onError(FlurryAdInterstitial ad, FlurryAdErrorType errorType, int errorCode);

	public void onFetched(FlurryAdInterstitial ad);

	public void onRendered(FlurryAdInterstitial ad);

	public void onVideoCompleted(FlurryAdInterstitial ad);
}
