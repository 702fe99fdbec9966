// Stands in for com.amazon.device.ads.InterstitialAd of the Amazon Mobile Ads SDK, which no Maven registry
// serves: it loads no ad and reports "no fill" through onAdFailedToLoad, as Amazon does when no ad fills.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd implements Ad {
	DefaultAdListener m_listener;

	public InterstitialAd(Activity activity) {
	}

	public void setListener(DefaultAdListener listener) {
		m_listener = listener;
	}

	public void loadAd() {
		final DefaultAdListener listener = m_listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onAdFailedToLoad(InterstitialAd.this, new AdError("No ad fill"));
				}
			});
		}
	}

	// nothing is ever loaded, so there is nothing to show
	public void showAd() {
	}
}
