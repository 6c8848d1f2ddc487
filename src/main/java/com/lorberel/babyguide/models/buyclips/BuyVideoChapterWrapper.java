/*
 * Fills one chapter row with its name, clip count and image. The title, clip-count and thumbnail
 * views are found in the row once and cached, so a recycled row only resets their contents.
 */
package com.lorberel.babyguide.models.buyclips;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.epc.babyguide.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BuyVideoChapterWrapper {

	private TextView title = null;
	private TextView clips = null;
	private ImageView thumbnail = null;
	private View row = null;
		
	//*****************************************************************************
	//*** CONSTRUCTOR
	public BuyVideoChapterWrapper(View row) {
		this.row = row;
	}
	
	//*****************************************************************************
	//*** SETTER
	public void populateFrom(BuyVideoChapter item) {
		
		getTitle().setText(item.name);
		
		int clipSize = item.clips.size();
	
		// The word is singular unless there is more than one clip: 1 gives "1 clip", 4 gives "4
		// clips", and 0 gives "0 clip".
		getClips().setText(clipSize + " clip" + (clipSize > 1 ? "s" : ""));
		
		// Loaded through the shared ImageLoader from item.image into the cached thumbnail.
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
	
	public TextView getClips() {
		
		if (clips == null) {
			clips = (TextView) row.findViewById(R.id.clips);
		}
		return clips;
		
	}

	public ImageView getThumbnail() {
		
		if (thumbnail == null) {
			thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
		}
		return thumbnail;
		
	}
	
}
