/*
 * Binds BuyVideoChapter items to list rows. The chapter row layout is inflated only for new rows,
 * and the BuyVideoChapterWrapper stored in a recycled row's tag fills that row with the item at
 * the given position.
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

public class BuyVideoChapterAdapter extends ArrayAdapter<BuyVideoChapter>  {

	private List<BuyVideoChapter> items = null;
	private Activity activity = null;
	
	//*****************************************************************************
	//*** CONSTRUCTOR
	public BuyVideoChapterAdapter(Context context, int textViewResourceId, ArrayList<BuyVideoChapter> items, Activity activity) {
		
		super(context, textViewResourceId, items);
		
		this.items = items;
		this.activity = activity;
	}
		
	//*****************************************************************************
	//*** VIEW HANDLER
	public View getView(int position, View row, ViewGroup parent) {
				
		BuyVideoChapterWrapper wrapper = null;
		
		if (row == null) {
			LayoutInflater inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			// The layout here is fixed; the resource id given to the constructor is used only by
			// the superclass.
			row = inflater.inflate(R.layout.listitem_buy_chapter, null, false);
			
			wrapper = new BuyVideoChapterWrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (BuyVideoChapterWrapper)row.getTag();
		}
		
		// items is the same list handed to the superclass, so positions line up with what the list
		// view counts.
		wrapper.populateFrom(items.get(position));
		
		return(row);
	}
	
}
