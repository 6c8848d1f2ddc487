/*
 * Drives a full start of the app and checks its shape: the action bar's five tabs and their
 * titles, and the Home category list filled from the server data. It also checks that a category
 * opens its chapters in a pushed fragment that Back removes, and which options-menu items each
 * section shows. The Home rows are printed to standard output.
 */
package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.epc.babyguide.R;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void startsWithFiveTabsAndHomeFilledFromTheServer() {
		start();
		// Tab titles are checked in tab order, from index 0 to 4.
		assertEquals(5, activity.getSupportActionBar().getTabCount());
		String[] tabs = {"Home", "Buy Clips", "My Clips", "Search", "Blog"};
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i], activity.getSupportActionBar().getTabAt(i).getText());
		}

		View home = section(0);
		ListView list = (ListView)home.findViewById(R.id.list_home_categories);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Feeding", text(row(list, 0), R.id.title));
		// Two chapters read as plural, while the third row's single chapter reads as "1 chapter".
		assertEquals("2 chapters", text(row(list, 0), R.id.chapters));
		assertEquals("1 chapter", text(row(list, 2), R.id.chapters));
		assertEquals(View.GONE, home.findViewById(R.id.progress_bar).getVisibility());
		for (int i = 0; i < 3; i++) {
			System.out.println("Home: " + text(row(list, i), R.id.title) + " (" + text(row(list, i), R.id.chapters) + ")");
		}

		// a category opens its chapters; Back returns to the list
		click(list, 0);
		// The chapters fragment sits in frame_home_buy_category; after Back and idle, the fragment
		// manager finds nothing there.
		assertNotNull(pushed(R.id.frame_home_buy_category));
		activity.onBackPressed();
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.frame_home_buy_category));

		// each section's menu items
		section(1);
		assertNotNull(menu().findItem(R.id.item_redeem));
		section(2);
		assertNotNull(menu().findItem(R.id.item_feedback));
		// Redeem belongs to the Buy Clips menu, so it is absent once My Clips is selected.
		assertNull(menu().findItem(R.id.item_redeem));
		section(4);
		// Selecting section 4, the Blog tab, also moves the pager to item 4.
		assertEquals(4, ((ViewPager)activity.findViewById(R.id.pager)).getCurrentItem());
		assertNotNull(menu().findItem(R.id.item_facebook));
		assertNotNull(menu().findItem(R.id.item_twitter));
	}
}
