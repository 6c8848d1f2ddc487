/*
 * Supplies one list row per clip. The first use of a row inflates the clip item layout and tags
 * the row with a new MyVideoClipWrapper, whose constructor wires the buttons. A reused row returns
 * that wrapper, which is refilled from the clip at the position and re-pointed at that clip's
 * broadcasts.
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

public class MyVideoClipAdapter extends ArrayAdapter<MyVideoClip> {

	private Activity activity;
	private List <MyVideoClip> items = null;
	
	public MyVideoClipAdapter(Context context, int textViewResourceId,
			ArrayList<MyVideoClip> objects, Activity a) {
		super(context, textViewResourceId, objects);
		
		this.items = objects;
		this.activity = a;
		
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		MyVideoClipWrapper wrapper = null;
		
		if (row == null){
			LayoutInflater inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			row = inflater.inflate( R.layout.listitem_my_clip, null, false);
			wrapper = new MyVideoClipWrapper(row);
			row.setTag(wrapper);
			
		}
		else
		{
			wrapper = (MyVideoClipWrapper) row.getTag();
		}
			
			// Refilling also moves the wrapper's broadcast receiver to this clip's id.
			wrapper.populateFrom(items.get(position));
			return row;
	}
	
	
}
