/*
 * Checks what survives a simulated process restart: owned state is read back from s.bin, and the
 * catalogue from d.bin. The test marks the cached catalogue so its use can be seen, then restarts
 * by clearing VideoManager's static fields and starting again. It then truncates s.bin to show
 * that a damaged state file leaves only the free clips owned.
 */
package com.lorberel.babyguide.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorberel.babyguide.AppTestBase;
import com.lorberel.babyguide.managers.VideoManager.DownloadData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class RestartTest extends AppTestBase {

	@Test
	public void ownedStateComesBackFromSBinAndAnUnchangedCatalogueFromDBin() throws Exception {
		start();
		// Owns the bedtime bundle and the fever clip, which is why My Clips shows three categories
		// after the restart.
		VideoManager.getInstance().provide(new String[] {"com.epc.bundle.bedtime", "com.epc.fever"});

		// the cache, marked, to tell it from the server's copy
		File cache = new File(activity.getFilesDir(), "d.bin");
		// d.bin holds one serialized DownloadData whose categories field is a string of XML, so a
		// plain string replace renames the Feeding category.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(cache));
		DownloadData data = (DownloadData)in.readObject();
		in.close();
		data.categories = data.categories.replace("<name>Feeding</name>", "<name>Feeding (cached)</name>");
		// Written back as a single object, the same way it was read, so the restarted app can
		// deserialize it.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache));
		out.writeObject(data);
		out.close();

		restart();
		// The marked name shows the catalogue came from d.bin and not from the server.
		assertEquals("Feeding (cached)", VideoManager.getInstance().getAvailableCategories().get(0).name);
		assertTrue(VideoManager.getInstance().isBundlePurchased("com.epc.bundle.bedtime"));
		assertTrue(VideoManager.getInstance().isPurchased("swaddling"));
		assertTrue(VideoManager.getInstance().isPurchased("fever"));
		assertEquals(3, VideoManager.getMyVideoCategories().size());
		// bottledemo still leads the first category, so the clips merged before the restart come
		// back in the same order.
		assertEquals("bottledemo", VideoManager.getMyVideoCategories().get(0).chapters.get(0).clips.get(0).id);

		// a truncated s.bin: only the free clips are owned
		File state = new File(activity.getFilesDir(), "s.bin");
		// Keeps only the first 40 bytes, so the state object can't be read in full.
		Files.write(state.toPath(), Arrays.copyOf(Files.readAllBytes(state.toPath()), 40));
		restart();
		assertTrue(VideoManager.getInstance().isPurchased("bottledemo"));
		assertFalse(VideoManager.getInstance().isPurchased("fever"));
	}

	/** The process ends: its static state goes, its files stay; then the app starts again. */
	private void restart() throws Exception {
		activity.finish();
		// These static fields hold the loaded state; nulling them and clearing mIsReady makes
		// start() load again from the files, as a new process would.
		for (String name : new String[] {"mVideoLists", "mMyCategories", "mMyBundles"}) {
			setStatic(VideoManager.class, name, null);
		}
		setStatic(VideoManager.class, "mIsReady", false);
		start();
	}
}
