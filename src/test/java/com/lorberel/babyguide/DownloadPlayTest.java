/*
 * Follows one free clip through My Clips: the download refused without mounted storage, a failed
 * download that brings the Download button back, a successful one that shows Play and saves the
 * downloaded flag to s.bin, and playback in VideoActivity of the file the download wrote.
 */
package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import com.epc.babyguide.R;
import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.models.myclips.MyVideoCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class DownloadPlayTest extends AppTestBase {

	@Test
	public void downloadedClipShowsPlayAndPlaysItsFile() throws Exception {
		start();
		// My Clips' first category and first chapter hold the free clip bottledemo.
		click((ListView)section(2).findViewById(R.id.list_categories), 0);
		click((ListView)pushed(R.id.frame_my_category).findViewById(R.id.list_chapters), 0);
		View clip = row((ListView)pushed(R.id.frame_my_chapter).findViewById(R.id.list_clips), 0);
		assertEquals(View.VISIBLE, clip.findViewById(R.id.download).getVisibility());

		// no mounted storage: nothing is queued
		clip.findViewById(R.id.download).performClick();
		assertEquals("External Storage Required", dialogTitle());
		assertEquals(0, VideoManager.getInstance().countDownloadQueue());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		clip.findViewById(R.id.download).performClick();
		idle();
		// a failed download leaves the clip to be downloaded again
		completeDownload(0, DownloadManager.STATUS_FAILED);
		assertEquals(View.VISIBLE, clip.findViewById(R.id.download).getVisibility());
		clip.findViewById(R.id.download).performClick();
		idle();
		assertEquals(View.VISIBLE, clip.findViewById(R.id.downloading).getVisibility());
		assertTrue(VideoManager.getInstance().isItemDownloading("bottledemo"));

		// the host writes the file and reports the download complete
		File file = new File(activity.getExternalFilesDir(null), "bottledemo");
		assertTrue(file.createNewFile());
		completeDownload(1);
		assertEquals(View.VISIBLE, clip.findViewById(R.id.play).getVisibility());
		// s.bin is rewritten when the download completes, so the flag is read back from the file
		// rather than from memory.
		ObjectInputStream saved = new ObjectInputStream(new FileInputStream(new File(activity.getFilesDir(), "s.bin")));
		@SuppressWarnings("unchecked")
		ArrayList<MyVideoCategory> owned = (ArrayList<MyVideoCategory>)saved.readObject();
		saved.close();
		assertTrue(owned.get(0).chapters.get(0).clips.get(0).downloaded);

		clip.findViewById(R.id.play).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		// The started intent carries the clip and its path as extras; building VideoActivity from
		// it sets the title and the video path.
		VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
		assertEquals("Making up a bottle", player.getTitle().toString());
		VideoView video = (VideoView)((ViewGroup)player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(file.getPath(), shadowOf(video).getVideoPath());
	}
}
