/*
 * Exercises VideoManager.provide and setOwned on the loaded catalogue. Owned product ids are
 * merged into My Clips categories in catalogue order, and owning a bundle whose clips are already
 * owned adds no duplicates. When a bundle id and a clip's product id are the same, the id is taken
 * as the bundle.
 */
package com.lorberel.babyguide.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorberel.babyguide.AppTestBase;
import com.lorberel.babyguide.models.buyclips.BuyVideoClip;
import com.lorberel.babyguide.models.myclips.MyVideoChapter;

import org.junit.Test;

public class ProvideRulesTest extends AppTestBase {

	@Test
	public void provideMergesInCatalogueOrderOnceAndABundleIdTakesPrecedence() {
		start();
		VideoManager videos = VideoManager.getInstance();
		// Two My Clips categories exist before anything is provided.
		assertEquals(2, VideoManager.getMyVideoCategories().size());

		// a new category and chapter, then an earlier clip of it sorted before
		videos.provide(new String[] {"com.epc.swaddling"});
		// swaddling is given first and bathtime second, yet bathtime ends up ahead, because clips
		// are placed by catalogue order, not arrival order.
		videos.provide(new String[] {"com.epc.bathtime"});
		assertEquals("Sleep", VideoManager.getMyVideoCategories().get(2).name);
		MyVideoChapter bedtime = VideoManager.getMyVideoCategories().get(2).chapters.get(0);
		assertEquals("bundle_bedtime", bedtime.bundleId);
		assertEquals("bathtime", bedtime.clips.get(0).id);
		assertEquals("swaddling", bedtime.clips.get(1).id);

		// owned clips are not added twice
		videos.provide(new String[] {"com.epc.bundle.bedtime"});
		// Both clips were already owned one by one, so providing their bundle keeps the chapter at
		// two clips while marking the bundle purchased.
		assertEquals(2, bedtime.clips.size());
		assertTrue(videos.isBundlePurchased("com.epc.bundle.bedtime"));

		// a bundle's product id wins over a clip's with the same id
		BuyVideoClip fever = videos.getAvailableCategories().get(1).chapters.get(0).clips.get(1);
		// The fever clip is edited in place in the available catalogue to share the breast
		// bundle's product id. setOwned then owns that bundle's clips, latching and positions, and
		// not fever.
		fever.productId = "com.epc.bundle.breast";
		videos.setOwned("com.epc.bundle.breast");
		assertTrue(videos.isBundlePurchased("com.epc.bundle.breast"));
		assertTrue(videos.isPurchased("latching"));
		assertTrue(videos.isPurchased("positions"));
		assertFalse(videos.isPurchased("fever"));
	}
}
