// Stands in for com.flurry.android.ads.FlurryAdInterstitial of the Flurry ads SDK, which no Maven registry
// here serves: it fetches no ad and reports a FETCH error through onError, as Flurry does when no ad fills.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class FlurryAdInterstitial {
	FlurryAdInterstitialListener m_listener;
	boolean m_bDestroyed;

	public FlurryAdInterstitial(Context context, String adSpaceName) {
	}

	public void setListener(FlurryAdInterstitialListener listener) {
		m_listener = listener;
	}

	public void fetchAd() {
		final FlurryAdInterstitialListener listener = m_listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (!m_bDestroyed) {
						listener.onError(FlurryAdInterstitial.this, FlurryAdErrorType.FETCH, 0);
					}
				}
			});
		}
	}

	// nothing is ever fetched, so there is nothing to display
	public void displayAd() {
	}

	public void destroy() {
		m_bDestroyed = true;
	}
}
