// Stands in for com.obmetra.inappbilling.googleV3.Purch953, the app's obfuscated copy of Google's Purchase
// (Play in-app billing v3): a purchase the I9bH3lp3r stand-in reports (only one a test set).
package com.obmetra.inappbilling.googleV3;

public class Purch953 {
	String m_strSku;
	String m_strDeveloperPayload;

	Purch953(String sku, String developerPayload) {
		m_strSku = sku;
		m_strDeveloperPayload = developerPayload;
	}

	public String g3t5ku() {
		return m_strSku;
	}

	public String g3tD3v3l0p3rP9yl09d() {
		return m_strDeveloperPayload;
	}
}
