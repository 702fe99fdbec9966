// Stands in for com.mopub.common.SdkInitializationListener of the MoPub SDK, which no Maven registry here
// serves: told when MoPub.initializeSdk is done.
package com.mopub.common;

public interface SdkInitializationListener {
	public void onInitializationFinished();
}
