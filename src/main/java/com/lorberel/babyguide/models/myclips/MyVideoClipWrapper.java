/*
 * Drives one clip row. populateFrom shows the clip's title, length and thumbnail and picks which
 * action button is visible. A click listener either plays the downloaded file or starts a
 * download. A local broadcast receiver resets the buttons when a broadcast arrives for the clip.
 * The receiver listens on an action equal to the clip id and is moved to the new clip each time
 * the row is refilled; currentItem is the state all three share.
 */
package com.lorberel.babyguide.models.myclips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.epc.babyguide.R;
import com.lorberel.babyguide.EPCApplication;
import com.lorberel.babyguide.VideoActivity;
import com.lorberel.babyguide.managers.VideoManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyVideoClipWrapper {
	private TextView title = null;
	private TextView length = null;
	private ImageView thumbnail = null;
	private View row = null;
	private Button btnInQueue = null;
	private Button btnDownload = null;
	private Button btnDownloading = null;
	private Button btnPlay = null;
	private MyVideoClip currentItem;
	/**
	 * One listener serves both the download and the play buttons, and onClick tells them apart by
	 * view id.
	 */
	private ButtonListener ocl = new ButtonListener();
	public MyVideoClipReceiver mvcr = new MyVideoClipReceiver();

	/**
	 * The buttons are wired once here, so repeated populateFrom calls on a recycled row add no
	 * further listeners.
	 */
	public MyVideoClipWrapper(View row) {
		this.row = row;
		getBtnDownload().setOnClickListener(ocl);
		getBtnPlay().setOnClickListener(ocl);
	}

	public void populateFrom(MyVideoClip item) {
		// A recycled row is still listening for its previous clip. Without unregistering, that
		// clip's broadcasts would reset this row's buttons while it shows the new clip.
		if (currentItem != null) {
			LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mvcr);
		}
		// The filter's action is the clip id, so only broadcasts sent with that id as their action
		// reach this row.
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(mvcr, new IntentFilter(item.id));
		this.currentItem = item;
		getTitle().setText(item.name);
		getLength().setText(item.length);
		ImageLoader.getInstance().displayImage(item.image, getThumbnail());
		
		// isAvailable is always true, so a clip that is neither downloaded nor downloading always
		// shows the download button.
		boolean isAvailable = true;
		boolean isDownloaded = item.downloaded;
		boolean isDownloading = VideoManager.getInstance().isItemDownloading(item.id);
		
		// Downloaded takes precedence over downloading. Exactly one of download, downloading and
		// play is left visible, and in-queue is hidden in every branch.
		if (isDownloaded) {
			getBtnInQueue().setVisibility(View.GONE);
			getBtnDownload().setVisibility(View.GONE);
			getBtnDownloading().setVisibility(View.GONE);
			getBtnPlay().setVisibility(View.VISIBLE);
		} else if (isDownloading) {
			getBtnInQueue().setVisibility(View.GONE);
			getBtnDownload().setVisibility(View.GONE);
			getBtnDownloading().setVisibility(View.VISIBLE);
			getBtnPlay().setVisibility(View.GONE);
		} else if (isAvailable) {
			getBtnInQueue().setVisibility(View.GONE);
			getBtnDownload().setVisibility(View.VISIBLE);
			getBtnDownloading().setVisibility(View.GONE);
			getBtnPlay().setVisibility(View.GONE);
		}
	}

	public TextView getTitle() {
		if (title == null) {
			title = (TextView) row.findViewById(R.id.title);
		}
		return title;
	}

	public TextView getLength() {
		if (length == null) {
			length = (TextView) row.findViewById(R.id.length);

		}
		return length;
	}

	public ImageView getThumbnail() {
		if (thumbnail == null) {
			thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
		}
		return thumbnail;
	}
	
	public Button getBtnInQueue() {
		if (btnInQueue == null) {
			btnInQueue = (Button) row.findViewById(R.id.in_queue);
		}
		return btnInQueue;
	}
	
	public Button getBtnDownload() {
		if (btnDownload == null) {
			btnDownload = (Button) row.findViewById(R.id.download);
		}
		return btnDownload;
	}
	
	public Button getBtnDownloading() {
		if (btnDownloading == null) {
			btnDownloading = (Button) row.findViewById(R.id.downloading);
		}
		return btnDownloading;
	}
	
	public Button getBtnPlay() {
		if (btnPlay == null) {
			btnPlay = (Button) row.findViewById(R.id.play);
		}
		return btnPlay;
	}

	private final class ButtonListener implements View.OnClickListener {
		public void onClick(View v) {
            // Nothing happens, for either button, unless the storage check passes.
            if (VideoManager.getInstance().isExternalStorageAvailable(v)) {
    			if (v.getId() == R.id.play) {
    				Intent vpa = new Intent(v.getContext(), VideoActivity.class);
    				// The file path is the app's external files directory, then "/", then the clip
    				// id. The clip object itself is also passed, as a Serializable extra.
    				vpa.putExtra("com.lorberel.babyguide.vpa.videopath", EPCApplication.getInstance().getExternalFilesDir(null)+"/"+currentItem.id);
    				vpa.putExtra("com.lorberel.babyguide.vpa.videoclip", currentItem);
    	            v.getContext().startActivity(vpa);
    			} else {
    				// Any click that is not on play comes from the download button. The row
    				// switches to downloading at once, without waiting for a broadcast.
    				VideoManager.getInstance().startDownload(currentItem);
    				
    				getBtnInQueue().setVisibility(View.GONE);
    				getBtnDownload().setVisibility(View.GONE);
    				getBtnDownloading().setVisibility(View.VISIBLE);
    				getBtnPlay().setVisibility(View.GONE);
    			}
    		}
		}
	}

	private final class MyVideoClipReceiver extends BroadcastReceiver {
		/**
		 * Any broadcast on the clip id's action shows play for a downloaded clip, else download; the
		 * intent's contents are not read, and item.downloaded is not changed here.
		 */
		public void onReceive (Context context, Intent intent) {
			getBtnInQueue().setVisibility(View.GONE);
			getBtnDownload().setVisibility(currentItem.downloaded ? View.GONE : View.VISIBLE);
			getBtnDownloading().setVisibility(View.GONE);
			getBtnPlay().setVisibility(currentItem.downloaded ? View.VISIBLE : View.GONE);
		}
	}
	
}
