// Stands in for com.facebook.ads.Ad of the Facebook Audience Network SDK, which no Maven registry here
// serves: the ad handed back to listeners (the InterstitialAd stand-in).
package com.facebook.ads;

public interface Ad {
}
