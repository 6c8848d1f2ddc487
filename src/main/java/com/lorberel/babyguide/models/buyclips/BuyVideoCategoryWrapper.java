/*
 * Fills one category row: populateFrom sets the name, a chapter count and the image. Each view
 * getter finds its view in the row on first use and caches it, so later bindings of a recycled row
 * skip the lookup.
 */
package com.lorberel.babyguide.models.buyclips;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.epc.babyguide.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BuyVideoCategoryWrapper {

	private TextView title = null;
	private TextView chapters = null;
	private ImageView thumbnail = null;
	private View row = null;
		
	//*****************************************************************************
	//*** CONSTRUCTOR
	public BuyVideoCategoryWrapper(View row) {
		this.row = row;
	}
	
	//*****************************************************************************
	//*** SETTER
	public void populateFrom(BuyVideoCategory item) {
		
		getTitle().setText(item.name);
		
		int chapterSize = item.chapters.size();
	
		// Only a count above 1 gets an s: 1 gives "1 chapter", 3 gives "3 chapters", and 0 gives
		// "0 chapter".
		getChapters().setText(chapterSize + " chapter" + (chapterSize > 1 ? "s" : ""));
		
		// The shared ImageLoader loads the image from item.image into the cached thumbnail view.
		ImageLoader.getInstance().displayImage(item.image, getThumbnail());

	}
	
	//*****************************************************************************
	//*** GETTERS & SETTERS
	
	public TextView getTitle() {
		
		if (title == null) {
			title = (TextView) row.findViewById(R.id.title);
		}
		return title;
		
	}
	
	public TextView getChapters() {
		
		if (chapters == null) {
			chapters = (TextView) row.findViewById(R.id.chapters);
		}
		return chapters;
		
	}

	public ImageView getThumbnail() {
		
		if (thumbnail == null) {
			thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
		}
		return thumbnail;
		
	}
	
}
