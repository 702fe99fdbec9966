// Stands in for com.amazon.device.ads.Ad of the Amazon Mobile Ads SDK, which no Maven registry serves:
// the ad handed back to listeners (the InterstitialAd stand-in).
package com.amazon.device.ads;

public interface Ad {
}
