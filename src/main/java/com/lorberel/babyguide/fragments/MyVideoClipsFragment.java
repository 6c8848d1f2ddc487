/*
 * Shows the clips of one chapter passed in the fragment arguments, with a "Download All" button
 * that counts downloads for that chapter. It follows the same pattern as the chapters screen: the
 * chapter id is kept as the button's tag, three local-broadcast receivers refresh the list or the
 * button, and all are removed in onDestroyView. onResume recomputes the button, and rows here have
 * no click handler.
 */
package com.lorberel.babyguide.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.epc.babyguide.R;
import com.lorberel.babyguide.EPCApplication;
import com.lorberel.babyguide.managers.AlertManager;
import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.models.myclips.MyVideoChapter;
import com.lorberel.babyguide.models.myclips.MyVideoClipAdapter;

public class MyVideoClipsFragment extends SherlockFragment {
	/**
	 * Argument key under which the chapters screen puts the MyVideoChapter to show.
	 */
	public static final String KEY_MY_CHAPTER = "KEY_MY_CHAPTER";
	private MyVideoClipAdapter adapter = null;
	private VideosUpdateReciever mVideosUpdateReceiver = new VideosUpdateReciever();
	private BroadcastReceiver mNewItemReceiver = null;
	private BroadcastReceiver mQueueReceiver = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // A missing argument gives null, and the host activity is asked to finish.
        final MyVideoChapter chapter = (MyVideoChapter)arguments.getSerializable(KEY_MY_CHAPTER);
        
        if(chapter == null)
        {
        	getActivity().finish();
        }
        
		// Asks the shared alert manager to display alert 2 each time this view is created.
		AlertManager.getInstance().display(2);
        
        setRetainInstance(true);
        final View rootView = inflater.inflate(R.layout.fragment_section_my_clip, container, false);
		// Set before the receivers are registered, so the update receiver finds it non-null.
		adapter = new MyVideoClipAdapter(inflater.getContext(), R.layout.listitem_my_clip, chapter.clips, getActivity());
    	ListView list = (ListView)rootView.findViewById(R.id.list_clips);
        list.setAdapter(adapter);
        Button downloadAll = (Button)rootView.findViewById(R.id.buttonDownloadAll);
		// Must come before updateDownloadAll, which casts this tag to Integer to choose the
		// chapter to count.
		downloadAll.setTag(chapter.id);

		updateDownloadAll(rootView);
    	
    	LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(mVideosUpdateReceiver,
				new IntentFilter("ACTION_VIDEOS_UPDATED"));
    	// Stored in a field as it is registered so onDestroyView can remove this same instance. It
    	// redraws the list when a NEW_CLIP broadcast arrives.
    	LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(mNewItemReceiver = new BroadcastReceiver() {						
			@Override
			public void onReceive(Context context, Intent intent) {
				if(adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}, new IntentFilter("NEW_CLIP"));
    	// Tied to rootView from this call, it recomputes the button whenever the download queue
    	// changes.
    	LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(mQueueReceiver = new BroadcastReceiver() {						
			@Override
			public void onReceive(Context context, Intent intent) {
				updateDownloadAll(rootView);
			}
		}, new IntentFilter("ACTION_DOWNLOAD_QUEUE_CHANGED"));
    	
    	return rootView;
    }
    
	/**
	 * The queue is checked first: 1 queued item gives "Downloading... (1 left)" and a disabled
	 * button. With an empty queue, a countDownloadChapter result of 6 shows "Download All (6)",
	 * and 0 hides the button.
	 */
	public void updateDownloadAll(View v)
	{
		Button downloadAll = (Button)v.findViewById(R.id.buttonDownloadAll);
		int count = VideoManager.getInstance().countDownloadQueue();
		if(count>0){
			downloadAll.setText("Downloading... (" + count + " left)");
			downloadAll.setVisibility(View.VISIBLE);
			downloadAll.setEnabled(false);			
		}else{
			downloadAll.setEnabled(true);
			count = VideoManager.getInstance().countDownloadChapter((Integer)downloadAll.getTag());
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
		// Unregisters the same three receiver instances held in fields, so none of them runs after
		// the view is gone.
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mVideosUpdateReceiver);		
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mNewItemReceiver);
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mQueueReceiver);
	}
	
	@Override
	public void onResume() {
	    super.onResume();	
	    // Recomputes the button in case the queue changed while this screen was not in front.
	    updateDownloadAll(getView());
	}
	
	/**
	 * Redraws the list when videos are updated. The adapter is set before registration, so the
	 * else branch only logs under the "MyChapter" tag.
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
