/*
 * Fills one purchasable clip row and keeps it current. populateFrom binds a clip's text and image,
 * chooses which one of the free, purchased or buy buttons is visible from VideoManager's state,
 * and registers the row's receiver for local broadcasts whose action is the clip id. A later
 * broadcast for that clip repeats the price and button refresh. One click listener serves all
 * three buttons: it either shows an information dialog, or checks billing and network and then
 * starts a purchase through BillingManager.
 */
package com.lorberel.babyguide.models.buyclips;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.epc.babyguide.R;
import com.lorberel.babyguide.EPCApplication;
import com.lorberel.babyguide.MainActivity;
import com.lorberel.babyguide.managers.BillingManager;
import com.lorberel.babyguide.managers.VideoManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BuyVideoClipWrapper {

	private TextView title = null;
	private TextView length = null;
	private TextView price = null;
	private ImageView thumbnail = null;
	private View row = null;
	private Button btnFree = null;
	private Button btnPurchased = null;
	private Button btnBuy = null;
	/**
	 * The clip now bound; the click listener and the receiver read it when an event arrives, so
	 * they act on whichever clip the recycled row now shows.
	 */
	private BuyVideoClip currentItem;
	private ButtonListener ocl = new ButtonListener();
	/**
	 * One receiver per row, re-registered on each binding so it listens only for the current
	 * clip's id.
	 */
	public BuyVideoClipReceiver bvcr = new BuyVideoClipReceiver();
	
	//*****************************************************************************
	//*** CONSTRUCTOR
	public BuyVideoClipWrapper(View row) {
		
		this.row = row;
		
		// The buttons are wired once, when the row is first inflated; the listener tells clicks
		// apart by view id.
		getBtnFree().setOnClickListener(ocl);
		getBtnBuy().setOnClickListener(ocl);
		getBtnPurchased().setOnClickListener(ocl);
	}
	
	//*****************************************************************************
	//*** SETTER
	public void populateFrom(BuyVideoClip item) {
		
		// On a recycled row the receiver is still registered for the previous clip, and
		// unregistering first stops that clip's broadcasts from refreshing this row. On the first
		// binding nothing is registered yet, so this step is skipped.
		if (currentItem != null) {
			LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(bvcr);
		}
		
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(bvcr, new IntentFilter(item.id));

		currentItem = item;
		
		getTitle().setText(item.name);
		getLength().setText(item.length);
		getPrice().setText(item.price);
		
		ImageLoader.getInstance().displayImage(item.image, getThumbnail());
		
		// Free status is looked up by productId, but purchase status by clip id.
		boolean isFree = VideoManager.getInstance().isFree(item.productId);
		boolean isPurchased = VideoManager.getInstance().isPurchased(item.id);
		// isPurchasable is true only when both others are false, so exactly one branch below runs
		// and exactly one button is visible; free wins when a clip is both free and purchased.
		boolean isPurchasable = !isFree && !isPurchased;
				
		if (isFree) {
			getBtnFree().setVisibility(Button.VISIBLE);
			getBtnBuy().setVisibility(Button.INVISIBLE);
			getBtnPurchased().setVisibility(Button.INVISIBLE);
		} else if (isPurchased) {
			getBtnFree().setVisibility(Button.INVISIBLE);
			getBtnBuy().setVisibility(Button.INVISIBLE);
			getBtnPurchased().setVisibility(Button.VISIBLE);
		} else if (isPurchasable) {
			getBtnFree().setVisibility(Button.INVISIBLE);
			getBtnBuy().setVisibility(Button.VISIBLE);
			getBtnPurchased().setVisibility(Button.INVISIBLE);
		}

	}
	
	//*****************************************************************************
	//*** GETTERS & SETTERS
	
	public TextView getTitle() {
		
		if (title == null) {
			title = (TextView) row.findViewById(R.id.title);
		}
		return title;
		
	}
	
	public TextView getLength() {
		
		if (length == null) {
			length = (TextView) row.findViewById(R.id.length);
		}
		return length;
		
	}

	public TextView getPrice() {
		
		if (price == null) {
			price = (TextView) row.findViewById(R.id.price);
		}
		return price;
		
	}

	public ImageView getThumbnail() {
		
		if (thumbnail == null) {
			thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
		}
		return thumbnail;
		
	}
	
	public Button getBtnFree() {
		
		if (btnFree == null) {
			btnFree = (Button) row.findViewById(R.id.free);
		}
		return btnFree;
		
	}
	
	public Button getBtnBuy() {
		
		if (btnBuy == null) {
			btnBuy = (Button) row.findViewById(R.id.buy);
		}
		return btnBuy;
		
	}
	
	public Button getBtnPurchased() {
		
		if (btnPurchased == null) {
			btnPurchased = (Button) row.findViewById(R.id.purchased);
		}
		return btnPurchased;
		
	}
	
	private final class ButtonListener implements View.OnClickListener {
	    public void onClick(View v) {
	        
	    	if (v.getId() == R.id.free) {
	    		
	    		alertFree(v);
	    		
	    	} else if (v.getId() == R.id.purchased) {
	    		
	    		alertPurchased(v);
	    		
	    	} else if (v.getId() == R.id.buy) {
	    		
	    		startBuy(v);
	    		
	    	}

	    }
	    
	    private void startBuy(View v) {
	    	
	    	// The checks run in order: a null or empty price, or billing not ready, shows the
	    	// billing dialog; only after that is the network checked, and a purchase starts only
	    	// when both checks pass.
	    	if (currentItem.price == null || currentItem.price.length() == 0 || !BillingManager.getInstance().isBillingAvailable()) {
	    		
	    		AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
	    		alert.setTitle("Billing Unavailable");
	    		alert.setMessage("Google Play Billing is currently unavailable. Please try again later.");
	    		alert.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
	    		    public void onClick(DialogInterface dialog, int whichButton) {

	    		    }
	    		});
	    		
	    		alert.show();
	    		
	    	} else if (!VideoManager.getInstance().isNetworkAvailable()) {
	    		
	    		AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
	    		alert.setTitle("No Internet Connection");
	    		alert.setMessage("An Internet connection is required to browse and purchase clips.");
	    		alert.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
	    		    public void onClick(DialogInterface dialog, int whichButton) {

	    		    }
	    		});
	    		
	    		alert.show();
	    		
	    	} else {

	    		// Buys by productId and launches the flow from the main activity rather than from
	    		// the clicked view's context.
	    		BillingManager.getInstance().purchaseAsync(currentItem.productId,MainActivity.getActivity());
	    		
	    	}
	    	
	    }
	    
	    private void alertPurchased(View v) {
	    	
    		AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
    		alert.setTitle("Clip already purchased");
    		alert.setMessage("You already own this clip. Go to the My Clips section to download it.");
    		// A null listener still lets the button close the dialog.
    		alert.setPositiveButton("OK",  null);
    		
    		alert.show();
	    	
	    }
	    
	    private void alertFree(View v) {
	    	
    		AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
    		alert.setTitle("Free clip");
    		alert.setMessage("This clip is free. Go to the My Clips section to download it.");
    		alert.setPositiveButton("OK",  null);
    		
    		alert.show();
	    	
	    }
	    
	}

	//*****************************************************************************
	//*** PURCHASE RECEIVER
	
	private final class BuyVideoClipReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Runs for any local broadcast whose action equals the current clip's id. The intent's
			// contents are ignored, and the row is refreshed from currentItem and VideoManager
			// using the same button rules as populateFrom.
			getPrice().setText(currentItem.price);
			
			boolean isFree = VideoManager.getInstance().isFree(currentItem.productId);
			boolean isPurchased = VideoManager.getInstance().isPurchased(currentItem.id);
			boolean isPurchasable = !isFree && !isPurchased;
			
			if (isFree) {
				getBtnFree().setVisibility(Button.VISIBLE);
				getBtnBuy().setVisibility(Button.INVISIBLE);
				getBtnPurchased().setVisibility(Button.INVISIBLE);
			} else if (isPurchased) {
				getBtnFree().setVisibility(Button.INVISIBLE);
				getBtnBuy().setVisibility(Button.INVISIBLE);
				getBtnPurchased().setVisibility(Button.VISIBLE);
			} else if (isPurchasable) {
				getBtnFree().setVisibility(Button.INVISIBLE);
				getBtnBuy().setVisibility(Button.VISIBLE);
				getBtnPurchased().setVisibility(Button.INVISIBLE);
			}
			
		}
		
	}
	
}
