// Stands in for com.facebook.ads.AdError of the Facebook Audience Network SDK, which no Maven registry here
// serves: the error the InterstitialAd stand-in reports (always NO_FILL).
package com.facebook.ads;

public final class AdError {
	public static final AdError NO_FILL = new AdError(1001, "No Fill");

	final int m_iCode;
	final String m_strMessage;

	AdError(int code, String message) {
		m_iCode = code;
		m_strMessage = message;
	}

	public int getErrorCode() {
		return m_iCode;
	}

	public String getErrorMessage() {
		return m_strMessage;
	}
}
