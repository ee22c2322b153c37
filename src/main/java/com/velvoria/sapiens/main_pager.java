/*
 * Builds a three-page ViewPager whose pages a FragmentPagerAdapter creates as needed, and keeps
 * the pager in a static field so any code can switch pages through selectTabData. Fragments report
 * their tags through the setters while they build their views. getTabFragmentDetails hands out the
 * details page's tag for lookups.
 */
package com.velvoria.sapiens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Holds the three pages: the species list (0), the details of one species (1) and the grid of
 * pictures (2). Each fragment registers its tag here, so the others can find it.
 */
public class main_pager extends SherlockFragmentActivity {

	/**
	 * Static and set in onCreate, so selectTabData works only after this activity has been
	 * created, and it acts on the newest instance.
	 */
	private static ViewPager mViewPager;

	private String tabFragmentOverview, tabFragmentDetails, tabFragmentObjects;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before the content, so the fragments can show the progress in the bar.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature((long) Window.FEATURE_PROGRESS);

		setContentView(R.layout.main_pager);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The support fragment manager is used because the pages are support-library fragments.
		mViewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
	}

	public void setTabFragmentOverview(String tag) {
		tabFragmentOverview = tag;
	}

	public void setTabFragmentDetails(String tag) {
		tabFragmentDetails = tag;
	}

	public void setTabFragmentObjects(String tag) {
		tabFragmentObjects = tag;
	}

	public String getTabFragmentDetails() {
		return tabFragmentDetails;
	}

	/**
	 * Shows the given page. The details page has already loaded req_main when this is called.
	 */
	public static void selectTabData(int page, String req_main, String data_main_var) {
		mViewPager.setCurrentItem(page);
	}

	private static class TabsAdapter extends FragmentPagerAdapter {

		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Called only for pages that the fragment manager does not already hold; since
			// getCount is 3, the default case covers page 2.
			switch (position) {
				case 0:
					return new main_overview();
				case 1:
					return new main_details();
				default:
					return new main_objects();
			}
		}

		@Override
		public int getCount() {
			return 3;
		}
	}
}
