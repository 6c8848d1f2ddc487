/*
 * Lists articles from an RSS feed and opens a chosen one in a SocialArticleFragment. Items, the
 * downloaded flag and the running task are static, so they outlive any single fragment. The first
 * view created with network access starts one RSSDownloadTask, which parses the feed in the
 * background. On the UI thread the task turns each entry into a SimpleItem with title, content,
 * link and first image, then calls notifyDownloaded on the fragment stored in mThis. Later views
 * see mItemsDownloaded and reuse the list without downloading.
 */
package com.lorberel.babyguide.fragments.social;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.epc.babyguide.R;
import com.lorberel.babyguide.listitems.SimpleItem;
import com.lorberel.babyguide.listitems.SimpleItemAdapter;
import com.lorberel.babyguide.managers.VideoManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SocialListFragment extends SherlockFragment
{
	/**
	 * Wraps the static mItems directly, so items added by the task show up once
	 * notifyDataSetChanged runs.
	 */
	private SimpleItemAdapter adapter = null;
	private static ArrayList<SimpleItem> mItems = new ArrayList<SimpleItem>();
	/**
	 * Set only in notifyDownloaded, after a successful parse.
	 */
	private static boolean mItemsDownloaded = false;
	/**
	 * Non-null while a download runs and after a success. It is reset only on failure, which lets
	 * a later view retry.
	 */
	private static RSSDownloadTask mDownloadTask = null;
	/**
	 * The latest fragment to create its view; the finished task reports to this one.
	 */
	private static SocialListFragment mThis = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_section_social_list, container, false);
        setHasOptionsMenu(true);
        
        mThis = this;
        
        adapter = new SimpleItemAdapter(inflater.getContext(), 
        		R.layout.listitem_social, mItems, getActivity());
        
        // There are three cases. If already downloaded, the progress bar is hidden. If online with
        // no task, a download starts. If offline, the bar stays visible and nothing starts.
        if (mItemsDownloaded)
    	{
    		rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    	}
    	else if (VideoManager.getInstance().isNetworkAvailable())
    	{
    		if (mDownloadTask == null)
    		{
    			mDownloadTask = new RSSDownloadTask();
    			mDownloadTask.execute();
    		}
    	}
        
        ListView list = ((ListView)rootView.findViewById(R.id.list_social));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter shows mItems itself, so the clicked position indexes that list
				// directly.
				SimpleItem selectedItem = mItems.get(position);
				
		        // 1. First we'll use the support library fragment manager
		        FragmentManager fragmentManager = getFragmentManager();

		        // 2. The beginTransaction method handles moving, adding, removing, or replacing
		        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		        // 3. Create the article fragment and hand it the selected item's title, content and link
		        SocialArticleFragment articleFragment = new SocialArticleFragment();
		        // Extra holds the article HTML and Extra2 the link, as set in onPostExecute.
		        articleFragment.setWebViewData(selectedItem.getTitle(), selectedItem.getExtra(), selectedItem.getExtra2());

		        // 4. Add the fragment to the fragment container with a transition animation
		        fragmentTransaction.add(R.id.frame_social_list, articleFragment);

		        // 5. Calling addToBackStack will keep the current fragment around in the back stack instead of destroying it.
		        fragmentTransaction.addToBackStack(null);
		        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		        // 6. Finally we commit the fragment transaction
		        fragmentTransaction.commit();
			}
		});

        return rootView;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.social_list, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean handled = false;
		
		int id = item.getItemId();
	    if (id == R.id.item_facebook)
	    {
	        handled = true;
	        try 
	        {
	            PackageManager pm = getActivity().getApplicationContext().getPackageManager();
	            // getPackageInfo throws when the native app is not installed. Control then goes to
	            // the catch, which opens the web page instead.
	            pm.getPackageInfo("com.facebook.katana", 0);
	            Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));
	            startActivity(fb);
	        }    
	        catch (Exception e) 
	        {
	        	Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sample-page"));
	    		startActivity(fb);
	        }
	    }
	    else if (id == R.id.item_twitter)
	    {
	        handled = true;
	        
	        Intent twAgInt = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.twitter.com/sample-page"));
	        startActivity(twAgInt);
	    }
	    else 
	    {
			// Items not handled here go to the default handling.
			handled = super.onOptionsItemSelected(item);
		} 
		
	    return handled;
	}
    
    /**
     * Runs the download and parse off the UI thread, returning the parsed entries, or null on any
     * URL, parser or I/O failure.
     */
    protected static class RSSDownloadTask extends AsyncTask<Void, Void, ArrayList<SocialItem>>
	{
    	@Override
    	protected ArrayList<SocialItem> doInBackground(Void... params) 
    	{
    		ArrayList<SocialItem> items = new ArrayList<SocialListFragment.SocialItem>();
    		try
			{
    			URL url = new URL("https://www.parenting-blog.example/blog/feed");
    			String tag = "";
    			// Tracks whether parsing is inside an item, so the channel's own title and link
    			// outside items are ignored.
    			boolean insideItem = false;

    			SocialItem item = null;
    			
    			// Get our factory and PullParser
    			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    			XmlPullParser xpp = factory.newPullParser();

    			// Open up the InputStream of our URL.
    			xpp.setInput(url.openConnection().getInputStream(), "UTF-8");

    			// Get initial eventType
    			int eventType = xpp.getEventType();

    			// Loop through pull events until we reach END_DOCUMENT
    			while(eventType != XmlPullParser.END_DOCUMENT) 
    			{
	    			// Get the current tag
	    			tag = xpp.getName();

	    			if(eventType == XmlPullParser.START_TAG)
	    			{
		    			// Check which Tag we have
		    			if(tag.equalsIgnoreCase("item"))
		    			{
		    				item = new SocialItem();
		    				insideItem = true;
		    			}
		    			else if (tag.equalsIgnoreCase("title")) 
		    			{
		    				if (insideItem) 
		    				{
		    					// nextText reads the element's text and leaves the parser on its
		    					// end tag. The next() at the loop's end then moves past it.
		    					item.title = xpp.nextText();
		    				}
		    			}
		    			else if (tag.equalsIgnoreCase("link"))
		    			{
		    				if (insideItem)
		    				{
		    					item.articleLink = xpp.nextText();
		    				}
		    			}
		    			else if (tag.equalsIgnoreCase("content:encoded"))
		    			{
		    				// Without namespace processing the parser reports the prefixed name
		    				// "content:encoded" as is, which is what this branch compares against.
		    				if (insideItem)
		    				{
		    					item.content = xpp.nextText();
		    				}
		    			}
	    			}
	    			else if(eventType == XmlPullParser.END_TAG)
	    			{
		    			// Check which Tag we have
	    				if (tag.equalsIgnoreCase("item"))
		    			{
	    					insideItem = false;
	    					// An item is stored only when its end tag is reached, after all its
	    					// fields are read.
	    					items.add(item);
	    					item = null;
		    			}
	    			}
	    			// Move on the next event
	    			eventType = xpp.next();
    			}
			} 
    		catch(MalformedURLException e)
    		{
    		   // A failure discards partly parsed entries, so onPostExecute sees null rather than
    		   // a partial list.
    		   items = null;
    		   e.printStackTrace();
    		}
    		catch(XmlPullParserException e)
    		{
    		   items = null;
    		   e.printStackTrace();
    		}
    		catch(IOException e)
    		{
    		   items = null;
    		   e.printStackTrace();
    		}
    		
            return items;
		}
    	
    	@Override
        protected void onPostExecute(ArrayList<SocialItem> result) 
    	{
    		// A failed download gives null: nothing is marked downloaded, and the next view starts a new task
    		if (result == null)
    		{
    			// Dropping the task lets the next onCreateView start a fresh download.
    			mDownloadTask = null;
    			return;
    		}
        	// Any failing item stops the processing and leaves the list as it is
        	try
        	{
        		// Running position, passed into each SimpleItem in feed order.
        		int i = 0;
	        	for (SocialItem socialItem : result)
	        	{
	        		String title = socialItem.title;
	    			
        			String description = socialItem.content;
        			SimpleItem item = new SimpleItem(title, R.drawable.epc_wide, i, description);
	    			item.setExtra2(socialItem.articleLink);
	    			
	    			// Searching the decoded content makes entity-encoded markup such as "&lt;img
	    			// src=...&gt;" matchable.
	    			String unesc = SocialArticleFragment.unescape(socialItem.content);
	    			
	    			// Use the first image of the article as the item's picture
	    			Pattern p = Pattern.compile("src=(?:\"|')?(?:[^>]*[^/].(?:jpg|bmp|gif|png))(?:\"|')?");
	    			Matcher m = p.matcher(unesc);

	    			String first = null;
	    			// The loop keeps only the first match, though it scans through all of them.
	    			while(m.find())
	    			{
	    			    if (first == null)
	    			    {
	    			        first = m.group();
	    			    }
	    			}
	    			
	    			if (first != null)
	    			{
	    				// Drops the five characters "src=\"" and the closing quote. For example,
	    				// src="pic.png" becomes pic.png.
	    				first = first.substring(5, first.length() - 1);
	    				item.setURI(first);
	    			}

	    			// Adds to the static list the adapter wraps.
	    			getItems().add(item);
	    			i++;
	    		}
        		
	            // Updates the user interface after 
	            // the background process finishes.
        		SocialListFragment.getFragment().notifyDownloaded();
        	}
        	catch (Exception e) {}
        }
	}
    
    public static class SocialItem
    {
    	public String title;
    	/**
    	 * Defaults to empty, so unescape and the pattern receive a string when an entry has no
    	 * content:encoded.
    	 */
    	public String content = "";
    	public String articleLink;
    }

	public static ArrayList<SimpleItem> getItems() 
	{
		return mItems;
	}
	
	public static SocialListFragment getFragment()
	{
		return mThis;
	}

	public void notifyDownloaded() 
	{
		// Refreshes the list, marks the download done so later views skip it, and hides this
		// view's progress bar.
		adapter.notifyDataSetChanged();
		mItemsDownloaded = true;
		getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
	}
}
