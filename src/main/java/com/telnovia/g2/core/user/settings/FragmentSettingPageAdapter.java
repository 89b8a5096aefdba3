/*
 * Supplies the settings pager with one fragment per position: general, privacy and emergency pages
 * always, plus a debug page only when the DEV_ENVIRONMENT preference is true. When that preference
 * was never stored, the default is Utils.devEnvironmentByPass.
 */
package com.telnovia.g2.core.user.settings;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telnovia.g2.core.utils.Utils;

/**
 * Page adapter for the member settings tabs. 
 * 
 */
public class FragmentSettingPageAdapter extends FragmentPagerAdapter {

	Context mContext = null;

	public FragmentSettingPageAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.mContext = context;
	}

	/**
	 * Return the fragment for the provided position.
	 */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
        case 0:
            return new MemberSettingGeneralFragment();
        case 1:
            return new MemberSettingPrivacyFragment();
        case 2:
            return new MemberSettingEmergencyFragment();
        case 3:
            return new MemberSettingDebugFragment();
        default:
            // Positions past 3 yield null, but the pager only asks for positions below getCount,
            // which is at most 4.
            return null;
        }
    }

	/**
	 * Number of tabs in the fragment list.
	 */
	@Override
	public int getCount() {
		// This uses the same key and default as the debug-tab check in
		// MemberSettingActivity.onCreate, so the fourth page exists exactly when the fourth tab
		// does.
		if (Utils.getPreferences_Boolean(mContext, "DEV_ENVIRONMENT", Utils.devEnvironmentByPass) == false)
			return 3;

		return 4;
	}
}
