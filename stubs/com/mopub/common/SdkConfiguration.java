// Stands in for com.mopub.common.SdkConfiguration of the MoPub SDK, which no Maven registry here serves:
// the ad unit the MoPub stand-in is initialized with.
package com.mopub.common;

public final class SdkConfiguration {
	final String m_strAdUnitId;

	SdkConfiguration(String adUnitId) {
		m_strAdUnitId = adUnitId;
	}

	public static final class Builder {
		final String m_strAdUnitId;

		public Builder(String adUnitId) {
			m_strAdUnitId = adUnitId;
		}

		public SdkConfiguration build() {
			return new SdkConfiguration(m_strAdUnitId);
		}
	}
}
