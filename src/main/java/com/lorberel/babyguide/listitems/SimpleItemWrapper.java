/*
 * Holds a list row's title and thumbnail views, found in the row on first use and cached so the
 * same row isn't searched again; populateFrom fills both from a SimpleItem.
 */
package com.lorberel.babyguide.listitems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.epc.babyguide.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SimpleItemWrapper {

	private TextView title = null;
	private ImageView thumbnail = null;
	private View row = null;
		
	//*****************************************************************************
	//*** CONSTRUCTOR
	public SimpleItemWrapper(View row) {
		this.row = row;
	}
	
	//*****************************************************************************
	//*** SETTER
	public void populateFrom(SimpleItem item) {
		
		getTitle().setText(item.getTitle());
		
		// The item's own picture when it has one, else its default thumbnail
		if (item.getURI() != null) {
			// A non-null URI is loaded by the image loader that the application sets up at start;
			// otherwise the item's drawable resource id is shown at once.
			ImageLoader.getInstance().displayImage(item.getURI(), getThumbnail());
		} else {
			getThumbnail().setImageResource(item.getThumbnail());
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

	public ImageView getThumbnail() {
		
		if (thumbnail == null) {
			thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
		}
		return thumbnail;
		
	}
	
}
