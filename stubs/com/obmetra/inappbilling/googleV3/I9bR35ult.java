// Stands in for com.obmetra.inappbilling.googleV3.I9bR35ult, the app's obfuscated copy of Google's IabResult
// (Play in-app billing v3): the response code of a billing call, as the I9bH3lp3r stand-in reports it.
package com.obmetra.inappbilling.googleV3;

public class I9bR35ult {
	int m_iResponse;

	public I9bR35ult(int response) {
		m_iResponse = response;
	}

	public int getResponse() {
		return m_iResponse;
	}

	public boolean isSuccess() {
		return m_iResponse == I9bH3lp3r.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + I9bH3lp3r.getResponseDesc(m_iResponse);
	}
}
