/*
 * Walks Buy Clips from categories to chapters to a chapter's clips screen and checks what the
 * bundle header and each clip row show for owned, buyable and free clips. Ownership is set
 * straight through VideoManager.provide with product ids, without any purchase flow.
 */
package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.epc.babyguide.R;
import com.lorberel.babyguide.managers.VideoManager;

import org.junit.Test;

public class BrowseTest extends AppTestBase {

	@Test
	public void categoryOpensChaptersAndAChapterItsBundleAndClips() {
		start();
		ListView categories = (ListView)section(1).findViewById(R.id.list_categories);
		assertEquals("Safety", text(row(categories, 1), R.id.title));
		click(categories, 0);

		// Opening a category pushes its chapters into frame_buy_category; each chapter row shows
		// its clip count.
		ListView chapters = (ListView)pushed(R.id.frame_buy_category).findViewById(R.id.list_chapters);
		assertEquals(2, chapters.getAdapter().getCount());
		assertEquals("Breastfeeding", text(row(chapters, 1), R.id.title));
		assertEquals("2 clips", text(row(chapters, 1), R.id.clips));

		// Positions owned (as a voucher would give it), latching buyable
		VideoManager.getInstance().provide(new String[] {"com.epc.positions"});
		click(chapters, 1);
		View clipsScreen = pushed(R.id.frame_buy_chapter);
		assertEquals("Breastfeeding: all clips", text(clipsScreen, R.id.bundle_title));
		assertEquals("7:40", text(clipsScreen, R.id.bundle_length));
		assertEquals(View.VISIBLE, clipsScreen.findViewById(R.id.bundle_buy).getVisibility());
		assertEquals(View.INVISIBLE, clipsScreen.findViewById(R.id.bundle_purchased).getVisibility());

		ListView clips = (ListView)clipsScreen.findViewById(R.id.list_clips);
		View latching = row(clips, 0);
		assertEquals("Getting a good latch", text(latching, R.id.title));
		assertEquals("4:10", text(latching, R.id.length));
		assertEquals(View.VISIBLE, latching.findViewById(R.id.buy).getVisibility());
		assertEquals(View.INVISIBLE, latching.findViewById(R.id.free).getVisibility());
		View positions = row(clips, 1);
		assertEquals(View.VISIBLE, positions.findViewById(R.id.purchased).getVisibility());
		assertEquals(View.INVISIBLE, positions.findViewById(R.id.buy).getVisibility());
		// Tapping the purchased badge only explains with a dialog; nothing is bought.
		positions.findViewById(R.id.purchased).performClick();
		assertEquals("Clip already purchased", dialogTitle());

		// Back, and a free clip in another chapter
		activity.onBackPressed();
		idle();
		// the screen left behind no longer follows its bundle
		VideoManager.getInstance().provide(new String[] {"com.epc.bundle.breast"});
		idle();
		assertEquals(View.VISIBLE, clipsScreen.findViewById(R.id.bundle_buy).getVisibility());
		// Back has brought the chapters list to the front again; its chapter 0, Bottle feeding,
		// starts with the free clip bottledemo.
		click(chapters, 0);
		View bottledemo = row((ListView)pushed(R.id.frame_buy_chapter).findViewById(R.id.list_clips), 0);
		assertEquals(View.VISIBLE, bottledemo.findViewById(R.id.free).getVisibility());
		bottledemo.findViewById(R.id.free).performClick();
		assertEquals("Free clip", dialogTitle());
	}
}
