/*
 * Shows the clips of the chapter passed in the arguments, with an optional bundle panel. When the
 * chapter has a bundle, the panel shows its name, price, length and thumbnail, plus either a Buy
 * or a Purchased button according to VideoManager's purchase state. Buy starts a billing purchase
 * only when billing and the network are both available; otherwise it shows an explanatory dialog.
 * A local broadcast whose action is the bundle id reruns setupBundle, so the panel reflects later
 * purchase changes. Without a bundle, the panel is hidden and no receiver is registered.
 */
package com.lorberel.babyguide.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.epc.babyguide.R;
import com.lorberel.babyguide.EPCApplication;
import com.lorberel.babyguide.MainActivity;
import com.lorberel.babyguide.managers.BillingManager;
import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.models.buyclips.BuyVideoBundle;
import com.lorberel.babyguide.models.buyclips.BuyVideoChapter;
import com.lorberel.babyguide.models.buyclips.BuyVideoClipAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BuyVideoClipsFragment extends SherlockFragment {

	/**
	 * The chapter fragment writes the selected chapter into the arguments under this key.
	 */
	public static final String KEY_BUY_CHAPTER = "KEY_BUY_CHAPTER";
	private BuyVideoClipAdapter adapter = null;
	private VideosUpdateReceiver mReceiver = new VideosUpdateReceiver();
	private BuyVideoBundle mBundle;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final BuyVideoChapter chapter = (BuyVideoChapter)getArguments().getSerializable(KEY_BUY_CHAPTER);
		if(chapter == null) {
			getActivity().finish();
		}
		
		View rootView = inflater.inflate(R.layout.fragment_section_buy_clip, container, false);
		
		mBundle = chapter.bundle;
		
		mBundleParent = rootView.findViewById(R.id.bundle_parent);
		mBundleBorder = (ImageView)rootView.findViewById(R.id.bundle_border);
		mBundleParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Do nothing here; consumes clicks on the bundle area.
			}
		});
		
		// With no bundle there is nothing to refresh, so the panel and its border are hidden and
		// the receiver is dropped.
		if(mBundle == null) 
		{
			mBundleParent.setVisibility(View.GONE);
			mBundleBorder.setVisibility(View.GONE);
			mReceiver = null;
		}
		else
		{
			mBundleTitle = (TextView)rootView.findViewById(R.id.bundle_title);
			mBundlePrice = (TextView)rootView.findViewById(R.id.bundle_price);
			mBundleLength = (TextView)rootView.findViewById(R.id.bundle_length);
			mBundlePurchased = (Button)rootView.findViewById(R.id.bundle_purchased);
			mBundleBuy = (Button)rootView.findViewById(R.id.bundle_buy);
			mBundleThumbnail = (ImageView)rootView.findViewById(R.id.bundle_thumbnail);
			
			mBundleBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Both conditions are required; if either fails, the same explanatory dialog
					// is shown.
					if(BillingManager.getInstance().isBillingAvailable() && VideoManager.getInstance().isNetworkAvailable()) {
						// The purchase runs asynchronously, and this fragment learns of its
						// outcome only through the bundle-id broadcast registered below.
						BillingManager.getInstance().purchaseAsync(mBundle.productId, MainActivity.getActivity());
					}
					else {
						AlertDialog.Builder builder = new AlertDialog.Builder(mBundleParent.getContext());
						builder.setTitle("No Internet Connection");
						builder.setMessage("An Internet connection is required to browse and purchase clips, or Google Play Billing is currently unavailable. Please try again later.");
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						builder.show();
					}
				}
			});
			mBundlePurchased.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mBundleParent.getContext());
					builder.setTitle("Clip already purchased");
					builder.setMessage("You already own this bundle. Go to the My Clips section to view it.");
					builder.setPositiveButton("OK", null);
					builder.show();
				}
			});
			
			// This must come after the view lookups above, because setupBundle writes into those
			// views.
			setupBundle();
			
			// Using the bundle id as the action means only broadcasts for this bundle trigger a
			// refresh.
			LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(
					mReceiver, 
					new IntentFilter(mBundle.id));
		}
		
		setRetainInstance(true);
		
		// Unlike the category and chapter screens, the clip adapter is built whether or not
		// VideoManager is ready.
		adapter = new BuyVideoClipAdapter(inflater.getContext(), 
										  R.layout.listitem_buy_clip, 
										  chapter.clips,
										  getActivity());
		
		ListView list = (ListView)rootView.findViewById(R.id.list_clips);
		list.setAdapter(adapter);
		
		return rootView;
	}
	
	/**
	 * Reads the purchase state by product id and makes exactly one of the two buttons visible.
	 * INVISIBLE keeps the hidden button's space, so the layout does not shift when the state
	 * changes.
	 */
	private void setupBundle() {
		boolean isPurchased = VideoManager.getInstance().isBundlePurchased(mBundle.productId);
		mBundleTitle.setText(mBundle.name);
		mBundlePrice.setText(mBundle.price);
		mBundleLength.setText(mBundle.length);
		mBundlePurchased.setVisibility(isPurchased ? View.VISIBLE : View.INVISIBLE);
		mBundleBuy.setVisibility(isPurchased ? View.INVISIBLE : View.VISIBLE);
		
		ImageLoader.getInstance().displayImage(mBundle.image, mBundleThumbnail);
	}
	
	/**
	 * Reruns setupBundle so that the buttons and texts follow the current purchase state.
	 */
	private final class VideosUpdateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent){
			// Update the bundle information
			setupBundle();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mReceiver);
	}
	
	/**
	 * The bundle views are assigned only when the chapter has a bundle; otherwise they stay null,
	 * and setupBundle is never called.
	 */
	private View mBundleParent = null;
	private TextView mBundleTitle = null;
	private TextView mBundlePrice = null;
	private TextView mBundleLength = null;
	private Button mBundlePurchased = null;
	private Button mBundleBuy = null;
	private ImageView mBundleThumbnail = null;
	private ImageView mBundleBorder = null;
}
