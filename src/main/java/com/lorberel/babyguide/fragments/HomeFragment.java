/*
 * Shows the list of buy-video categories and opens a chapters screen when one is tapped. If
 * VideoManager is already ready, onCreateView builds the list adapter straight away. Otherwise a
 * progress bar stays visible until an ACTION_VIDEOS_READY local broadcast reaches
 * VideosUpdateReciever, which then builds or refreshes the adapter. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, so it only runs while the fragment has a view.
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
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.epc.babyguide.R;
import com.lorberel.babyguide.EPCApplication;
import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.models.buyclips.BuyVideoCategory;
import com.lorberel.babyguide.models.buyclips.BuyVideoCategoryAdapter;

public class HomeFragment extends SherlockFragment {
	/**
	 * Null until categories are available. The receiver checks it to choose between a refresh and
	 * first-time setup.
	 */
	private BuyVideoCategoryAdapter adapter = null;
	private VideosUpdateReciever mVideosUpdateReceiver = new VideosUpdateReciever();
	/**
	 * mLayoutInflater and mActivity are kept so the receiver, which gets no inflater, can later
	 * build the adapter with the same context and activity that onCreateView would have used.
	 */
	private LayoutInflater mLayoutInflater = null;
	private FragmentActivity mActivity = null;
	private SherlockFragment mFragment = null;
	
	@Override
	public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		mLayoutInflater = inflater;
		mActivity = getActivity();
		mFragment = this;
		
		View rootView = inflater.inflate(R.layout.fragment_section_home, container, false);
		ListView list = (ListView)rootView.findViewById(R.id.list_home_categories);
		// Keeps this fragment instance across configuration changes. onCreateView still runs again
		// for each new view, so the list, click handler and receiver registration are set up again
		// each time.
		setRetainInstance(true);
		
		if(VideoManager.getInstance().isReady()){
			// The data is already loaded, so the progress bar is hidden before the list is filled.
			rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
			adapter = new BuyVideoCategoryAdapter(inflater.getContext(),R.layout.listitem_home_buy_category, VideoManager.getInstance().getAvailableCategories(), getActivity());
			list.setAdapter(adapter);
		}
		
    	//set item click
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id) {
				// Indexes the same list the adapter was given, so the tapped row position maps
				// straight to its category.
				BuyVideoCategory selectedItem = VideoManager.getInstance().getAvailableCategories().get(position);
				FragmentManager fragmentManager = getFragmentManager();
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    Bundle bundle = new Bundle();
			    bundle.putSerializable("KEY_BUY_CATEGORY", selectedItem);
			    BuyVideoChaptersFragment sf = new BuyVideoChaptersFragment();
			    sf.setArguments(bundle);
			    fragmentTransaction.replace(R.id.frame_home_buy_category,sf);
			    // Putting the transaction on the back stack lets the Back key return from the
			    // chapters screen to this list.
			    fragmentTransaction.addToBackStack(null);
			    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			    fragmentTransaction.commit();
			}
		});
    	
		// Registered with the application context's local manager, which matches the unregister
		// call in onDestroyView.
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(mVideosUpdateReceiver,
				new IntentFilter("ACTION_VIDEOS_READY"));
    	
    	return rootView;
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mVideosUpdateReceiver);		
	}
	
    private final class VideosUpdateReciever extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent){
			// If the adapter already exists, only a redraw is needed. If not, it is built here
			// only once VideoManager reports ready; otherwise nothing changes and the progress bar
			// stays up. getView() is non-null here because the receiver is removed in
			// onDestroyView.
			if(adapter!=null)
			{
				getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
			else if(VideoManager.getInstance().isReady()){
				getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
				adapter = new BuyVideoCategoryAdapter(mLayoutInflater.getContext(),R.layout.listitem_home_buy_category,VideoManager.getInstance().getAvailableCategories(), mActivity);
				ListView list = (ListView)getView().findViewById(R.id.list_home_categories);
				list.setAdapter(adapter);
			}
		}
	}
}
