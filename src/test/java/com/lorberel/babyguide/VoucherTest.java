package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.models.myclips.MyVideoCategory;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class VoucherTest extends AppTestBase {

	@Test
	public void voucherUnlocksItsClipsAndBundleAndIsUsedOnce() {
		start();
		assertEquals("Clips unlocked", redeem("welcome"));
		assertEquals("You have unlocked the Bedtime clips and Feeding positions, go to My Clips to download.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		assertTrue(VideoManager.getInstance().isBundlePurchased("com.epc.bundle.bedtime"));
		assertTrue(VideoManager.getInstance().isPurchased("bathtime"));
		assertTrue(VideoManager.getInstance().isPurchased("swaddling"));
		assertTrue(VideoManager.getInstance().isPurchased("positions"));
		MyVideoCategory sleep = VideoManager.getMyVideoCategories().get(2);
		assertEquals("Sleep", sleep.name);
		assertEquals(2, sleep.chapters.get(0).clips.size());

		// the server was told: its uses are one lower
		assertTrue(server.vouchers().contains("<name>WELCOME</name>\n    <description>the Bedtime clips and Feeding positions</description>\n    <uses>4</uses>"));
	}
}
