/*
 * Binds BuyVideoCategory items to list rows. New rows are inflated from the layout given to the
 * constructor, and a BuyVideoCategoryWrapper kept in each row's tag lets recycled rows skip
 * inflation and view lookup.
 */
package com.lorberel.babyguide.models.buyclips;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class BuyVideoCategoryAdapter extends ArrayAdapter<BuyVideoCategory>  {

	private List<BuyVideoCategory> items = null;
	private Activity activity = null;
	private int resourceId = 0;
	
	//*****************************************************************************
	//*** CONSTRUCTOR
	public BuyVideoCategoryAdapter(Context context, int textViewResourceId, List<BuyVideoCategory> items, Activity activity) {
		
		super(context, textViewResourceId, items);
		
		this.items = items;
		this.activity = activity;
		// Kept because getView inflates this layout itself instead of a fixed one.
		this.resourceId = textViewResourceId;
	}
		
	//*****************************************************************************
	//*** VIEW HANDLER
	public View getView(int position, View row, ViewGroup parent) {
				
		BuyVideoCategoryWrapper wrapper = null;
		
		if (row == null) {
			LayoutInflater inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			// Inflated with no parent and not attached; the list view adds the returned row
			// itself.
			row = inflater.inflate(resourceId, null, false);
			
			wrapper = new BuyVideoCategoryWrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (BuyVideoCategoryWrapper)row.getTag();
		}
		
		wrapper.populateFrom(items.get(position));
		
		return(row);
	}
	
}
