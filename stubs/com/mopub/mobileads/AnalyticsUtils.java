// Stands in for com.mopub.mobileads.AnalyticsUtils, the maker's analytics helper shipped inside their
// modified MoPub SDK (not served by any registry): no analytics are sent.
package com.mopub.mobileads;

import android.content.Context;

public final class AnalyticsUtils {
	public static void setAppKey(Context context, String appKey) {
	}
}
