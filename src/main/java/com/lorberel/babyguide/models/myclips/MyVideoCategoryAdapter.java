/*
 * Supplies one list row per category and recycles rows. A new row is inflated from the category
 * item layout and gets a MyVideoCategoryWrapper as its tag. A reused row hands back that same
 * wrapper, which then refills its views from the category at the position.
 */
package com.lorberel.babyguide.models.myclips;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.epc.babyguide.R;

import java.util.List;

public class MyVideoCategoryAdapter extends ArrayAdapter<MyVideoCategory> {

	private Activity activity;
	private List <MyVideoCategory> items = null;
	
	public MyVideoCategoryAdapter(Context context, int textViewResourceId,
			List<MyVideoCategory> objects, Activity a) {
		super(context, textViewResourceId, objects);
		
		// This is the same list handed to the superclass, so items.get(position) reads the entries
		// the base adapter counts.
		this.items = objects;
		this.activity = a;
		
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		MyVideoCategoryWrapper wrapper = null;
		
		if (row == null){
			LayoutInflater inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			row = inflater.inflate( R.layout.listitem_my_category, null, false);
			wrapper = new MyVideoCategoryWrapper(row);
			row.setTag(wrapper);
			
		}
		else
		{
			wrapper = (MyVideoCategoryWrapper) row.getTag();
		}
			
			wrapper.populateFrom(items.get(position));
			return row;
	}
	
	
}
