package com.telnovia.g2.core.user.profile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Page adapter for the member profile tabs. Page index = tab index in MemberProfileActivity.
 */
public class FragmentPageAdapter extends FragmentPagerAdapter {

	public FragmentPageAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new ClubMemberGeneralFragment();
		case 1:
			return new ClubMemberAddressFragment();
		case 2:
			return new ClubMemberSocialFragment();
		case 3:
			return new ClubMemberVehicleFragment();
		default:
			return null;
		}
	}

	/**
	 * Same number as the tabs MemberProfileActivity adds.
	 */
	@Override
	public int getCount() {
		return 4;
	}
}
