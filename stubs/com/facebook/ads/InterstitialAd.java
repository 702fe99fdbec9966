// Stands in for com.facebook.ads.InterstitialAd of the Facebook Audience Network SDK, which no Maven registry
// here serves: it loads no ad and reports AdError.NO_FILL through onError, as the network does when no ad fills.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd implements Ad {
	InterstitialAdListener m_listener;
	boolean m_bDestroyed;

	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		m_listener = listener;
	}

	public void loadAd() {
		final InterstitialAdListener listener = m_listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (!m_bDestroyed) {
						listener.onError(InterstitialAd.this, AdError.NO_FILL);
					}
				}
			});
		}
	}

	// nothing is ever loaded, so there is nothing to show
	public boolean show() {
		return false;
	}

	public void destroy() {
		m_bDestroyed = true;
	}
}
