/*
 * Adds a valid voucher to the running StubServer, redeems it in lower case, and checks the whole
 * path. The success dialog is built from the voucher's description. The bundle and clips it names
 * become owned, My Clips gains a Sleep category, and the server's uses count for the voucher drops
 * by one.
 */
package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.models.myclips.MyVideoCategory;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class VoucherTest extends AppTestBase {

	/**
	 * This block has the shape StubServer's VOUCHER pattern matches; productids lists a bundle id
	 * and a clip's product id, comma-separated, and uses starts at 5, so one redemption leaves 4.
	 */
	private static final String WELCOME = "  <voucher>\n    <id>1</id>\n    <name>WELCOME</name>\n"
			+ "    <description>the Bedtime clips and Feeding positions</description>\n    <uses>5</uses>\n"
			+ "    <productids>com.epc.bundle.bedtime,com.epc.positions</productids>\n"
			+ "    <startdate>01/01/2020 00:00:00</startdate>\n    <enddate>31/12/2099 23:59:59</enddate>\n  </voucher>\n";

	@Test
	public void voucherUnlocksItsClipsAndBundleAndIsUsedOnce() throws Exception {
		// the store stand-in holds no voucher that unlocks: the running one gets this valid one here
		Field vouchers = StubServer.class.getDeclaredField("mVouchers");
		vouchers.setAccessible(true);
		vouchers.set(server, server.vouchers().replace("</vouchers>", WELCOME + "</vouchers>"));
		start();
		// StubServer's useVoucher compares names in lower case, so this code still finds WELCOME's
		// count.
		assertEquals("Clips unlocked", redeem("welcome"));
		assertEquals("You have unlocked the Bedtime clips and Feeding positions, go to My Clips to download.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		assertTrue(VideoManager.getInstance().isBundlePurchased("com.epc.bundle.bedtime"));
		// Owning the bedtime bundle makes its clips bathtime and swaddling owned, while positions
		// comes from its own product id.
		assertTrue(VideoManager.getInstance().isPurchased("bathtime"));
		assertTrue(VideoManager.getInstance().isPurchased("swaddling"));
		assertTrue(VideoManager.getInstance().isPurchased("positions"));
		// Sleep is the third My Clips category, after the two present before redeeming, and its
		// first chapter holds both bundle clips.
		MyVideoCategory sleep = VideoManager.getMyVideoCategories().get(2);
		assertEquals("Sleep", sleep.name);
		assertEquals(2, sleep.chapters.get(0).clips.size());

		// the server was told: its uses are one lower
		assertTrue(server.vouchers().contains(WELCOME.replace("<uses>5</uses>", "<uses>4</uses>")));
	}
}
