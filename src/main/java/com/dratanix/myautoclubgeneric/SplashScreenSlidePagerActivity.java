package com.dratanix.myautoclubgeneric;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

public class SplashScreenSlidePagerActivity extends FragmentActivity {
	/**
	 * The number of pages (wizard steps) to show.
	 */
	private static final int NUM_PAGES = 4;

	/**
	 * The pager widget, which handles animation and allows swiping horizontally
	 * to access previous and next wizard steps.
	 */
	private ViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity_screen_slide);

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		// The support FragmentManager is used because the pages are support-library Fragments.
		mPagerAdapter = new SplashScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
	}

	@Override
	public void onBackPressed() {
		if (mPager.getCurrentItem() == 0) {
			// If the user is currently looking at the first step, allow the system to handle the
			// Back button. This calls finish() on this activity and pops the back stack.
			super.onBackPressed();
		} else {
			// Otherwise, select the previous step.
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}

	/**
	 * A simple pager adapter that represents NUM_PAGES SplashScreenSlidePageFragment objects, in
	 * sequence.
	 */
	private class SplashScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public SplashScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is built on each call. FragmentStatePagerAdapter may destroy
			// off-screen pages and rebuild them here.
			return new SplashScreenSlidePageFragment(position);
		}

		@Override
		public int getCount() {
			// This must stay at 4 to match the four layouts and dots handled in
			// SplashScreenSlidePageFragment.
			return NUM_PAGES;
		}

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are 1-based, so position 0 gives the string followed by " 1".
            return getString(R.string.splash_screen_get_started_pager_title_strip) + " " + (position + 1);
        }
	}
}
