/*
 * Holds one chapter row's views and fills them from a MyVideoChapter: the title from the name, a
 * clip count label, and a thumbnail from the shared image loader. Each view is found on first use
 * and then cached.
 */
package com.lorberel.babyguide.models.myclips;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.epc.babyguide.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyVideoChapterWrapper {
	private TextView title = null;
	private TextView clips = null;
	private ImageView thumbnail = null;
	private View row = null;
	
	public MyVideoChapterWrapper(View row){
		this.row = row;
	}
	
	public void populateFrom(MyVideoChapter item){
		getTitle().setText(item.name);
		final int clipSize = item.clips.size();
		// The plural "s" is added only when the count is above one: 2 clips give "2 clips" and 1
		// gives "1 clip".
		getClips().setText(clipSize + " clip" + (clipSize>1? "s" : ""));
		ImageLoader.getInstance().displayImage(item.image, getThumbnail());
	}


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
