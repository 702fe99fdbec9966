// Stands in for com.mopub.common.MoPub of the MoPub SDK, which no Maven registry here serves:
// initializing contacts nobody; it only marks the SDK initialized.
package com.mopub.common;

import android.content.Context;

public final class MoPub {
	static volatile boolean g_bInitialized;

	public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, SdkInitializationListener listener) {
		g_bInitialized = true;
		if (listener != null) {
			listener.onInitializationFinished();
		}
	}

	public static boolean isSdkInitialized() {
		return g_bInitialized;
	}
}
