// Stands in for com.amazon.device.ads.AdProperties of the Amazon Mobile Ads SDK, which no Maven registry
// serves: properties of a loaded ad; the InterstitialAd stand-in never loads one.
package com.amazon.device.ads;

public final class AdProperties {
	AdProperties() {
	}
}
