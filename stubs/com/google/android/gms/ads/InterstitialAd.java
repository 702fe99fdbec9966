// Stands in for com.google.android.gms.ads.InterstitialAd of Google Mobile Ads (play-services-ads), which no
// Maven registry here serves: it loads no ad and reports "no fill" through the AdListener, as AdMob does when
// no ad fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	AdListener m_listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	public void loadAd(AdRequest request) {
		final AdListener listener = m_listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			});
		}
	}

	// nothing is ever loaded, so there is nothing to show
	public void show() {
	}
}
