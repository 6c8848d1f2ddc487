/*
 * Shows the purchasable video categories as a list, and tapping a category opens its chapter list
 * by swapping the category frame for a BuyVideoChaptersFragment and pushing that onto the back
 * stack. The list is built in onCreateView when VideoManager reports ready. Otherwise a local
 * "ACTION_VIDEOS_READY" broadcast builds it later, and any broadcast after that only refreshes it.
 * Once the list exists, the options menu offers voucher redemption. A background task checks the
 * typed code against a downloaded voucher XML list, hands the matched voucher's products to
 * VideoManager and reports the outcome in a dialog. The receiver is registered in onCreateView and
 * unregistered in onDestroyView.
 */
package com.lorberel.babyguide.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.epc.babyguide.R;
import com.lorberel.babyguide.EPCApplication;
import com.lorberel.babyguide.MainActivity;
import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.models.buyclips.BuyVideoCategory;
import com.lorberel.babyguide.models.buyclips.BuyVideoCategoryAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BuyVideoCategoriesFragment extends com.actionbarsherlock.app.SherlockFragment {
	
	/**
	 * Stays null until categories are available; once it is set, the receiver only refreshes the
	 * list instead of building it.
	 */
	private BuyVideoCategoryAdapter adapter = null;
	/**
	 * The same instance is registered and unregistered, so the unregister call matches the
	 * registration.
	 */
	private VideosUpdateReciever mVideosUpdateReceiver = new VideosUpdateReciever();
	/**
	 * Captured in onCreateView so that the receiver and the dialog code can reach the inflater,
	 * activity and fragment from inner classes.
	 */
	private LayoutInflater mLayoutInflater = null;
	private FragmentActivity mActivity = null;
	private SherlockFragment mFragment = null;
	
	/**
	 * Handles both readiness cases: it builds the list on the first broadcast after data is ready,
	 * and only notifies the adapter on later broadcasts.
	 */
	private final class VideosUpdateReciever extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent){
			if(adapter != null) {
				getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			} else {
				// If a broadcast arrives while VideoManager is still not ready, nothing changes
				// and the progress bar stays visible.
				if(VideoManager.getInstance().isReady()) {
					getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
					adapter = new BuyVideoCategoryAdapter(mLayoutInflater.getContext(), 
							R.layout.listitem_buy_category, 
							VideoManager.getInstance().getAvailableCategories(), 
							mActivity);
					ListView list = (ListView)getView().findViewById(R.id.list_categories);
					list.setAdapter(adapter);
					// The redeem menu is enabled only after the list is populated, so it is not
					// offered while the data is loading.
					mFragment.setHasOptionsMenu(true);
				}
			}
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		mActivity = getActivity();
		mFragment = this;
		View rootView = inflater.inflate(R.layout.fragment_section_buy_category, container, false);
		ListView list = (ListView)rootView.findViewById(R.id.list_categories);
		setRetainInstance(true);
		
		// Data is already loaded, so the list is built at once and no broadcast is needed for it.
		if(VideoManager.getInstance().isReady()) {
			rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
			adapter = new BuyVideoCategoryAdapter(inflater.getContext(), 
					R.layout.listitem_buy_category, 
					VideoManager.getInstance().getAvailableCategories(), 
					getActivity());
			list.setAdapter(adapter);
			mFragment.setHasOptionsMenu(true);
		}
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The position indexes VideoManager's category list, which is the same list given
				// to the adapter, so rows and positions line up. If the adapter was never set, the
				// list is empty and no click arrives.
				BuyVideoCategory selectedItem = VideoManager.getInstance().getAvailableCategories().get(position);
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();       

				Bundle bundle = new Bundle();
				// The chosen category travels as a serialized argument under the key the chapter
				// fragment reads.
				bundle.putSerializable(BuyVideoChaptersFragment.KEY_BUY_CATEGORY, selectedItem);
				BuyVideoChaptersFragment newFragment = new BuyVideoChaptersFragment();
				newFragment.setArguments(bundle);
				fragmentTransaction.replace(R.id.frame_buy_category, newFragment);

				// Putting the transaction on the back stack lets Back return to this category
				// list.
				fragmentTransaction.addToBackStack(null); 
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();
		    }
		});
		
		// A registration happens on each view creation, and onDestroyView removes it, so
		// registrations do not pile up across view recreations.
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).registerReceiver(
				mVideosUpdateReceiver, 
				new IntentFilter("ACTION_VIDEOS_READY"));
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		// Runs only after setHasOptionsMenu(true) has been called in onCreateView or in the
		// receiver.
		inflater.inflate(R.menu.buy_category, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	   boolean handled;
	   if (item.getItemId() == R.id.item_redeem) {
		   AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

		   alert.setTitle("Voucher redemption");
		   alert.setMessage("Enter your voucher code to redeem it:");

		   // Set an EditText view to get user input 
		   final EditText input = new EditText(mActivity);
		   input.setSingleLine();
		   alert.setView(input);

		   alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int whichButton) {
			   // The keyboard is hidden through the focused view's window token, so this step is
			   // skipped when nothing has focus.
			   if(MainActivity.getActivity().getCurrentFocus() != null) 
			   {
			    InputMethodManager imm = (InputMethodManager)EPCApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(MainActivity.getActivity().getCurrentFocus().getWindowToken(), 0);
			   }
			   // The raw text is passed on; it is matched against voucher names ignoring case.
			   redeem(input.getText().toString());
		   }
		   });

		   alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int whichButton) {
		     // Canceled.
		   }
		   });

		   alert.show();
		   handled = true;
	   }
	   else {
	      handled = super.onOptionsItemSelected(item);
	   }
	   return handled;
	}
	
	/**
	 * Shows a blocking progress dialog, then runs an AsyncTask. Its doInBackground returns a
	 * VoucherInfo describing success or the reason for refusal, or null on a network or XML
	 * failure. Its onPostExecute dismisses the progress dialog and shows the result.
	 */
	protected void redeem(final String code) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

		alert.setTitle("Redeeming voucher");
		alert.setMessage("Please wait while we reedem the voucher.");
		// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
		alert.setCancelable(false);
		
		ProgressBar bar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleLarge);
		bar.setIndeterminate(true);
		alert.setView(bar);

		final Dialog dialog = alert.show();
		AsyncTask<Void, Void, VoucherInfo> task = new AsyncTask<Void, Void, VoucherInfo>() {
			@Override
			protected VoucherInfo doInBackground(Void... params) {
				VoucherInfo info = new VoucherInfo();
				StringBuilder xmlText = new StringBuilder();
				try {
					URL url = new URL("http://app.clipstore.example/appadmin/vouchers.xml");
					// The whole response is read line by line and joined without newlines.
					BufferedReader reader = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));
					String buffer;
					while((buffer = reader.readLine()) != null) {
						xmlText.append(buffer);
					}
					reader.close();
					
					// Drops everything up to the first '>'. For example, '<?xml
					// version="1.0"?><vouchers>…' reaches the parser as '<vouchers>…'.
					xmlText = new StringBuilder(xmlText.substring(xmlText.indexOf(">")+1));
					XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = pullFactory.newPullParser();
					InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(xmlText.toString().getBytes()));
					xpp.setInput(isr);
					boolean inVoucher = false;
					Voucher current = null;
					ArrayList<Voucher> vouchers = new ArrayList<Voucher>();
					int eventType = xpp.getEventType();
					// A small state machine. A voucher start tag opens a new Voucher, child tags
					// fill its fields only while inside a voucher, and the voucher end tag appends
					// it to the list and resets the state. Tag names are compared ignoring case.
					while(eventType != XmlPullParser.END_DOCUMENT){
						if(eventType == XmlPullParser.START_TAG){
							if(xpp.getName().equalsIgnoreCase("voucher")) {
								inVoucher = true;
								current = new Voucher();
							}
							else if(xpp.getName().equalsIgnoreCase("uses")) {
								if(inVoucher) {
									current.uses = Integer.parseInt(xpp.nextText());
								}
							}
							else if(xpp.getName().equalsIgnoreCase("name")) {
								if(inVoucher) {
									current.name = xpp.nextText();
								}
							}
							else if(xpp.getName().equalsIgnoreCase("id")) {
								if(inVoucher) {
									current.id = xpp.nextText();
								}
							}
							else if(xpp.getName().equalsIgnoreCase("description")) {
								if(inVoucher) {
									current.description = xpp.nextText();
								}
							}
							else if(xpp.getName().equalsIgnoreCase("productids")) {
								if(inVoucher) {
									// Product ids are lowercased with the English locale and split
									// on commas, so "A,b" becomes ["a", "b"]; spaces are not
									// trimmed.
									current.products = xpp.nextText().toLowerCase(Locale.ENGLISH).split(",");
								}
							}
							else if(xpp.getName().equalsIgnoreCase("startdate")) {
								if(inVoucher) {
									String date = xpp.nextText();
									// Expects day first, then month, year and a 24-hour time. If
									// parsing fails, converted keeps the time of parsing, so the
									// voucher window is bounded by roughly "now".
									SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK);
									Date converted = new Date();
									try {
										converted = sdf.parse(date);
									}
									catch(ParseException pe) {
										pe.printStackTrace();
									}
									current.start = converted;
								}
							}
							else if(xpp.getName().equalsIgnoreCase("enddate")) {
								if(inVoucher) {
									String date = xpp.nextText();
									SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK);
									Date converted = new Date();
									try {
										converted = sdf.parse(date);
									}
									catch(ParseException pe) {
										pe.printStackTrace();
									}
									current.end = converted;
								}
							}
						}
						else if(eventType == XmlPullParser.END_TAG) {
							if(xpp.getName().equalsIgnoreCase("voucher")) {
								inVoucher = false;
								vouchers.add(current);
								current = null;
							}
						}
						eventType = xpp.next();
					}
					Voucher thisVoucher = null;
					// The loop does not break, so when several vouchers share a name, ignoring
					// case, the last one in the feed wins.
					for(Voucher voucher : vouchers) {
						if(voucher.name.equalsIgnoreCase(code)) {
							thisVoucher = voucher;
						}
					}
					// The checks run in this order: unknown code, no uses left, not yet started,
					// already ended. The first one that fails returns its message.
					if(thisVoucher == null) {
						info.title = "Invalid Code";
						info.message = "This code is not valid, please enter another code or try again.";
						return info;
					}
					
					if(thisVoucher.uses <= 0) 
					{
						info.title = "Invalid Code";
						info.message = "This code has expired, please enter another code.";
						return info;
					}
					
					Date now = new Date();
					if(now.before(thisVoucher.start)) 
					{
						info.title = "Invalid Code";
						info.message = "This code is not valid, please enter another code or try again later.";
						return info;
					}
					if(now.after(thisVoucher.end)) 
					{
						info.title = "Invalid Code";
						info.message = "This code has expired, please enter another code.";
						return info;
					}
					
					// Products are granted before the use-count request is sent.
					VideoManager.getInstance().provide(thisVoucher.products);
					
					// The voucher name is URL-encoded into the query. Only one response line is
					// read, and it is discarded.
					URL thisUrl = new URL("http://app.clipstore.example/appadmin/EditVoucherUses.aspx?name=" + URLEncoder.encode(thisVoucher.name, "UTF-8"));
					BufferedReader in = new BufferedReader(new InputStreamReader(thisUrl.openStream()));
					in.readLine();
					in.close();
					
					// Only this path sets wasSuccesful and voucher; every refusal leaves them at
					// their defaults.
					info.message = "You have unlocked " + thisVoucher.description + ", go to My Clips to download.";
					info.title = "Clips unlocked";
					info.wasSuccesful = true;
					info.voucher = thisVoucher;
					return info;
				} catch (MalformedURLException e) {
					e.printStackTrace();
					dialog.dismiss();
				} catch (IOException e) {
					e.printStackTrace();
					dialog.dismiss();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					dialog.dismiss();
				}
				// Reached only after a caught exception, which makes onPostExecute show nothing.
				return null;
			}
			
			@Override
			public void onPostExecute(VoucherInfo info) {
				super.onPostExecute(info);
				dialog.dismiss();
				// Lookup failed; nothing to report
				if(info == null) {
					return;
				}
				
				// The same dialog shape is used for both success and refusal; only the title and
				// message differ.
				AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
				alert.setTitle(info.title);
				alert.setMessage(info.message);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}});
				alert.show();
			}
		};
		task.execute();		 
	}
	
	/**
	 * Holds the fields of one voucher element. Any field whose tag is absent stays null, or 0 for
	 * uses.
	 */
	protected static class Voucher {
		public String name;
		public String id;
		public String description;
		public int uses;
		public String[] products;
		public Date start;
		public Date end;
	}
	
	/**
	 * Carries the task's result to onPostExecute.
	 */
	protected static class VoucherInfo {
		public String title;
		public String message;
		public boolean wasSuccesful;
		public Voucher voucher;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The list is hidden while paused and shown again in onResume.
		getView().findViewById(R.id.list_categories).setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getView().findViewById(R.id.list_categories).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the receiver registered in onCreateView.
		LocalBroadcastManager.getInstance(EPCApplication.getContext()).unregisterReceiver(mVideosUpdateReceiver);
	}
	
}
