// Stands in for com.amazon.device.ads.AdError of the Amazon Mobile Ads SDK, which no Maven registry serves:
// the error the InterstitialAd stand-in reports (always no fill).
package com.amazon.device.ads;

public final class AdError {
	final String m_strMessage;

	AdError(String message) {
		m_strMessage = message;
	}

	public String getMessage() {
		return m_strMessage;
	}
}
