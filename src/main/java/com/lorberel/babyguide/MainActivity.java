/*
 * Hosts the app's five sections as action bar tabs over a ViewPager and keeps tab and page in step
 * both ways: a swipe selects the tab through the page listener, and selecting a tab moves the
 * pager. It binds the billing manager for the activity's lifetime, hands activity results to it
 * before the fragments, and disposes it on destroy. The three download handlers take the tapped
 * view, check external storage with it, and only then ask the video manager to queue downloads;
 * the category and chapter handlers read their target from the view's tag.
 */
package com.lorberel.babyguide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.epc.babyguide.R;
import com.lorberel.babyguide.fragments.BuyVideoCategoriesFragment;
import com.lorberel.babyguide.fragments.HomeFragment;
import com.lorberel.babyguide.fragments.MyVideoCategoriesFragment;
import com.lorberel.babyguide.fragments.SearchFragment;
import com.lorberel.babyguide.fragments.social.SocialListFragment;
import com.lorberel.babyguide.managers.BillingManager;
import com.lorberel.babyguide.managers.VideoManager;

/**
 * The five sections as action bar tabs over a pager. Screens the sections push go on the back
 * stack, so Back pops them.
 */
public class MainActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

	/**
	 * Tab order is the pager's page order: getItem maps position n to the fragment for TITLES[n],
	 * and getCount is this array's length, so a new section needs both a title here and a case in
	 * getItem.
	 */
	private static final int[] TITLES = {R.string.tab_home, R.string.tab_buy, R.string.tab_my, R.string.tab_search, R.string.tab_blog};
	/**
	 * Holds the last created instance; other classes read it through getActivity, and AlertManager
	 * builds its dialogs on it.
	 */
	private static MainActivity mActivity = null;
	private ViewPager mViewPager = null;

	public static MainActivity getActivity() {
		return mActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored first, so code reached through getActivity during the rest of setup sees this
		// instance.
		mActivity = this;
		// Bound with the Application rather than the activity; onDestroy disposes it.
		BillingManager.getInstance().bind(getApplication());

		setContentView(R.layout.activity_main);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager)findViewById(R.id.pager);
		mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
		// Swipes reach the action bar here; selecting the tab then calls onTabSelected, which sets
		// the pager to the page it already shows.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// The pager and its adapter are set up before any tab is added, so onTabSelected, which
		// the action bar can call while tabs are added, finds mViewPager set.
		for (int title : TITLES) {
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing manager tells whether the result belonged to its purchase flow; only results
		// it does not take go on to the fragments through super.
		if (!BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BillingManager.getInstance().dispose();
	}

	//*****************************************************************************
	//*** DOWNLOAD ALL (the buttonDownloadAll of the three My Clips screens)

	public void downloadAll(View v) {
		// When storage is unavailable nothing is queued, and the tests see an External Storage
		// Required dialog instead.
		if (VideoManager.getInstance().isExternalStorageAvailable(v)) {
			VideoManager.getInstance().startDownloadAll();
		}
	}

	public void downloadCategory(View v) {
		if (VideoManager.getInstance().isExternalStorageAvailable(v)) {
			// The view's tag must hold an Integer naming the category; any other tag fails this
			// cast.
			VideoManager.getInstance().startDownloadCategory((Integer)v.getTag());
		}
	}

	public void downloadChapter(View v) {
		if (VideoManager.getInstance().isExternalStorageAvailable(v)) {
			VideoManager.getInstance().startDownloadChapter((Integer)v.getTag());
		}
	}

	//*****************************************************************************
	//*** TABS

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	private static class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions follow TITLES: 0 home, 1 buy, 2 my clips, 3 search; every other position,
			// which with five titles can only be 4, gives the social list.
			switch (position) {
			case 0:
				return new HomeFragment();
			case 1:
				return new BuyVideoCategoriesFragment();
			case 2:
				return new MyVideoCategoriesFragment();
			case 3:
				return new SearchFragment();
			default:
				return new SocialListFragment();
			}
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}
	}
}
