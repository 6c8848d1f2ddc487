/*
 * Stand-in for Google Play's in-app billing product details (see IabHelper): a product's price.
 */
package com.lorberel.babyguide.managers.playbillinghelper;

public class SkuDetails {

	private final String mPrice;

	public SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
