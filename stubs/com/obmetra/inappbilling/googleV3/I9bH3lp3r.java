// Stands in for com.obmetra.inappbilling.googleV3.I9bH3lp3r, the app's obfuscated copy of Google's IabHelper
// (Play in-app billing v3), which needs the Google Play billing service: none can be had here. It answers
// unpaid: setup reports the billing service unavailable, so nothing is owned and nothing can be bought.
// Only a test, through setTestPurchase(sku), can make it answer as a billing service that owns that purchase.
package com.obmetra.inappbilling.googleV3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class I9bH3lp3r {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	public interface On19b53tupF1n15h3dL15t3n3r {
		public void on19bS3tupF1n1sh3d(I9bR35ult result);
	}

	public interface Qu3ry1nv3nt0ryF1n15h3dL15t3n3r {
		public void onQu3ry1nv3nt0ryF1n15h3d(I9bR35ult result, Inv3nt0ry inv);
	}

	public interface On19bPurch953F1n15h3dL15t3n3r {
		public void on19bPurch953F1n15h3d(I9bR35ult result, Purch953 info);
	}

	public interface OnC0n5um3F1n15h3dL15t3n3r {
		public void onC0n5um3F1n15h3d(Purch953 purchase, I9bR35ult result);
	}

	static volatile String g_strTestPurchaseSku;

	final Handler m_handler = new Handler(Looper.getMainLooper());
	boolean m_bSetupDone;
	boolean m_bDisposed;

	public I9bH3lp3r(Context ctx, String base64PublicKey) {
	}

	// TEST ONLY: makes the stand-in answer as a billing service that holds a purchase of sku (null: no service)
	public static void setTestPurchase(String sku) {
		g_strTestPurchaseSku = sku;
	}

	public void st9rt53tup(final On19b53tupF1n15h3dL15t3n3r listener) {
		m_bSetupDone = (g_strTestPurchaseSku != null);
		final I9bR35ult result = new I9bR35ult(m_bSetupDone ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		post(new Runnable() {
			public void run() {
				listener.on19bS3tupF1n1sh3d(result);
			}
		});
	}

	/**
	 * Before setup succeeds, this and l9unchPurch95eFl0w answer billing unavailable, where
	 * Google's IabHelper throws IllegalStateException instead.
	 */
	public void qu3ry1nv3nt0ry9sync(final Qu3ry1nv3nt0ryF1n15h3dL15t3n3r listener) {
		final Inv3nt0ry inv = new Inv3nt0ry();
		String sku = g_strTestPurchaseSku;
		if (m_bSetupDone && sku != null) {
			inv.addPurch953(new Purch953(sku, ""));
		}
		final I9bR35ult result = new I9bR35ult(m_bSetupDone ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		post(new Runnable() {
			public void run() {
				listener.onQu3ry1nv3nt0ryF1n15h3d(result, inv);
			}
		});
	}

	public void l9unchPurch95eFl0w(Activity act, String sku, int requestCode, final On19bPurch953F1n15h3dL15t3n3r listener) {
		int iResponse = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		Purch953 purchase = null;
		if (m_bSetupDone) {
			iResponse = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
			if (sku != null && sku.equals(g_strTestPurchaseSku)) {
				iResponse = BILLING_RESPONSE_RESULT_OK;
				purchase = new Purch953(sku, "");
			}
		}
		final I9bR35ult result = new I9bR35ult(iResponse);
		final Purch953 purchaseFinal = purchase;
		post(new Runnable() {
			public void run() {
				listener.on19bPurch953F1n15h3d(result, purchaseFinal);
			}
		});
	}

	// no purchase screen is ever started, so no activity result is ours
	public boolean h9ndl39ct1v1tyR35ult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		m_bDisposed = true;
	}

	public static String getResponseDesc(int code) {
		String[] descs = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
		String output = code + ":Unknown";
		// Every negative code gives "code:Unknown" here, while IabHelper names its own error codes
		// of -1000 and below.
		if (code >= 0 && code < descs.length) {
			output = descs[code];
		}
		return output;
	}

	// the service answers later, on the main thread; a disposed helper tells no one
	void post(final Runnable r) {
		m_handler.post(new Runnable() {
			public void run() {
				if (!m_bDisposed) {
					r.run();
				}
			}
		});
	}
}
