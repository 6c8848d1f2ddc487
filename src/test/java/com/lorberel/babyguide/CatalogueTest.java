/*
 * Checks the catalogue loaded from videos.xml: categories joined to chapters, and chapters to
 * clips and bundles with back references, the free clips already owned in My Clips, and what the
 * load leaves in files and prefs.
 */
package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.models.buyclips.BuyVideoCategory;
import com.lorberel.babyguide.models.buyclips.BuyVideoChapter;
import com.lorberel.babyguide.models.myclips.MyVideoCategory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class CatalogueTest extends AppTestBase {

	@Test
	public void loadsAndJoinsTheCatalogueCachesItAndProvidesTheFreeClips() throws Exception {
		start();
		ArrayList<BuyVideoCategory> categories = VideoManager.getInstance().getAvailableCategories();
		assertEquals(3, categories.size());
		BuyVideoCategory feeding = categories.get(0);
		assertEquals("https://app.clipshost.example/appadmin/thumbs/green.png", feeding.image);
		assertEquals(2, feeding.chapters.size());
		BuyVideoChapter bottle = feeding.chapters.get(0);
		// Each chapter points back to its category and each clip to its chapter, as the very same
		// objects.
		assertSame(feeding, bottle.category);
		assertEquals("Making up a bottle", bottle.clips.get(0).name);
		assertEquals("com.epc.bottledemo", bottle.clips.get(0).productId);
		assertEquals(2, bottle.clips.size());
		assertSame(bottle, bottle.clips.get(1).chapter);
		assertEquals("bundle_bottle", bottle.bundle.id);
		// A chapter's bundle covers all of that chapter's clips.
		assertEquals(bottle.clips, bottle.bundle.clips);
		assertEquals("feeding", bottle.clips.get(0).searchKeywords[2]);

		// the free clips are owned: Feeding / Bottle feeding / bottledemo, Safety / First aid / chokingdemo
		ArrayList<MyVideoCategory> mine = VideoManager.getMyVideoCategories();
		// Only the two free clips are owned, one in Feeding and one in Safety, so My Clips has two
		// categories.
		assertEquals(2, mine.size());
		assertEquals("bottledemo", mine.get(0).chapters.get(0).clips.get(0).id);
		assertEquals("bundle_bottle", mine.get(0).chapters.get(0).bundleId);
		assertEquals("chokingdemo", mine.get(1).chapters.get(0).clips.get(0).id);
		assertFalse(VideoManager.getInstance().isPurchased("sterilising"));

		// d.bin holds the catalogue, and prefs "EPC" the hash of videos.xml as read
		assertTrue(new File(activity.getFilesDir(), "d.bin").exists());
		// s.bin holds the owned clips; DownloadPlayTest reads it back as a list of
		// MyVideoCategory.
		assertTrue(new File(activity.getFilesDir(), "s.bin").exists());
		String videos = String.join("", Files.readAllLines(new File("stubs/data/appadmin/videos.xml").toPath()));
		// The stored value is String.hashCode of the file's lines joined with no separators, minus
		// everything up to and including the first '>', which drops the XML declaration when the
		// file opens with one.
		assertEquals(videos.substring(videos.indexOf(">") + 1).hashCode(), activity.getSharedPreferences("EPC", Context.MODE_PRIVATE).getInt("h", 0));
	}
}
