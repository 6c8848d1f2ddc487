/*
 * Feeds a list of SimpleItem entries to a list view. getView inflates a row only when no recycled
 * view is offered, stores a SimpleItemWrapper in that row's tag, and on later calls reuses the
 * tagged wrapper to fill the recycled row with the item at the requested position.
 */
package com.lorberel.babyguide.listitems;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.epc.babyguide.R;

import java.util.List;

public class SimpleItemAdapter extends ArrayAdapter<SimpleItem>  {

	private List<SimpleItem> items = null;
	private Activity activity = null;	
	
	//*****************************************************************************
	//*** CONSTRUCTOR
	public SimpleItemAdapter(Context context, int textViewResourceId, List<SimpleItem> items, Activity activity) {
		
		super(context, textViewResourceId, items);
		
		this.items = items;
		this.activity = activity;
		
	}
		
	//*****************************************************************************
	//*** VIEW HANDLER
	public View getView(int position, View row, ViewGroup parent) {
				
		SimpleItemWrapper wrapper = null;
		
		if (row == null) {
			LayoutInflater inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			// The layout here is fixed; the resource id passed to the constructor goes only to the
			// ArrayAdapter superclass.
			row = inflater.inflate(R.layout.listitem_social, null, false);
			
			wrapper = new SimpleItemWrapper(row);
			row.setTag(wrapper);
		} else {
			// A recycled row always carries the wrapper set when it was first inflated, so this
			// cast matches.
			wrapper = (SimpleItemWrapper)row.getTag();
		}
		
		wrapper.populateFrom(items.get(position));
		
		return(row);
	}
	
}
