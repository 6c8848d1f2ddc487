/*
 * Supplies one list row per chapter, using the same recycling scheme as the category adapter. A
 * new row is inflated from the chapter item layout, and a fresh MyVideoChapterWrapper is stored as
 * its tag. A reused row returns that wrapper, which then refills its views from the chapter at the
 * position.
 */
package com.lorberel.babyguide.models.myclips;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.epc.babyguide.R;

import java.util.ArrayList;
import java.util.List;

public class MyVideoChapterAdapter extends ArrayAdapter<MyVideoChapter> {

	private Activity activity;
	private List <MyVideoChapter> items = null;
	
	public MyVideoChapterAdapter(Context context, int textViewResourceId,
			ArrayList<MyVideoChapter> objects, Activity a) {
		super(context, textViewResourceId, objects);
		
		this.items = objects;
		this.activity = a;
		
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		MyVideoChapterWrapper wrapper = null;
		
		if (row == null){
			LayoutInflater inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			row = inflater.inflate( R.layout.listitem_my_chapter, null, false);
			wrapper = new MyVideoChapterWrapper(row);
			row.setTag(wrapper);
			
		}
		else
		{
			// A recycled row carries the wrapper set when it was inflated, so its views need no
			// second lookup.
			wrapper = (MyVideoChapterWrapper) row.getTag();
		}
			
			wrapper.populateFrom(items.get(position));
			return row;
	}
	
	
}
