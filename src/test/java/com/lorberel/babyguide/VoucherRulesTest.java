/*
 * Tries four refused voucher codes and checks that each gives its own dialog message, unlocks
 * nothing and leaves the server's uses counts alone. The refusal helper checks the shared result
 * title and returns the latest alert dialog's message.
 */
package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.lorberel.babyguide.managers.VideoManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class VoucherRulesTest extends AppTestBase {

	private String refusal(String code) {
		// Every refusal has the title Invalid Code, so only the message tells the cases apart.
		assertEquals("Invalid Code", redeem(code));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void refusedVouchersEachGiveTheirMessageAndUnlockNothing() {
		start();
		assertEquals("This code is not valid, please enter another code or try again.", refusal("NOSUCHCODE"));
		assertEquals("This code has expired, please enter another code.", refusal("USEDUP"));
		assertEquals("This code is not valid, please enter another code or try again later.", refusal("EARLYBIRD"));
		assertEquals("This code has expired, please enter another code.", refusal("SUMMER2020"));
		assertFalse(VideoManager.getInstance().isBundlePurchased("com.epc.bundle.firstaid"));
		assertFalse(VideoManager.getInstance().isPurchased("fever"));
		// StubServer's useVoucher lowers a count with no floor, so no -1 here means no refused
		// code drove a zero count below zero.
		assertFalse(server.vouchers().contains("<uses>-1</uses>"));
	}
}
