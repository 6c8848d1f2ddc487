/*
 * Checks that the app, started with no active network, leaves the video catalogue unloaded and
 * Home showing its progress bar, and that once the network returns, selecting another section
 * starts a load that fills Home. Connectivity is switched through Robolectric's
 * ConnectivityManager shadow. VideoManager's private static mTask is read by reflection to tell
 * when the first load attempt has ended.
 */
package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.epc.babyguide.R;
import com.lorberel.babyguide.managers.VideoManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OfflineTest extends AppTestBase {

	@Test
	public void offlineLoadsNothingAndTheNextIsReadyRetries() throws Exception {
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved before it is cleared, so the same network object can be restored later to go back
		// online.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);

		// Built only after the network is gone, so VideoManager's first load runs offline.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// mTask is read with a null target, so it is a static field; waiting for it to turn null
		// waits for the offline attempt to end before checking that nothing loaded.
		Field task = VideoManager.class.getDeclaredField("mTask");
		task.setAccessible(true);
		waitFor(() -> task.get(null) == null);
		assertFalse(VideoManager.getInstance().isReady());
		assertNull(VideoManager.getInstance().getAvailableCategories());
		View home = section(0);
		assertEquals(View.VISIBLE, home.findViewById(R.id.progress_bar).getVisibility());

		// back online: the next screen that asks loads the catalogue, and Home fills
		shadowOf(cm).setActiveNetworkInfo(online);
		// The Home view captured while offline is the one checked below, so that same view must
		// update when this load ends.
		section(2);
		waitFor(() -> VideoManager.getInstance().isReady());
		assertEquals(3, ((ListView)home.findViewById(R.id.list_home_categories)).getAdapter().getCount());
		assertEquals(View.GONE, home.findViewById(R.id.progress_bar).getVisibility());
	}
}
