/*
 * Stand-in for Google Play's in-app billing inventory (see IabHelper): the store can't be asked
 * here, so it knows no price and no purchase.
 */
package com.lorberel.babyguide.managers.playbillinghelper;

public class Inventory {

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public boolean hasPurchase(String sku) {
		return false;
	}
}
