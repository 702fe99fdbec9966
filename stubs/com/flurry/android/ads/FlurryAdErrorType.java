// Stands in for com.flurry.android.ads.FlurryAdErrorType of the Flurry ads SDK, which no Maven registry
// here serves: the step an ad error happened in (the FlurryAdInterstitial stand-in reports FETCH).
package com.flurry.android.ads;

public enum FlurryAdErrorType {
	FETCH,
	RENDER,
	CLICK,
}
