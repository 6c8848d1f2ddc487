/*
 * Shows the chapters of one category passed in the fragment arguments, opens a clips screen for a
 * tapped chapter, and keeps a "Download All" button that counts downloads for that category.
 * onCreateView stores the category id as the button's tag, and updateDownloadAll reads it back, so
 * the tag must be set before the first update. Three local-broadcast receivers, for updates, new
 * chapters and download-queue changes, are registered in onCreateView and unregistered in
 * onDestroyView. onResume recomputes the button whenever the screen returns to the front.
 */
package com.lorberel.babyguide.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.epc.babyguide.R;
import com.lorberel.babyguide.EPCApplication;
import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.models.myclips.MyVideoCategory;
import com.lorberel.babyguide.models.myclips.MyVideoChapter;
import com.lorberel.babyguide.models.myclips.MyVideoChapterAdapter;

public class MyVideoChaptersFragment extends SherlockFragment {
	/**
	 * Argument key under which the caller puts the MyVideoCategory to show, as the categories
	 * screen does.
	 */
	public static final String KEY_MY_CATEGORY = "KEY_MY_CATEGORY";
	private MyVideoChapterAdapter adapter = null;
	private VideosUpdateReciever mVideosUpdateReceiver = new VideosUpdateReciever();
	private BroadcastReceiver mNewItemReceiver = null;
	private BroadcastReceiver mQueueReceiver = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // If the argument is absent the cast gives null, and the host activity is asked to finish.
        final MyVideoCategory category = (MyVideoCategory)arguments.getSerializable(KEY_MY_CATEGORY);
        
        if(category == null)
        {
        	getActivity().finish();
        }

        setRetainInstance(true);
        final View rootView = inflater.inflate(R.layout.fragment_section_my_chapter, container, false);
    	ListView list = (ListView)rootView.findViewById(R.id.list_chapters);
		// The adapter is created before any receiver is registered, so the receivers find it
		// non-null.
		adapter = new MyVideoChapterAdapter(inflater.getContext(), R.layout.listitem_my_chapter, category.chapters, getActivity());
        list.setAdapter(adapter);
    	
        Button downloadAll = (Button)rootView.findViewById(R.id.buttonDownloadAll);
		// Read back as an Integer in updateDownloadAll to choose which category to count.
		downloadAll.setTag(category.id);
		
		updateDownloadAll(rootView);

        //set item click
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id) {
				// Uses the same chapters list the adapter shows, so the row position maps to its
				// chapter.
				MyVideoChapter selectedItem = category.chapters.get(position);
				FragmentManager fragmentManager = getFragmentManager();
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    Bundle bundle = new Bundle();
			    bundle.putSerializable(MyVideoClipsFragment.KEY_MY_CHAPTER, selectedItem);
			    MyVideoClipsFragment videosFragment = new MyVideoClipsFragment();
			    videosFragment.setArguments(bundle);
			    // Replacing the chapter frame and adding the step to the back stack lets Back
			    // return to this chapter list.
			    fragmentTransaction.replace(R.id.frame_my_chapter,videosFragment);
			    fragmentTransaction.addToBackStack(null);
			    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			    fragmentTransaction.commit();
			}
		});
    	
    	LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(mVideosUpdateReceiver,
				new IntentFilter("ACTION_VIDEOS_UPDATED"));
    	// Stored in a field while registering so onDestroyView can unregister this same instance.
    	LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(mNewItemReceiver = new BroadcastReceiver() {						
			@Override
			public void onReceive(Context context, Intent intent) {
				if(adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}, new IntentFilter("NEW_CHAPTER"));
    	LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(mQueueReceiver = new BroadcastReceiver() {						
			@Override
			public void onReceive(Context context, Intent intent) {
				updateDownloadAll(rootView);
			}
		}, new IntentFilter("ACTION_DOWNLOAD_QUEUE_CHANGED"));
    	
    	return rootView;
    }
    
	/**
	 * Follows the same rule as the categories screen, but counts with countDownloadCategory for
	 * the tagged id. With an empty queue and a count of 4, the button reads "Download All (4)".
	 * With 2 queued items it reads "Downloading... (2 left)" and is disabled, whatever the
	 * category.
	 */
	public void updateDownloadAll(View v){
		Button downloadAll = (Button)v.findViewById(R.id.buttonDownloadAll);
		int count = VideoManager.getInstance().countDownloadQueue();
		if(count>0){
			downloadAll.setText("Downloading... (" + count + " left)");
			downloadAll.setVisibility(View.VISIBLE);
			downloadAll.setEnabled(false);			
		}else{
			downloadAll.setEnabled(true);
			count = VideoManager.getInstance().countDownloadCategory((Integer)downloadAll.getTag());
			if(count>0)
			{
				downloadAll.setText("Download All (" + count + ")");
				downloadAll.setVisibility(View.VISIBLE);
			}else{
				downloadAll.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mVideosUpdateReceiver);		
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mNewItemReceiver);
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mQueueReceiver);
	}
	
	@Override
	public void onResume() {
	    super.onResume();	
	    // Recomputes the button for downloads that started or ended while another screen was on
	    // top.
	    updateDownloadAll(getView());
	}
	
	/**
	 * Only redraws. The adapter is set in onCreateView before registration, so the else branch
	 * only logs.
	 */
	private final class VideosUpdateReciever extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent){
			if(adapter!=null)
			{
				adapter.notifyDataSetChanged();
			}
			else{
				Log.e("MyChapter", "Adapter was null... shouldn't ever happen.");
			}
		}
	}
}
