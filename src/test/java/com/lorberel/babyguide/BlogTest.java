/*
 * Tests the blog tab end to end: a feed load that fails while the server is down, the retry on the
 * next view of the tab, the listed items and their image URIs, the social menu link, an article
 * opened into a WebView, and sharing its link through a chooser.
 */
package com.lorberel.babyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.epc.babyguide.R;
import com.lorberel.babyguide.fragments.social.SocialListFragment;

import java.lang.reflect.Field;

import org.junit.Test;

public class BlogTest extends AppTestBase {

	@Test
	public void feedItemsListedAndAnItemOpensItsArticleToShare() throws Exception {
		start();
		// the feed can't be had: the next view of the tab tries again
		server.stop();
		section(4);
		// The fragment keeps its download task in a static field; waiting until it is null or
		// finished makes sure the failed load is over before the server starts again.
		Field task = SocialListFragment.class.getDeclaredField("mDownloadTask");
		task.setAccessible(true);
		waitFor(() -> task.get(null) == null || ((AsyncTask<?, ?, ?>)task.get(null)).getStatus() == AsyncTask.Status.FINISHED);
		startServers();
		// Leaving the tab and returning is what makes the fragment fetch the feed again.
		section(0);
		// the last item has no content
		ListView list = (ListView)section(4).findViewById(R.id.list_social);
		// Four rows appear only once the retried download has been parsed, so the count is the
		// signal to go on.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("Bath time without tears", text(row(list, 1), R.id.title));
		assertEquals("https://www.parenting-blog.example/blog/images/blue.png", SocialListFragment.getItems().get(1).getURI());

		clickMenu(R.id.item_twitter);
		assertEquals("http://www.twitter.com/sample-page", shadowOf(activity).getNextStartedActivity().getDataString());

		click(list, 0);
		WebView article = (WebView)((ViewGroup)pushed(R.id.frame_social_list)).getChildAt(0);
		String html = shadowOf(article).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h1>Your first week at home</h1>"));
		assertTrue(html.contains("Here\u2019s how"));
		// With an article pushed, the menu hides item_facebook.
		assertFalse(menu().findItem(R.id.item_facebook).isVisible());

		clickMenu(R.id.item_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser carries the real share intent in EXTRA_INTENT, which holds the article's
		// link as text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://www.parenting-blog.example/blog/first-week", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
