/*
 * Wraps one in-app billing helper, kept in static fields behind a singleton. bind creates the
 * helper and starts its setup. setGooglePlayBillingIds then queries the inventory for a list of
 * SKUs on the UI thread, copies each SKU's price and ownership into VideoManager, and marks
 * billing ready. purchaseAsync launches a purchase flow whose outcome also marks the SKU owned,
 * handleActivityResult passes activity results to the helper, and dispose releases it.
 * mProductsRequested is true from an inventory request until its callback runs, and while it is
 * true neither bind nor dispose disposes the current helper.
 */
package com.lorberel.babyguide.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lorberel.babyguide.EPCApplication;
import com.lorberel.babyguide.MainActivity;
import com.lorberel.babyguide.managers.playbillinghelper.IabHelper;
import com.lorberel.babyguide.managers.playbillinghelper.IabResult;
import com.lorberel.babyguide.managers.playbillinghelper.Inventory;
import com.lorberel.babyguide.managers.playbillinghelper.Purchase;

import java.util.ArrayList;

public class BillingManager {

	protected static final String TAG = "BillingManager";
	private static final String BILLING_AVAILABILITY_CHANGE = "BILLING_AVAILABILITY_CHANGE";

	private static BillingManager INSTANCE = new BillingManager();
	/**
	 * Set true only when an inventory query callback finishes; bind clears it when it replaces an
	 * existing helper.
	 */
	private static boolean mIsReady = false;
	private static boolean mProductsRequested = false;
	private static IabHelper mHelper = null;

	private BillingManager() {}

	//*****************************************************************************
	//*** GET INSTANCE

	public static BillingManager getInstance() {
		return INSTANCE;
	}

	//*****************************************************************************
	//*** HELPERS

	public boolean isBillingAvailable() {
		return mIsReady;
	}

	//*****************************************************************************
	//*** REQUEST GOOGLE PLAY IDS

	public void setGooglePlayBillingIds(final ArrayList<String> skuList) {
		Log.d(TAG, "Requesting all products");
		mProductsRequested = true;

		// Posted to the main activity's UI thread. If no helper exists when it runs, because setup
		// failed or bind was never called, nothing is queried and billing stays unready.
		final Runnable r = new Runnable() {

			@Override
			public void run() {

				if (mHelper == null) {
					return;
				}

				mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {

					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {

						Log.d(TAG, result.getMessage());

						// Each SKU gets its own try, so a SKU without details, or a null
						// inventory, only logs that SKU while the others still update.
						for(String sku : skuList) {

							try {

								String price = inv.getSkuDetails(sku).getPrice();
								boolean purchased = inv.hasPurchase(sku);

								//Set new cost
								VideoManager.getInstance().setPrice(sku, price);

								//Set user ownership
								if (purchased) {
									VideoManager.getInstance().setOwned(sku);									
								}

							} catch (Exception e) {
								Log.e(TAG,"Failed to get details on "+sku);
							}
						}

						//Set to ready
						mIsReady = true; 
						mProductsRequested = false;

					}

				});

			}

		};

		MainActivity.getActivity().runOnUiThread(r);
	}

	//*****************************************************************************
	//*** PURCHASE

	public void purchaseAsync(final String sku, Activity activity) {

		if (mHelper != null) {
			// Does nothing when no helper exists. On success the SKU is marked owned and alert 3
			// is shown; a failure with any response other than 7 changes nothing.
			mHelper.launchPurchaseFlow(activity, sku, 1, new IabHelper.OnIabPurchaseFinishedListener() {
				
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					
					if(result.isFailure()) {
						
						// Response 7: item already owned
						if (result.getResponse() == 7) {
							VideoManager.getInstance().setOwned(sku);
						}
						
					} else {
						VideoManager.getInstance().setOwned(sku);
						AlertManager.getInstance().display(3);
					}
				}
			}, "");
		}
	}

	//*****************************************************************************
	//*** INIT

	public void bind(final Application application) {

		//Reset if not already running
		if (!mProductsRequested && mHelper != null) {
			
			mHelper.dispose();
			mHelper = null;
			mIsReady = false;
			
			LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(BILLING_AVAILABILITY_CHANGE));

		}

		//Get an instance of the IAB Helper
		mHelper = new IabHelper(application, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

		//Setup Helper
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG,"Problem setting up In-app Billing: " + result);
					// Clearing the helper after a failed setup makes later queries and purchases
					// do nothing, and makes activity results return false.
					mHelper = null;
				}
				
			}

		});

	}

	//*****************************************************************************
	//*** DISPOSE

	public void dispose() {

		if (!mProductsRequested && mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	//*****************************************************************************
	//*** HANDLE ACTIVITY RESULTS

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when no helper exists, so the caller knows the result was not handled
		// here.
		if (mHelper == null) {
			return false;
		}
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

}
