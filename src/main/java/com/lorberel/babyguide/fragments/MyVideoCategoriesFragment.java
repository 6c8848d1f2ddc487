/*
 * Lists the user's video categories, opens a chapters screen for a tapped category, and keeps a
 * "Download All" button in step with the download queue. Four local-broadcast receivers are
 * registered in onCreateView and removed in onDestroyView. The ready and updated receivers build
 * or refresh the adapter and hide the progress bar. NEW_CATEGORY refreshes the list, and
 * ACTION_DOWNLOAD_QUEUE_CHANGED recomputes the button. The list is built at once if VideoManager
 * is already ready, and the options menu adds a feedback item.
 */
package com.lorberel.babyguide.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.apptentive.android.sdk.Apptentive;
import com.epc.babyguide.R;
import com.lorberel.babyguide.EPCApplication;
import com.lorberel.babyguide.MainActivity;
import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.models.myclips.MyVideoCategory;
import com.lorberel.babyguide.models.myclips.MyVideoCategoryAdapter;

public class MyVideoCategoriesFragment extends SherlockFragment {
	/**
	 * Stays null until the categories are ready. Either the ready receiver or the update receiver
	 * creates it, whichever needs it first.
	 */
	private MyVideoCategoryAdapter adapter = null;
	private VideosUpdateReciever mVideosUpdateReceiver = new VideosUpdateReciever();
	private VideosReadyReciever mVideosReadyReceiver = new VideosReadyReciever();
	/**
	 * The anonymous receivers are stored when registered so onDestroyView can unregister these
	 * same instances.
	 */
	private BroadcastReceiver mNewItemReceiver = null;
	private BroadcastReceiver mQueueReceiver = null;
	private LayoutInflater mLayoutInflater = null;
	private FragmentActivity mActivity = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		mLayoutInflater = inflater;
		mActivity = getActivity();
		final View rootView = inflater.inflate(R.layout.fragment_section_my_category, container, false);
    	ListView list = (ListView)rootView.findViewById(R.id.list_categories);
    	setRetainInstance(true);
    	
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(mVideosReadyReceiver,
				new IntentFilter("ACTION_VIDEOS_READY"));
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(mVideosUpdateReceiver,
				new IntentFilter("ACTION_VIDEOS_UPDATED"));
		// Only redraws. Before the adapter exists it does nothing, because the ready or update
		// receiver builds the adapter later.
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(mNewItemReceiver = new BroadcastReceiver() {						
			@Override
			public void onReceive(Context context, Intent intent) {
				if(adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}, new IntentFilter("NEW_CATEGORY"));
		// Captures rootView, so it updates the button in the view created by this call.
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(mQueueReceiver = new BroadcastReceiver() {						
			@Override
			public void onReceive(Context context, Intent intent) {
				updateDownloadAll(rootView);
			}
		}, new IntentFilter("ACTION_DOWNLOAD_QUEUE_CHANGED"));
		if(VideoManager.getInstance().isReady()){
	    	rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
			adapter = new MyVideoCategoryAdapter(inflater.getContext(),R.layout.listitem_my_category, VideoManager.getMyVideoCategories(), getActivity());
			list.setAdapter(adapter);
		}
		
		// Runs whether or not the list is ready, so the button reflects the queue from the start.
		updateDownloadAll(rootView);
		
    	//set item click
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id) {
				// Uses the same list that backs the adapter, so the row position equals the list
				// index.
				MyVideoCategory selectedItem = VideoManager.getMyVideoCategories().get(position);
				FragmentManager fragmentManager = getFragmentManager();
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    Bundle bundle = new Bundle();
			    bundle.putSerializable(MyVideoChaptersFragment.KEY_MY_CATEGORY, selectedItem);
			    SherlockFragment sf = new MyVideoChaptersFragment();
			    sf.setArguments(bundle);
			    fragmentTransaction.replace(R.id.frame_my_category,sf);
			    fragmentTransaction.addToBackStack(null);
			    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			    fragmentTransaction.commit();
			}
		});
    	
		// Without this call, onCreateOptionsMenu is never called for this fragment and the
		// feedback item is not shown.
		setHasOptionsMenu(true);
		
    	return rootView;
	}
	
	/**
	 * A non-empty download queue wins: with 3 queued items the button reads "Downloading... (3
	 * left)" and is shown but disabled. With an empty queue it is enabled again, then shows
	 * "Download All (5)" if countDownloadAll returns 5, or is hidden if it returns 0.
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
			count = VideoManager.getInstance().countDownloadAll();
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_category, menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
            
        // The feedback item is handled here. Any other item goes to the superclass, whose result
        // decides whether the menu event counts as handled.
        switch (item.getItemId()) {

        case R.id.item_feedback:
        	// Opens the feedback message center, using the main activity as the host.
        	Apptentive.showMessageCenter(MainActivity.getActivity());
        	retVal = true;
            break;

        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }
        
        return retVal;
    }
	
	@Override
	public void onPause() {
	    super.onPause();
	    // The list is hidden while paused, and onResume makes it visible again.
	    getView().findViewById(R.id.list_categories).setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
	    super.onResume();	
	    getView().findViewById(R.id.list_categories).setVisibility(View.VISIBLE);
	    // The queue may have changed while paused, so the button is recomputed.
	    updateDownloadAll(getView());
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mVideosUpdateReceiver);		
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mVideosReadyReceiver);
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mNewItemReceiver);
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mQueueReceiver);
	}
	
    /**
     * Handles ACTION_VIDEOS_READY. Unlike the home screen, it builds the adapter without checking
     * isReady, taking the broadcast itself as the signal.
     */
    private final class VideosReadyReciever extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent){
			getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
			if(adapter!=null)
			{
				adapter.notifyDataSetChanged();
			}
			else{
				adapter = new MyVideoCategoryAdapter(mLayoutInflater.getContext(),R.layout.listitem_my_category, VideoManager.getMyVideoCategories(), mActivity);
				ListView list = (ListView)getView().findViewById(R.id.list_categories);
				list.setAdapter(adapter);
			}
		}
	}
    
    /**
     * Does the same steps as VideosReadyReciever but for ACTION_VIDEOS_UPDATED, so an update that
     * arrives first can also create the adapter.
     */
    private final class VideosUpdateReciever extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent){
			getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
			if(adapter!=null)
			{
				adapter.notifyDataSetChanged();
			}
			else{
				adapter = new MyVideoCategoryAdapter(mLayoutInflater.getContext(),R.layout.listitem_my_category, VideoManager.getMyVideoCategories(), mActivity);
				ListView list = (ListView)getView().findViewById(R.id.list_categories);
				list.setAdapter(adapter);
			}
		}
	}
}
