// Stands in for com.flurry.android.FlurryAgent of the Flurry analytics SDK, which no Maven registry here
// serves: sessions are not reported anywhere.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}
}
