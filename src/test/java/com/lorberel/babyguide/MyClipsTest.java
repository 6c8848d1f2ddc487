/*
 * Checks the Download All buttons of the three My Clips screens: the count of owned clips not yet
 * downloaded at each level, the queueing and the progress text each screen still showing takes up,
 * and that screens popped or paged away stop updating. Owned here are the two free clips and the
 * Breastfeeding bundle's two clips, four in all.
 */
package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.epc.babyguide.R;
import com.lorberel.babyguide.managers.VideoManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class MyClipsTest extends AppTestBase {

	private static Button downloadAll(View screen) {
		return (Button)screen.findViewById(R.id.buttonDownloadAll);
	}

	@Test
	public void categoriesChaptersClipsEachDownloadAllQueuesWhatItCounted() {
		start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// owned: the two free clips and the Breastfeeding bundle
		VideoManager.getInstance().provide(new String[] {"com.epc.bundle.breast"});
		idle();

		View categoriesScreen = section(2);
		ListView categories = (ListView)categoriesScreen.findViewById(R.id.list_categories);
		assertEquals(2, categories.getAdapter().getCount());
		assertEquals("Safety", text(row(categories, 1), R.id.title));
		// Four owned clips, none downloaded yet, across all of My Clips.
		assertEquals("Download All (4)", downloadAll(categoriesScreen).getText().toString());

		click(categories, 0);
		View chaptersScreen = pushed(R.id.frame_my_category);
		ListView chapters = (ListView)chaptersScreen.findViewById(R.id.list_chapters);
		assertEquals("2 clips", text(row(chapters, 1), R.id.clips));
		// Feeding holds bottledemo and the two Breastfeeding clips, so its count is 3.
		assertEquals("Download All (3)", downloadAll(chaptersScreen).getText().toString());

		click(chapters, 1);
		// Opening a chapter's clips shows help alert 2.
		assertEquals("Your clips", dialogTitle());
		View clipsScreen = pushed(R.id.frame_my_chapter);
		assertEquals("Feeding positions", text(row((ListView)clipsScreen.findViewById(R.id.list_clips), 1), R.id.title));
		assertEquals("Download All (2)", downloadAll(clipsScreen).getText().toString());

		// the chapter's: 2 queued
		downloadAll(clipsScreen).performClick();
		idle();
		assertEquals(2, VideoManager.getInstance().countDownloadQueue());
		// The text counts queued downloads left, and the categories screen, still showing
		// underneath, follows the same queue and gives the same text.
		assertEquals("Downloading... (2 left)", downloadAll(clipsScreen).getText().toString());
		assertFalse(downloadAll(clipsScreen).isEnabled());
		assertEquals("Downloading... (2 left)", downloadAll(categoriesScreen).getText().toString());
		// Completing ids 0 and 1 finishes the chapter's two clips; with none left the button is
		// hidden.
		completeDownload(0);
		completeDownload(1);
		assertEquals(View.GONE, downloadAll(clipsScreen).getVisibility());

		// the category's: the 1 left of Feeding
		activity.onBackPressed();
		idle();
		assertEquals("Download All (1)", downloadAll(chaptersScreen).getText().toString());
		downloadAll(chaptersScreen).performClick();
		idle();
		// a screen left behind no longer follows the queue
		assertEquals(View.GONE, downloadAll(clipsScreen).getVisibility());
		assertEquals(1, VideoManager.getInstance().countDownloadQueue());
		// Only bottledemo is left undownloaded in Feeding, so the category's button queues just
		// that clip.
		assertEquals(true, VideoManager.getInstance().isItemDownloading("bottledemo"));
		completeDownload(2);

		// all: the 1 left, in Safety
		activity.onBackPressed();
		idle();
		assertEquals("Download All (1)", downloadAll(categoriesScreen).getText().toString());
		downloadAll(categoriesScreen).performClick();
		idle();
		assertEquals(true, VideoManager.getInstance().isItemDownloading("chokingdemo"));
		assertEquals("Downloading... (1 left)", downloadAll(categoriesScreen).getText().toString());
		assertEquals(View.GONE, downloadAll(chaptersScreen).getVisibility());

		// the tab's view goes with the pager's page, and stops following the queue too
		section(0);
		// This completion empties the queue, yet the categories screen's old view keeps its button
		// visible, since it no longer follows the queue.
		completeDownload(3);
		assertEquals(View.VISIBLE, downloadAll(categoriesScreen).getVisibility());
	}
}
