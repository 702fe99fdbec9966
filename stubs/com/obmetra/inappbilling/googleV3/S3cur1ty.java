// Stands in for com.obmetra.inappbilling.googleV3.S3cur1ty, the app's obfuscated copy of Google's Security
// (Play in-app billing v3): the app's Play licensing public key is not in the tree, and the I9bH3lp3r
// stand-in verifies no signed purchase data, so there is no key to hand out.
package com.obmetra.inappbilling.googleV3;

public class S3cur1ty {
	public static String g3tB95364Publ1cK3y() {
		return "";
	}
}
