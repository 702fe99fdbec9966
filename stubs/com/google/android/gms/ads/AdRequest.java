// Stands in for com.google.android.gms.ads.AdRequest of Google Mobile Ads (play-services-ads), which no
// Maven registry here serves: an ad request that the InterstitialAd stand-in never fills.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	AdRequest() {
	}

	public static final class Builder {
		/**
		 * The id is ignored; the SDK would request test ads for it.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
