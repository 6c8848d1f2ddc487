/*
 * Lists the chapters of the category passed in the arguments, and tapping a chapter swaps the
 * chapter frame for a BuyVideoClipsFragment showing that chapter, pushed onto the back stack. The
 * adapter is built only if VideoManager is ready when the view is created. An
 * "ACTION_VIDEOS_READY" local broadcast then refreshes it; the receiver is registered in
 * onCreateView and unregistered in onDestroyView.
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
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.epc.babyguide.R;
import com.lorberel.babyguide.EPCApplication;
import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.models.buyclips.BuyVideoCategory;
import com.lorberel.babyguide.models.buyclips.BuyVideoChapter;
import com.lorberel.babyguide.models.buyclips.BuyVideoChapterAdapter;

public class BuyVideoChaptersFragment extends SherlockFragment {

	/**
	 * The category fragment writes the selected category into the arguments under this key.
	 */
	public static final String KEY_BUY_CATEGORY = "KEY_BUY_CATEGORY";
	private BuyVideoChapterAdapter adapter = null;
	private VideosUpdateReciever mVideosUpdateReceiver = new VideosUpdateReciever();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The chapters shown come from this deserialized category rather than from VideoManager's
		// own list.
		final BuyVideoCategory category = (BuyVideoCategory)getArguments().getSerializable(KEY_BUY_CATEGORY);
		if(category == null) {
			getActivity().finish();
		}
		
		setRetainInstance(true);
		
		View rootView = inflater.inflate(R.layout.fragment_section_buy_chapter, container, false);
		ListView list = (ListView)rootView.findViewById(R.id.list_chapters);
		
		// When VideoManager is not ready, no adapter is created, and the receiver below never
		// builds one; it only logs.
		if(VideoManager.getInstance().isReady()) {
			adapter = new BuyVideoChapterAdapter(inflater.getContext(), 
					R.layout.listitem_buy_chapter, 
					category.chapters, 
					getActivity());
			list.setAdapter(adapter);
		}
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The position indexes category.chapters, the same list given to the adapter.
				BuyVideoChapter selectedItem = category.chapters.get(position);
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();       

				Bundle bundle = new Bundle();
				bundle.putSerializable(BuyVideoClipsFragment.KEY_BUY_CHAPTER, selectedItem);
				BuyVideoClipsFragment newFragment = new BuyVideoClipsFragment();
				newFragment.setArguments(bundle);
				fragmentTransaction.replace(R.id.frame_buy_chapter, newFragment);

				// The back stack entry lets Back return to this chapter list.
				fragmentTransaction.addToBackStack(null); 
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();
		    }
		});
		
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(
				mVideosUpdateReceiver, 
				new IntentFilter("ACTION_VIDEOS_READY"));
		
		return rootView;
	}
	
	/**
	 * Refreshes the existing adapter on each broadcast, and only logs when the adapter was never
	 * created.
	 */
	private final class VideosUpdateReciever extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent){
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				Log.e("BuyChapter", "Adapter was null... shouldn't ever happen.");
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mVideosUpdateReceiver);
	}
}
