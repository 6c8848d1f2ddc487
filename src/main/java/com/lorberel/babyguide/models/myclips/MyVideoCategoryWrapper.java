/*
 * Holds one category row's views and fills them from a MyVideoCategory: the title from the name, a
 * chapter count label, and a thumbnail loaded through the shared image loader. Each view is looked
 * up once and then cached.
 */
package com.lorberel.babyguide.models.myclips;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.epc.babyguide.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyVideoCategoryWrapper {
	private TextView title = null;
	private TextView chapters = null;
	private ImageView thumbnail = null;
	private View row = null;
	
	public MyVideoCategoryWrapper(View row){
		this.row = row;
	}
	
	public void populateFrom(MyVideoCategory item){
		getTitle().setText(item.name);
		final int chapterSize = item.chapters.size();
		// The plural suffix is added only when the count is above one: 1 gives "1 chapter" and 3
		// gives "3 chapters".
		getChapters().setText(chapterSize + " chapter" + (chapterSize>1? "s" : ""));
		ImageLoader.getInstance().displayImage(item.image, getThumbnail());
	}


	public TextView getChapters() {
		// The view is looked up on the first call and then reused for the life of the row, as in
		// the other two getters.
		if (chapters == null) {
			chapters = (TextView) row.findViewById(R.id.chapters);
		      
			
		}
		return chapters;
	}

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
