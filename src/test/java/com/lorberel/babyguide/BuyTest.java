/*
 * Runs the purchase paths against a test billing helper put into BillingManager's static field:
 * pricing the catalogue's product ids, an unpaid purchase flow that leaves nothing owned, a paid
 * one that owns the clip and adds its chapter to My Clips, and a response the app reads as owned
 * already. The activity is built without start(), so the helper is in place before the billing
 * manager queries the inventory.
 */
package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.epc.babyguide.R;
import com.lorberel.babyguide.managers.BillingManager;
import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.managers.playbillinghelper.IabHelper;
import com.lorberel.babyguide.managers.playbillinghelper.IabResult;
import com.lorberel.babyguide.managers.playbillinghelper.Inventory;
import com.lorberel.babyguide.managers.playbillinghelper.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BuyTest extends AppTestBase {

	/**
	 * A store that knows every price but fever's. Its purchase flow is the stand-in's (unpaid) until
	 * paid is set; then it answers with the given response. Tests only.
	 */
	private static class PaidHelper extends IabHelper {
		/**
		 * While false, launchPurchaseFlow defers to IabHelper's own flow, which here leaves
		 * nothing bought.
		 */
		boolean paid = false;
		/**
		 * The response code handed to the listener once paid: 0 leads to a purchase, and 7, as the
		 * last part of the test shows, is read by the app as owned already.
		 */
		int response = 0;
		/**
		 * Every product id the app asked prices for, so the test can count and check them.
		 */
		List<String> skus = new ArrayList<String>();
		/**
		 * Product ids for which a purchase flow was started, in order; cleared between the unpaid
		 * and paid phases.
		 */
		List<String> launched = new ArrayList<String>();

		PaidHelper() {
			super(null, null);
		}

		@Override
		public void queryInventoryAsync(boolean details, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
			skus.addAll(moreSkus);
			final Handler main = new Handler(Looper.getMainLooper());
			main.post(new Runnable() {
				// like Google Play's round trip, the answer comes after the catalogue it prices
				@Override
				public void run() {
					if (VideoManager.getInstance().getAvailableCategories() == null) {
						// Re-posting itself to the main looper holds the answer back until the
						// catalogue has loaded, without blocking the looper the test idles.
						main.post(this);
						return;
					}
					listener.onQueryInventoryFinished(new IabResult(0, "ok"), new Inventory() {
						@Override
						public SkuDetails getSkuDetails(String sku) {
							// Every product but fever gets a price, so fever's buy button finds
							// none and the app shows Billing Unavailable.
							return sku.equals("com.epc.fever") ? null : new SkuDetails("£0.99");
						}
					});
				}
			});
		}

		@Override
		public void launchPurchaseFlow(Activity a, String sku, int code, OnIabPurchaseFinishedListener listener, String extra) {
			launched.add(sku);
			if (paid) {
				// The listener is called at once with a null purchase, so the response code alone
				// decides what the app does.
				listener.onIabPurchaseFinished(new IabResult(response, "done"), null);
			} else {
				super.launchPurchaseFlow(a, sku, code, listener, extra);
			}
		}
	}

	/**
	 * Opens the tab, then a category row, then a chapter row; the frames are Buy Clips' own, so
	 * tab must be the Buy tab.
	 */
	private ListView openClips(int tab, int category, int chapter) {
		ListView categories = (ListView)section(tab).findViewById(R.id.list_categories);
		click(categories, category);
		click((ListView)pushed(R.id.frame_buy_category).findViewById(R.id.list_chapters), chapter);
		return (ListView)pushed(R.id.frame_buy_chapter).findViewById(R.id.list_clips);
	}

	@Test
	public void unpaidBuysNothingPaidOwnsAndAlreadyOwnedOwnsToo() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PaidHelper store = new PaidHelper();
		setStatic(BillingManager.class, "mHelper", store);
		waitFor(() -> VideoManager.getInstance().isReady() && BillingManager.getInstance().isBillingAvailable());
		// every product id of videos.xml went to the store, and the prices came back
		assertEquals(12, store.skus.size());
		assertTrue(store.skus.contains("com.epc.bundle.bedtime"));

		// unpaid: a clip without a price can't be bought; a bundle's purchase flow ends unpaid
		ListView clips = openClips(1, 1, 0);
		row(clips, 1).findViewById(R.id.buy).performClick();
		assertEquals("Billing Unavailable", dialogTitle());
		pushed(R.id.frame_buy_chapter).findViewById(R.id.bundle_buy).performClick();
		idle();
		assertEquals("[com.epc.bundle.firstaid]", store.launched.toString());
		assertFalse(VideoManager.getInstance().isBundlePurchased("com.epc.bundle.firstaid"));
		assertFalse(VideoManager.getInstance().isPurchased("fever"));
		// Two Backs pop the clips screen and then the chapters screen, so the next openClips
		// starts again from the category list.
		activity.onBackPressed();
		activity.onBackPressed();
		idle();

		store.paid = true;
		store.launched.clear();
		// Category 0, chapter 1 is Feeding's Breastfeeding chapter.
		clips = openClips(1, 0, 1);
		View latching = row(clips, 0);
		assertEquals("£0.99", text(latching, R.id.price));
		latching.findViewById(R.id.buy).performClick();
		idle();
		assertEquals("[com.epc.latching]", store.launched.toString());
		assertTrue(VideoManager.getInstance().isPurchased("latching"));
		assertEquals(View.VISIBLE, latching.findViewById(R.id.purchased).getVisibility());
		assertEquals("Thank you for your purchase", dialogTitle());
		// The bought clip's chapter joins My Clips; Feeding's first My Clips chapter is the free
		// clip's Bottle feeding, so Breastfeeding comes second.
		assertEquals("Breastfeeding", VideoManager.getMyVideoCategories().get(0).chapters.get(1).name);

		// response 7: the store says it is owned already
		store.response = 7;
		// With response 7 the bundle is marked owned, and with it the chapter's remaining clip,
		// positions.
		pushed(R.id.frame_buy_chapter).findViewById(R.id.bundle_buy).performClick();
		idle();
		assertTrue(VideoManager.getInstance().isBundlePurchased("com.epc.bundle.breast"));
		assertTrue(VideoManager.getInstance().isPurchased("positions"));
		assertEquals(View.VISIBLE, pushed(R.id.frame_buy_chapter).findViewById(R.id.bundle_purchased).getVisibility());
	}
}
