// Stands in for com.mopub.mobileads.MoPubView of the MoPub SDK, which no Maven registry here serves:
// an empty banner view; loadAd fetches nothing, so it stays empty as a banner does when no ad fills.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.Map;

public class MoPubView extends FrameLayout {
	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setKeywords(String keywords) {
	}

	public void setTesting(boolean testing) {
	}

	public void setLocalExtras(Map<String, Object> localExtras) {
	}

	public void loadAd() {
	}
}
