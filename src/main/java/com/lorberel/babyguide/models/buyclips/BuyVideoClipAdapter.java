/*
 * Binds BuyVideoClip items to list rows. The clip row layout is inflated only when no recycled row
 * is offered, and each row's tag holds the BuyVideoClipWrapper that binds the item at the
 * requested position.
 */
package com.lorberel.babyguide.models.buyclips;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.epc.babyguide.R;

import java.util.ArrayList;
import java.util.List;

public class BuyVideoClipAdapter extends ArrayAdapter<BuyVideoClip>  {

	private List<BuyVideoClip> items = null;
	private Activity activity = null;
	
	//*****************************************************************************
	//*** CONSTRUCTOR
	public BuyVideoClipAdapter(Context context, int textViewResourceId, ArrayList<BuyVideoClip> items, Activity activity) {
		
		super(context, textViewResourceId, items);
		
		this.items = items;
		this.activity = activity;
	}
		
	//*****************************************************************************
	//*** VIEW HANDLER
	public View getView(int position, View row, ViewGroup parent) {
				
		BuyVideoClipWrapper wrapper = null;
		
		if (row == null) {
			LayoutInflater inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			// The layout here is fixed; the constructor's resource id reaches only the superclass.
			row = inflater.inflate(R.layout.listitem_buy_clip, null, false);
			
			wrapper = new BuyVideoClipWrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (BuyVideoClipWrapper)row.getTag();
		}
		
		// Rebinding moves the wrapper's broadcast registration to this item's id as well as
		// refreshing the views.
		wrapper.populateFrom(items.get(position));
		
		return(row);
	}
	
}
