package com.obmetra.inappbilling;

// one item of the in-app upgrade catalog (OneTimeUpgradeActivity)
public class InAppUpgradeEntry {
	public enum Managed {
		MANAGED,
		UNMANAGED,
	}

	public String sku;
	public int nameId;
	public Managed managed;

	public InAppUpgradeEntry(String sku, int nameId, Managed managed) {
		this.sku = sku;
		this.nameId = nameId;
		this.managed = managed;
	}
}
