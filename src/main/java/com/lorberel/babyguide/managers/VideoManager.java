/*
 * Keeps the app's video catalogue and the user's owned clips, and runs their downloads. A
 * VideoXMLTask restores owned categories and bundle ids from s.bin, reads three XML feeds (cached
 * in d.bin and fetched again only when the videos feed's hash changes), links them into
 * categories, chapters, clips and bundles, grants the free clips and broadcasts
 * ACTION_VIDEOS_READY. The purchase paths (buy, provide, provideBundleItems, setOwned) copy
 * catalogue clips into the owned tree and save it through updateMyState. The download methods hand
 * owned clips to the system DownloadManager and track them in mRequests until the completion
 * receiver marks them. All state sits in static fields, and methods that walk the owned or
 * catalogue lists need that load to have finished first.
 */
package com.lorberel.babyguide.managers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.lorberel.babyguide.EPCApplication;
import com.lorberel.babyguide.models.buyclips.BuyVideoBundle;
import com.lorberel.babyguide.models.buyclips.BuyVideoCategory;
import com.lorberel.babyguide.models.buyclips.BuyVideoChapter;
import com.lorberel.babyguide.models.buyclips.BuyVideoClip;
import com.lorberel.babyguide.models.myclips.MyVideoCategory;
import com.lorberel.babyguide.models.myclips.MyVideoChapter;
import com.lorberel.babyguide.models.myclips.MyVideoClip;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideoManager {

	protected static final String TAG = "VideoManager";
	
	/**
	 * Local broadcast actions. Screens also receive broadcasts whose action is a clip or bundle
	 * id, so they can listen for changes to a single item.
	 */
	public static final String ACTION_VIDEOS_READY = "ACTION_VIDEOS_READY";
	public static final String ACTION_VIDEOS_UPDATED = "ACTION_VIDEOS_UPDATED";
	public static final String ACTION_DOWNLOAD_QUEUE_CHANGED = "ACTION_DOWNLOAD_QUEUE_CHANGED";
	
	/**
	 * Created when the class is first used, so the constructor's receivers are registered and the
	 * DownloadManager is fetched at that moment; EPCApplication's context must already exist by
	 * then.
	 */
	private static VideoManager INSTANCE = new VideoManager();
	/**
	 * Set only by the ACTION_VIDEOS_READY receiver registered in the constructor, and never
	 * cleared, so once one load succeeds isReady keeps returning true.
	 */
	private static boolean mIsReady = false;
	/**
	 * Non-null while a load is running; isReady checks it so it never starts a second task, and
	 * onPostExecute clears it so a failed load can be retried.
	 */
	private static VideoXMLTask mTask = null;
	/**
	 * Purchasable catalogue from the last load; null before any load finishes and after a load
	 * without network or with a fetch or parse error.
	 */
	private static VideoLists mVideoLists = null;

	private static DownloadManager dm;
	/**
	 * Product ids of bundles the user owns, without duplicates (see setBundleOwned); saved to
	 * s.bin after mMyCategories.
	 */
	private static ArrayList<String> mMyBundles;
	/**
	 * Owned clips as a category, chapter, clip tree. Assigned by VideoXMLTask, so the download,
	 * count and purchase methods that iterate it need that task to have run.
	 */
	private static ArrayList<MyVideoCategory> mMyCategories;
	/**
	 * Downloads that have been enqueued and have not yet completed, one entry per startDownload
	 * call that reached the enqueue branch.
	 */
	private static ArrayList<DownloadRequestItem> mRequests = new ArrayList<DownloadRequestItem>();
	
	
	
	/**
	 * The local receiver turns the ACTION_VIDEOS_READY broadcast into the mIsReady flag. The two
	 * system receivers are registered on the application, so they stay active for as long as this
	 * singleton exists.
	 */
	private VideoManager() {
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mIsReady = true;
			}
		}, new IntentFilter(ACTION_VIDEOS_READY));
		
		
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		EPCApplication.getInstance().registerReceiver(downloadReceiver, filter);

		IntentFilter filter2 = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		EPCApplication.getInstance().registerReceiver(downloadNotificationClickedReceiver, filter2);
		
		
		// Assigned last, but the receivers only use it when a download broadcast arrives, after
		// the constructor has finished.
		dm = (DownloadManager) EPCApplication.getInstance().getSystemService( Context.DOWNLOAD_SERVICE );
	}
	
	
	public static VideoManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Joins a relative path from the feeds onto the admin base; used for the feed files and for
	 * every thumbnail path parsed from them.
	 */
	protected static String fullUrl(String suffix) {
		return "https://app.clipshost.example/appadmin/" + suffix;
	}
	
	
	//////////////////////////////////////////////////
	//	DOWNLOAD RECEIVERS
	//////////////////////////////////////////////////

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 when the extra is absent; that id matches no queue entry, so such broadcasts are
			// ignored.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			DownloadRequestItem thisRequest = null;
			// No break, so if two entries share a reference, the last one found is handled.
			for (DownloadRequestItem dri : mRequests) {
				if (dri.reference == id) {
					thisRequest = dri;
				}
			}
			// Removed from the queue before the broadcasts, so listeners reading
			// countDownloadQueue see the new size. The flag is set before saving so s.bin records
			// whether the clip downloaded; a failed download leaves it to be started again.
			if (thisRequest != null) {
				mRequests.remove(thisRequest);
				Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
				// The clip counts as downloaded only if the system still has a record for this id
				// and that record's status is successful; a missing row (moveToFirst false) counts
				// as not downloaded.
				thisRequest.clip.downloaded = c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
				c.close();
				try {
					updateMyState();
				} catch (IOException e) {
					// ignore
				}
				// The clip id is used as the action, so a screen showing that clip can refresh its
				// own state.
				LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(thisRequest.id));
				LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(ACTION_DOWNLOAD_QUEUE_CHANGED));
			}
		}
	};
	

	/**
	 * Registered for notification clicks, but both branches do nothing, so a click has no effect
	 * here.
	 */
	private BroadcastReceiver downloadNotificationClickedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			  String action = intent.getAction();

			  if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				  // do nothing
			  } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
				  // do nothing
			  }
		}
	};
	
	
	
	//////////////////////////////////////////////////
	//	GENERAL METHODS
	//////////////////////////////////////////////////

	public boolean isNetworkAvailable() {
		// A connection that is still being set up counts as available; VideoXMLTask skips the
		// whole network load when this returns false.
		ConnectivityManager cm = (ConnectivityManager) EPCApplication.getContext().getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	
	
	/**
	 * Starts the background load on the first call, then returns false until ACTION_VIDEOS_READY
	 * has been received. After a failed load onPostExecute clears mTask, so the next call starts
	 * another attempt.
	 */
	public boolean isReady() {
		boolean ready = false;
		if (!mIsReady) {
			if (mTask == null) {
				mTask = new VideoXMLTask();
				mTask.execute();
			}
		} else {
			ready = true;
		}
		return ready;
	}
	
	
	
	/**
	 * Null until a load succeeds; callers should check isReady first.
	 */
	public static VideoLists getVideoLists() {
		return mVideoLists;
	}
	
	
	
	public static ArrayList<MyVideoCategory> getMyVideoCategories() {
		return mMyCategories;
	}
	
	
	
	
	
	
	
	//////////////////////////////////////////////////
	//	DOWNLOAD METHODS
	//////////////////////////////////////////////////
	
	public void startDownloadAll() {
		// Skips clips already downloaded or already queued, so calling this again enqueues nothing
		// twice. Clips whose file already exists are marked downloaded by startDownload instead of
		// being queued.
		for (MyVideoCategory category : mMyCategories) {
			for (MyVideoChapter chapter : category.chapters) {
				for (MyVideoClip clip : chapter.clips) {
					if (!clip.downloaded && !isItemDownloading(clip.id)) {
						startDownload(clip);
					}
				}
			}
		}
	}

	/**
	 * Uses the same filter as startDownloadAll, so the count equals the number of startDownload
	 * calls it would make (for example 3 owned clips, 1 downloaded and 1 queued gives 1).
	 */
	public int countDownloadAll() {
		int count = 0;
		for (MyVideoCategory category : mMyCategories) {
			for (MyVideoChapter chapter : category.chapters) {
				for (MyVideoClip clip : chapter.clips) {
					if (!clip.downloaded && !isItemDownloading(clip.id)) {
						count++;
					}
				}
			}
		}
		return count;
	}


	/**
	 * Matches the category id against every owned category rather than stopping at the first
	 * match.
	 */
	public void startDownloadCategory(int id) {
		for (MyVideoCategory category : mMyCategories) {
			if (category.id == id) {
				for (MyVideoChapter chapter : category.chapters) {
					for (MyVideoClip clip : chapter.clips) {
						if (!clip.downloaded && !isItemDownloading(clip.id)) {
							startDownload(clip);
						}
					}
				}
			}
		}
	}


	/**
	 * Counterpart of startDownloadCategory with the same filter, for showing how many clips a
	 * category download would start.
	 */
	public int countDownloadCategory(int id) {
		int count = 0;
		for (MyVideoCategory category : mMyCategories) {
			if (category.id == id) {
				for (MyVideoChapter chapter : category.chapters) {
					for (MyVideoClip clip : chapter.clips) {
						if (!clip.downloaded && !isItemDownloading(clip.id)) {
							count++;
						}
					}
				}
			}
		}
		return count;
	}

	
	
	/**
	 * Searches every owned category for the chapter id, since callers pass only the chapter id.
	 */
	public void startDownloadChapter(int id) {
		for (MyVideoCategory category : mMyCategories) {
			for (MyVideoChapter chapter : category.chapters) {
				if (chapter.id == id) {
					for (MyVideoClip clip : chapter.clips) {
						if (!clip.downloaded && !isItemDownloading(clip.id)) {
							startDownload(clip);
						}
					}
				}
			}
		}
	}

	
	
	/**
	 * Counterpart of startDownloadChapter with the same filter and search.
	 */
	public int countDownloadChapter(int id) {
		int count = 0;
		for (MyVideoCategory category : mMyCategories) {
			for (MyVideoChapter chapter : category.chapters) {
				if (chapter.id == id) {
					for (MyVideoClip clip : chapter.clips) {
						if (!clip.downloaded && !isItemDownloading(clip.id)) {
							count++;
						}
					}
				}
			}
		}
		return count;
	}
	
	
	
	/**
	 * Counts only downloads in progress; entries are removed by the completion receiver, whether
	 * the download succeeded or failed.
	 */
	public int countDownloadQueue() {
		return mRequests.size();
	}
	
	
	

	
	
	public void startDownload(MyVideoClip thisClip) {
		// Asks for the .mp4 form of the stored URL, e.g. ".../intro.mov" becomes ".../intro.mp4";
		// URLs without ".mov" are left unchanged.
		Uri downloadUri = Uri.parse( thisClip.videoUrl.replace(".mov", ".mp4") );

		// see if it exists first, otherwise proceed
		File downloadLoc = new File( EPCApplication.getInstance().getExternalFilesDir(null), thisClip.id );
		// A file already on disk is treated as a finished download, so no request is made; this is
		// also how clips downloaded earlier are recovered if the saved flag was lost.
		if (downloadLoc.exists()) {
			// already downloaded... just set object
			thisClip.downloaded = true;
			try {
				updateMyState();
			} catch (IOException e) {
				// ignore
			}			
			// let other screens know that content is available
			LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(ACTION_VIDEOS_READY));
			LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(thisClip.id));
		} else {
			// not downloaded yet, enqueue to download
			DownloadManager.Request req = new DownloadManager.Request( downloadUri );
			// Downloads run only on Wi-Fi and never while roaming; on other networks the system
			// holds the request until these conditions are met.
			req.setAllowedNetworkTypes( DownloadManager.Request.NETWORK_WIFI );
			req.setAllowedOverRoaming( false );
			req.setTitle( thisClip.name );
			req.setDestinationInExternalFilesDir( EPCApplication.getContext(), null, thisClip.id );
			
			DownloadRequestItem dri = new DownloadRequestItem();
			// Keeps the system download id so the completion receiver can find this entry, and the
			// clip id so isItemDownloading can find it.
			dri.reference = dm.enqueue( req );
			dri.id = thisClip.id;
			dri.clip = thisClip;
			mRequests.add( dri );
			
			// Sent after the add, so listeners reading countDownloadQueue see the new size.
			LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(ACTION_DOWNLOAD_QUEUE_CHANGED));
		}
	}
	
	
	
	
	/**
	 * Returns true when external storage is mounted; otherwise it shows a dialog using the view's
	 * context and returns false, so it must be called on the UI thread.
	 */
	public boolean isExternalStorageAvailable(View v) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
			alert.setTitle("External Storage Required");
			alert.setMessage("In order to download or play any videos, you must have mounted an SD card.");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Do nothing
				}
			});
			alert.show();
			return false;
		}
	}

	
	
	/**
	 * Linear search of the download queue by clip id; the id must not be null because it is the
	 * receiver of equals.
	 */
	public boolean isItemDownloading(String id) {
		for (DownloadRequestItem thisRequest : mRequests) { 
			if (id.equals(thisRequest.id)) {
				return true;
			}
		}
		return false;
	}
	

	
	
	
	
	//////////////////////////////////////////////////
	//	PROVISION METHODS
	//////////////////////////////////////////////////

	
	public ArrayList<BuyVideoCategory> getAvailableCategories() {
		// Null until the catalogue has loaded.
		return mVideoLists != null ? mVideoLists.allCategories : null;
	}
	
	public boolean isFree(String productId) {
		// Exact, case-sensitive match against the same five product ids that VideoXMLTask grants
		// on every load.
		String[] allowed = {"com.epc.breastfeedingbenefits", "com.epc.meningitis", "com.epc.bottledemo", "com.epc.chokingdemo", "com.epc.hidinggames"};
		boolean free = false;
		for (String thisId : allowed) {
			if (productId.equals(thisId)) {
				free = true;
				break;
			}
		}
		return free;
	}
	
	
	/**
	 * A clip counts as purchased once it is in the owned tree, whether or not it has been
	 * downloaded.
	 */
	public boolean isPurchased(String id) {
		for (MyVideoCategory category : mMyCategories) {
			for (MyVideoChapter chapter : category.chapters) {
				for (MyVideoClip clip : chapter.clips) {
					if (clip.id.equals(id)) {
						return true;
					}
				}
			}
		}
		return false;
		
	}

	public ArrayList<BuyVideoClip> search(String[] terms) {
		// Returns an empty list while the catalogue is not ready; in that case the isReady call
		// also starts the load.
		ArrayList<BuyVideoClip> clips = new ArrayList<BuyVideoClip>();
		if (isReady()) {
			for (String term : terms) {
				for (BuyVideoClip clip : mVideoLists.allClips) {
					// skip clips already matched by an earlier term
					if (! clips.contains(clip)) {
						boolean found = false;
						// Names are lowercased but the terms are not, so only lowercase terms can
						// match. For example, the term "sleep" matches the name "Sleep Tips",
						// while "Sleep" matches nothing.
						if (clip.name.toLowerCase(Locale.ENGLISH).contains(term)) {
							clips.add(clip);
							found = true;
						}
						if (!found) {
							// Keywords were lowercased and split when parsed, so a keyword list of
							// "sleep, crying" matches the terms "cry" and "sleep" by substring.
							for (int i = 0; i < clip.searchKeywords.length; i++) {
								if (!found && clip.searchKeywords[i].contains(term)) {
									clips.add(clip);
									break;
								}
							}
						}
					}
				}
			}
		}
		return clips;
	}

	
	
	/**
	 * Grants store products by product id, and needs the catalogue to be loaded. Each clip is
	 * added without its own notification, and the state is saved once and ACTION_VIDEOS_UPDATED is
	 * sent once at the end, rather than once per clip.
	 */
	public void provide(String[] products) {
		for (String product : products) {
			// Every clip with this product id is granted, not only the first.
			for (BuyVideoClip clip : mVideoLists.allClips) {
				if (clip.productId.equals(product)) {
					provide(clip, true, false);
					LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(clip.id));
				}
			}
			// Only the first bundle with this product id is handled, because of the break.
			for (BuyVideoBundle bundle : mVideoLists.allBundles) {
				if (bundle.productId.equals(product)) {
					setBundleOwned(bundle);
					for (BuyVideoClip clip : bundle.clips) {
						provide(clip, true, false);
						LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(clip.id));
					}
					LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(bundle.id));
					break;
				}
			}
		}
		// Saves the state even when no product matched anything.
		try {
			updateMyState();
		} catch (IOException e) {
			// ignore
		}
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(ACTION_VIDEOS_UPDATED));
	}
	
	
	
	/**
	 * Keeps mMyBundles free of duplicates, so a bundle granted twice is stored once.
	 */
	private void setBundleOwned(BuyVideoBundle bundle) {
		for (String s : mMyBundles) {
			if (s.equals(bundle.productId)) {
				return;
			}
		}
		mMyBundles.add(bundle.productId);
	}

	
	
	/**
	 * Grants one clip with notification, which sends ACTION_VIDEOS_UPDATED and the clip id.
	 */
	public void buy(BuyVideoClip currentItem) {
		provide(currentItem, false, true);
	}
	

	
	/**
	 * A bundle counts as purchased only if its product id was recorded by setBundleOwned, not when
	 * all of its clips happen to be owned.
	 */
	public boolean isBundlePurchased(String productId) {
		for (String s : mMyBundles) {
			if (s.equals(productId)) {
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * Grants every clip in the bundle and records the bundle itself as owned.
	 */
	public void buy(BuyVideoBundle bundle) {
		provideBundleItems(bundle);
	}

	
	
	/**
	 * Each clip is granted without its own save notification. The bundle-level broadcasts are sent
	 * only if at least one clip was new, so regranting an owned bundle only saves the state again.
	 */
	public void provideBundleItems(BuyVideoBundle thisBundle) {
		boolean provided = false;
		for (BuyVideoClip thisClip : thisBundle.clips) {
			if(provide(thisClip, false, false)) {
				provided = true;
				LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(thisClip.id));
			}
		}
		// The bundle is recorded as owned even when all of its clips were already owned.
		setBundleOwned(thisBundle);
		if (provided) {
			LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(ACTION_VIDEOS_UPDATED));
			LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(thisBundle.id));
		}

		try {
			updateMyState();
		} catch (IOException e) {
			// ignore
		}
	}
	
	
	
	/**
	 * Bundles are searched before clips and only the first match is updated, so a product id
	 * shared by a bundle and a clip sets only the bundle's price. Before the catalogue loads, the
	 * call does nothing.
	 */
	public void setPrice(String sku, String price) {
		if (mVideoLists != null) {
			for (BuyVideoBundle bundle : mVideoLists.allBundles) {
				if (bundle.productId.equals(sku)) {
					bundle.price = price;
					LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(bundle.id));
					return;
				}
			}
			for (BuyVideoClip clip : mVideoLists.allClips) {
				if (clip.productId.equals(sku)) {
					clip.price = price;
					LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(clip.id));
					return;
				}
			}
		}
	}
	
	

	public void setOwned(String sku) {
		// A matching bundle takes priority: its clips are granted through provideBundleItems and
		// the clip search is skipped.
		for (BuyVideoBundle bundle : mVideoLists.allBundles) {
			if (bundle.productId.equals(sku)) {
				for (String myB : mMyBundles) {
					myB.equals(sku);
				}
				provideBundleItems(bundle);
				return;
			}
		}
		// Otherwise the first clip with this product id is granted with notification.
		for (BuyVideoClip c : mVideoLists.allClips) {
			if (c.productId.equals(sku)) {
				provide(c, false, true);
				return;
			}
		}
	}
	
	

	
	///////////////////////////////
	
	
	public void provide(BuyVideoClip thisClip, boolean isFree) { provide(thisClip, isFree, true); }
	/**
	 * Copies a catalogue clip into the owned tree, creating its category and chapter when missing.
	 * Returns false without saving or notifying when the clip is already in its chapter, and true
	 * after adding it. The clip must be linked to a chapter and category, as VideoXMLTask does.
	 */
	public boolean provide(BuyVideoClip thisClip, boolean isFree, boolean shouldNotify) {
		boolean result = false;
		MyVideoCategory mcCategory = null;
		MyVideoChapter mcChapter = null;
		boolean exists = false;

		
		// check for this category and merge/add
		for (MyVideoCategory thisCategory : mMyCategories) {
			if (thisClip.chapter.category.id == thisCategory.id) {
				mcCategory = thisCategory;
			}
		}
		if (mcCategory == null) {
			mcCategory = new MyVideoCategory();
			mcCategory.id = thisClip.chapter.category.id;
			mcCategory.image = thisClip.chapter.category.image;
			mcCategory.name = thisClip.chapter.category.name;
			mMyCategories.add(mcCategory);
			// Broadcasts for a new category and a new chapter are sent as soon as each is created,
			// before the clip is added.
			LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent("NEW_CATEGORY"));
		}

		
		// check for this chapter and merge/add
		for (MyVideoChapter thisChapter : mcCategory.chapters) {
			if (thisClip.chapter.id == thisChapter.id) {
				mcChapter = thisChapter;
			}
		}
		if (mcChapter == null) {
			mcChapter = new MyVideoChapter();
			mcChapter.id = thisClip.chapter.id;
			mcChapter.image = thisClip.chapter.image;
			mcChapter.name = thisClip.chapter.name;
			// Copies the bundle id from the catalogue chapter, which VideoXMLTask links to the
			// bundle that has the same chapter id.
			mcChapter.bundleId = thisClip.chapter.bundle.id;
			mcCategory.chapters.add(mcChapter);
			LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent("NEW_CHAPTER"));
		}
		
		
		// Finding the clip ends the method here, so the sort, save and notification below are
		// skipped.
		for (MyVideoClip thisMyClip : mcChapter.clips) {
			if (thisClip.id.equals(thisMyClip.id)) {
				exists = true;
				return result;
			}
		}
		if (!exists) {
			MyVideoClip mcClip = new MyVideoClip();
			mcClip.id = thisClip.id;
			mcClip.name = thisClip.name;
			mcClip.downloaded = false;
			mcClip.image = thisClip.image;
			mcClip.length = thisClip.length;
			mcClip.videoUrl = thisClip.downloadURL;
			mcClip.order = thisClip.order;
			mcChapter.clips.add(mcClip);
			LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent("NEW_CLIP"));
		}
		
		
		
		// Keeps the chapter's clips in feed order, using the order value set while parsing
		// videos.xml.
		Collections.sort(mcChapter.clips, new Comparator<MyVideoClip>()
		{
			public int compare( MyVideoClip c1, MyVideoClip c2) {
				return (c1.order >= c2.order ? 1 : -1); 
			}
		});
		// Saves after every new clip, so a clip is kept across restarts even if its caller never
		// saves.
		try {
			updateMyState();
		} catch (IOException e) {
			// ignore
		}
		// Free grants announce readiness; paid grants announce the update and the clip id. Callers
		// that grant many clips pass false and notify once themselves.
		if (shouldNotify) {
			if (isFree) {
				LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(VideoManager.ACTION_VIDEOS_READY));
			} else {
				LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(VideoManager.ACTION_VIDEOS_UPDATED));
				LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(thisClip.id));
			}
		}	
		result = true;
		return result;
	}


	/**
	 * Overwrites s.bin with the categories first and the bundle ids second. VideoXMLTask reads
	 * them back in this order, so the order must not change.
	 */
	private void updateMyState() throws FileNotFoundException, IOException {
		File myState = new File(EPCApplication.getContext().getFilesDir(), "s.bin");
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(myState));
		oos.writeObject(mMyCategories);
		oos.writeObject(mMyBundles);
		oos.close();
	}


	
	/**
	 * Catalogue built by one load. Clips and bundles point to their chapter, and chapters point to
	 * their category, after the linking steps in VideoXMLTask.
	 */
	protected static class VideoLists {
		public ArrayList<BuyVideoClip> allClips = new ArrayList<BuyVideoClip>();
		public ArrayList<BuyVideoBundle> allBundles = new ArrayList<BuyVideoBundle>();
		public ArrayList<BuyVideoChapter> allChapters = new ArrayList<BuyVideoChapter>();
		public ArrayList<BuyVideoCategory> allCategories = new ArrayList<BuyVideoCategory>();
	}
	
	/**
	 * One pending download: reference is the system download id, id is the clip id that is also
	 * used as a broadcast action, and clip is the owned clip to mark when the download completes.
	 */
	protected static class DownloadRequestItem {
		public long reference;
		public MyVideoClip clip;
		public String id;
	}
	
	/**
	 * Loads in the background and returns the catalogue, or null if there is no network or a fetch
	 * or parse error. The owned state and the free grants are applied to the shared fields from
	 * this background thread.
	 */
	protected static class VideoXMLTask extends AsyncTask<Void, Void, VideoLists> {
		@Override
		protected VideoLists doInBackground(Void... params) {
			VideoLists lists = new VideoLists();
			
			// check for and restore current collection from disk
			try {
				// The owned state is restored before any network work, because the free-clip
				// grants below add to mMyCategories and mMyBundles.
				File myState = new File(EPCApplication.getContext().getFilesDir(), "s.bin");
				if (myState.exists()) {
					ObjectInputStream ois = new ObjectInputStream(new FileInputStream(myState));
					@SuppressWarnings("unchecked")
					ArrayList<MyVideoCategory> savedCategories = (ArrayList<MyVideoCategory>) ois.readObject();
					@SuppressWarnings("unchecked")
					ArrayList<String> savedBundles = (ArrayList<String>) ois.readObject();
					// The restored lists replace the shared ones completely, and
					// ACTION_VIDEOS_UPDATED tells screens that owned content is available before
					// the catalogue is.
					mMyCategories = savedCategories;
					mMyBundles = savedBundles;
					ois.close();
					LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(VideoManager.ACTION_VIDEOS_UPDATED));
				} else {
					// A first run with no s.bin starts with empty owned lists.
					mMyCategories = new ArrayList<MyVideoCategory>();
					mMyBundles = new ArrayList<String>();
				}
			} catch (IOException e) {
				// saved state could not be read: start with nothing owned
				mMyCategories = new ArrayList<MyVideoCategory>();
				mMyBundles = new ArrayList<String>();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			
			
			
			// Without a network the owned lists stay restored, but the catalogue is null, so
			// readiness is not broadcast and isReady will try again.
			if (!VideoManager.getInstance().isNetworkAvailable()) {
				// cannot reach internet, return null
				lists = null;
			} else {
				try {
					// get remote updates
					URL urlClips = new URL(fullUrl("videos.xml"));
					URL urlCategories = new URL(fullUrl("categories.xml"));
					URL urlChapters = new URL(fullUrl("chapters.xml"));
					
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xppClips = factory.newPullParser();
					
					// get videos.xml (clips)
					String line;
					StringBuilder sb = new StringBuilder();
					// Lines are joined without line breaks, so the stored text is one continuous
					// string.
					BufferedReader br = new BufferedReader(new InputStreamReader(urlClips.openConnection().getInputStream()));
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					br.close();
					// Drops everything up to and including the first '>', e.g. an opening XML
					// declaration: "<?xml version=\"1.0\"?><videos>..." becomes "<videos>...".
					line = sb.substring(sb.indexOf(">") + 1);
					
					
					// check if content changed
					int hash = line.hashCode();
					int oldh = EPCApplication.getContext().getSharedPreferences("EPC", Context.MODE_PRIVATE).getInt("h", 0);
					DownloadData data = new DownloadData();
					// When the hash differs from the stored one, the chapter and category feeds
					// are fetched and saved with the clips; otherwise all three are read back from
					// d.bin.
					if (oldh != hash) {
						StringBuilder sb2 = new StringBuilder();
						String line2;
						
						// get chapters.xml
						BufferedReader br2 = new BufferedReader(new InputStreamReader(urlChapters.openConnection().getInputStream()));
						while ((line2 = br2.readLine()) != null) {
							sb2.append(line2);
						}
						br2.close();
						line2 = sb2.substring(sb2.indexOf(">") + 1);
						StringBuilder sb3 = new StringBuilder();
						String line3;
						
						
						// get categories.xml
						BufferedReader br3 = new BufferedReader(new InputStreamReader(urlCategories.openConnection().getInputStream()));
						while ((line3 = br3.readLine()) != null) {
							sb3.append(line3);
						}
						br3.close();
						line3 = sb3.substring(sb3.indexOf(">") + 1);


						// downloaded from web, store to disk
						data.clips = line;
						data.chapters = line2;
						data.categories = line3;
						// All three feed texts are cached together in d.bin so an unchanged videos
						// feed can reuse them.
						File myXml = new File(EPCApplication.getContext().getFilesDir(), "d.bin");
						ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(myXml));
						oos.writeObject(data);
						oos.close();

						// store hash value in prefs for checking later
						Context c = EPCApplication.getContext();
						SharedPreferences prefs = c.getSharedPreferences("EPC", Context.MODE_PRIVATE);
						Editor edit = prefs.edit();
						// The hash is stored only after d.bin has been written, so a failed write
						// leaves the old hash in place and the next load fetches again.
						edit.putInt("h", line.hashCode());
						edit.commit();
					} else {
						// no updates were downloaded, so pull from disk
						File myXml = new File(EPCApplication.getContext().getFilesDir(), "d.bin");
						try {
							ObjectInputStream ois = new ObjectInputStream(new FileInputStream(myXml));
							data = (DownloadData) ois.readObject();
							ois.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// Parses the cached or fresh videos text from memory rather than from the
					// network.
					xppClips.setInput(new InputStreamReader(new ByteArrayInputStream(data.clips.getBytes())));
					// populate our buy video list
					boolean insideVideo = false;
					boolean insideBundle = false;
					// Counts finished video elements in document order; the value becomes each
					// clip's sort order, starting at 0.
					int order = 0;
					int eventType = xppClips.getEventType();
					BuyVideoClip videoClip = null;
					BuyVideoBundle videoBundle = null;
					ArrayList<String> productIds = new ArrayList<String>();
					while (eventType != XmlPullParser.END_DOCUMENT){
						// Shared tags such as id and name go to whichever element is open, decided
						// by the insideVideo and insideBundle flags; tags outside both are
						// ignored.
						if(eventType == XmlPullParser.START_TAG && xppClips.getName().equalsIgnoreCase("video")){
							insideVideo = true;
							videoClip = new BuyVideoClip();
						} else if (eventType == XmlPullParser.START_TAG && xppClips.getName().equalsIgnoreCase("bundle")){
							insideBundle = true;
							videoBundle = new BuyVideoBundle();
						}  else if (eventType == XmlPullParser.START_TAG && xppClips.getName().equalsIgnoreCase("id")){
		    				if (insideVideo) {
		    					videoClip.id = xppClips.nextText();
		    				} else if (insideBundle) {
		    					videoBundle.id = xppClips.nextText();
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppClips.getName().equalsIgnoreCase("name")){
		    				if (insideVideo) {
		    					videoClip.name = xppClips.nextText();
		    				} else if (insideBundle) {
		    					videoBundle.name = xppClips.nextText();
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppClips.getName().equalsIgnoreCase("summary")){
		    				if (insideBundle) {
		    					videoBundle.summary = xppClips.nextText();
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppClips.getName().equalsIgnoreCase("length")){
		    				if (insideVideo) {
		    					videoClip.length = xppClips.nextText();
		    				} else if (insideBundle) {
		    					videoBundle.length = xppClips.nextText();
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppClips.getName().equalsIgnoreCase("chapterId")){
		    				if (insideVideo) {
		    					// Numeric tags are parsed with Integer.parseInt, so they must hold
		    					// plain integers.
		    					videoClip.chapterId = Integer.parseInt(xppClips.nextText());
		    				} else if (insideBundle) {
		    					videoBundle.chapterId = Integer.parseInt(xppClips.nextText());
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppClips.getName().equalsIgnoreCase("thumbnail")){
		    				if (insideVideo) {
		    					// Thumbnails are relative paths made absolute with fullUrl.
		    					videoClip.image = fullUrl(xppClips.nextText());
		    				} else if (insideBundle) {
		    					videoBundle.image = fullUrl(xppClips.nextText());
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppClips.getName().equalsIgnoreCase("productId")){
		    				if (insideVideo) {
		    					// Product ids are lowercased and collected for clips and bundles
		    					// alike, for the billing ids handed over at the end.
		    					videoClip.productId = xppClips.nextText().toLowerCase(Locale.ENGLISH);
		    					productIds.add(videoClip.productId);
		    				} else if (insideBundle) {
		    					videoBundle.productId = xppClips.nextText().toLowerCase(Locale.ENGLISH);
		    					productIds.add(videoBundle.productId);
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppClips.getName().equalsIgnoreCase("downloadUrl")){
		    				if (insideVideo) {
		    					videoClip.downloadURL = xppClips.nextText();
		    				} 
						} else if (eventType == XmlPullParser.START_TAG && xppClips.getName().equalsIgnoreCase("searchKeywords")){
		    				if (insideVideo) {
		    					String csvString = xppClips.nextText().toLowerCase(Locale.ENGLISH);
		    					// Keywords are split on comma plus space, e.g. "sleep, crying"
		    					// gives "sleep" and "crying".
		    					videoClip.searchKeywords = csvString.split(", ");
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppClips.getName().equalsIgnoreCase("contents")){
		    				if (insideBundle) {
		    					String csvString = xppClips.nextText().toLowerCase(Locale.ENGLISH);
		    					// Bundle contents are split on a bare comma and lowercased, and
		    					// each entry must equal an id exactly, so "a1,a2" finds clips with
		    					// ids "a1" and "a2".
		    					String[] contents = csvString.split(",");
		    					for (String string : contents) {
		    						// Only clips already parsed can be found, so a bundle lists
		    						// only clips that appear before it in videos.xml; entries with
		    						// no matching clip are dropped.
		    						for (BuyVideoClip clip : lists.allClips) {
		    							if (clip.id.equals(string)) {
		    								videoBundle.clips.add(clip);
		    								break;
		    							}
		    						}
		    					}
		    				}
						} else if(eventType == XmlPullParser.END_TAG && xppClips.getName().equalsIgnoreCase("video")){
		    				insideVideo = false;
		    				// The order is given when the element closes, so clips are numbered in
		    				// the order their elements end.
		    				videoClip.order = order;
		    				order++;
							lists.allClips.add(videoClip);
							videoClip = null;
						} else if(eventType == XmlPullParser.END_TAG && xppClips.getName().equalsIgnoreCase("bundle")){
							insideBundle = false;
							lists.allBundles.add(videoBundle);
							videoBundle = null;
						}
						eventType = xppClips.next();
					}
					
					// The chapters feed is parsed the same way, into lists.allChapters.
					XmlPullParser xppChapters = factory.newPullParser();
					xppChapters.setInput(new InputStreamReader(new ByteArrayInputStream(data.chapters.getBytes())));
					// populate our chapter list
					boolean insideChapter = false;
					eventType = xppChapters.getEventType();
					BuyVideoChapter videoChapter = null;
					while (eventType != XmlPullParser.END_DOCUMENT){
						if(eventType == XmlPullParser.START_TAG && xppChapters.getName().equalsIgnoreCase("chapter")){
							insideChapter = true;
							videoChapter = new BuyVideoChapter();
						} else if (eventType == XmlPullParser.START_TAG && xppChapters.getName().equalsIgnoreCase("id")){
		    				if (insideChapter) {
		    					videoChapter.id = Integer.parseInt(xppChapters.nextText());
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppChapters.getName().equalsIgnoreCase("name")){
		    				if (insideChapter) {
		    					videoChapter.name = xppChapters.nextText();
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppChapters.getName().equalsIgnoreCase("thumbnail")){
		    				if (insideChapter) {
		    					videoChapter.image = fullUrl(xppChapters.nextText());
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppChapters.getName().equalsIgnoreCase("categoryId")){
		    				if (insideChapter) {
		    					videoChapter.categoryId = Integer.parseInt(xppChapters.nextText());
		    				} 
						} else if(eventType == XmlPullParser.END_TAG && xppChapters.getName().equalsIgnoreCase("chapter")){
		    				insideChapter = false;
		    				lists.allChapters.add(videoChapter);
		    				videoChapter = null;
						} 
						eventType = xppChapters.next();
					}

					
					
					// Each clip is attached to the chapter whose id equals its chapterId, and each
					// bundle to the chapter with its chapterId.
					for (BuyVideoChapter thisChapter : lists.allChapters) {
						for (BuyVideoClip thisClip : lists.allClips) {
							if (thisChapter.id == thisClip.chapterId) {
								thisChapter.clips.add(thisClip);
								thisClip.chapter = thisChapter;
							}
						}
						for (BuyVideoBundle thisBundle : lists.allBundles) {
							if (thisChapter.id == thisBundle.chapterId) {
								thisBundle.chapter = thisChapter;
								thisChapter.bundle = thisBundle;
								// Bundle clips missing from the chapter are added, so a chapter
								// also lists the bundle's clips even when their chapterId points
								// to another chapter.
								if (!(thisBundle.clips.size() == thisChapter.clips.size())) {
									for (BuyVideoClip thisClip : thisBundle.clips) {
										if (!thisChapter.clips.contains(thisClip)) {
											thisChapter.clips.add(thisClip);
										} 
									}
								}
							}
						}
					}
					

					
					// The categories feed is parsed last, then chapters are attached to categories
					// by categoryId.
					XmlPullParser xppCategories = factory.newPullParser();
					xppCategories.setInput(new InputStreamReader(new ByteArrayInputStream(data.categories.getBytes())));
					boolean insideCategories = false;
					eventType = xppCategories.getEventType();
					BuyVideoCategory videoCategory = null;
					while (eventType != XmlPullParser.END_DOCUMENT){
						if(eventType == XmlPullParser.START_TAG && xppCategories.getName().equalsIgnoreCase("category")){
							insideCategories = true;
							videoCategory = new BuyVideoCategory();
						} else if (eventType == XmlPullParser.START_TAG && xppCategories.getName().equalsIgnoreCase("id")){
		    				if (insideCategories) {
		    					videoCategory.id = Integer.parseInt(xppCategories.nextText());
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppCategories.getName().equalsIgnoreCase("name")){
		    				if (insideCategories) {
		    					videoCategory.name = xppCategories.nextText();
		    				}
						} else if (eventType == XmlPullParser.START_TAG && xppCategories.getName().equalsIgnoreCase("thumbnail")){
		    				if (insideCategories) {
		    					videoCategory.image = fullUrl(xppCategories.nextText());
		    				}
						} else if(eventType == XmlPullParser.END_TAG && xppCategories.getName().equalsIgnoreCase("category")){
		    				insideCategories = false;
		    				lists.allCategories.add(videoCategory);
		    				videoCategory = null;
						} 
						eventType = xppCategories.next();
					}

					for (BuyVideoCategory thisCategory : lists.allCategories) {
						for (BuyVideoChapter thisChapter : lists.allChapters) {
							if (thisCategory.id == thisChapter.categoryId) {
								thisCategory.chapters.add(thisChapter);
								thisChapter.category = thisCategory;
							}
						}
					}
					
					
					// allow certain items
					String[] freeIds = {"com.epc.breastfeedingbenefits", "com.epc.meningitis", "com.epc.bottledemo", "com.epc.chokingdemo", "com.epc.hidinggames"};
					for (String thisId : freeIds) {
						for (BuyVideoClip thisClip : lists.allClips) {
							if (thisClip.productId.equals(thisId)) {
								VideoManager.getInstance().provide(thisClip, false);
								break;
							}
						}
					}
					
					// Every product id from the videos feed, for both clips and bundles, is passed
					// to BillingManager.
					BillingManager.getInstance().setGooglePlayBillingIds(productIds);
					
				
				} catch (MalformedURLException e) {
					// Any fetch or parse failure discards the whole catalogue, so readiness is not
					// broadcast.
					lists = null;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					lists = null;
					e.printStackTrace();
				} catch (IOException e) {
					lists = null;
					e.printStackTrace();
				}
			}
			return lists;
		}
	    
		@Override
		protected void onPostExecute(VideoLists result) {
			super.onPostExecute(result);
			// Runs on the main thread and replaces the catalogue even with null, so a failed
			// reload clears the previous catalogue.
			mVideoLists = result;
			// Cleared before the broadcast so isReady can start a new load after a failure.
			mTask = null;
			if (result != null) {
				LocalBroadcastManager.getInstance(EPCApplication.getContext()).sendBroadcast(new Intent(VideoManager.ACTION_VIDEOS_READY));
			}
		}
	}
	
	
	
	
	/**
	 * Raw text of the three feeds, after their first '>' is removed, as cached in d.bin.
	 */
	protected static class DownloadData implements Serializable {
		/**
		 * Must stay unchanged, or Java serialization will refuse to read d.bin files written
		 * earlier.
		 */
		private static final long serialVersionUID = -7528238763333154922L;
		public String clips;
		public String chapters;
		public String categories;
	}
	

}
