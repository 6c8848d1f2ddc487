/*
 * Checks that the My Clips tab's feedback menu item opens a dialog titled Message Center.
 */
package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;

import com.epc.babyguide.R;

import org.junit.Test;

public class FeedbackTest extends AppTestBase {

	@Test
	public void myClipsFeedbackOpensTheMessageCenter() {
		start();
		section(2);
		clickMenu(R.id.item_feedback);
		assertEquals("Message Center", dialogTitle());
	}
}
