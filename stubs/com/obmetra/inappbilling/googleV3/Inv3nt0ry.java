// Stands in for com.obmetra.inappbilling.googleV3.Inv3nt0ry, the app's obfuscated copy of Google's Inventory
// (Play in-app billing v3): the purchases the I9bH3lp3r stand-in reports owned (none, unless a test set one).
package com.obmetra.inappbilling.googleV3;

import java.util.HashMap;
import java.util.Map;

public class Inv3nt0ry {
	final Map<String, Purch953> m_purchaseMap = new HashMap<String, Purch953>();

	public Purch953 g3tPurch953(String sku) {
		return m_purchaseMap.get(sku);
	}

	void addPurch953(Purch953 p) {
		m_purchaseMap.put(p.g3t5ku(), p);
	}
}
