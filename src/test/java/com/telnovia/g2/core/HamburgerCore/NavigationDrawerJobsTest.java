/*
 * Checks the main screen's navigation drawer, built from static member state that setUp fills
 * before MainActivity is created. The checked preferred functions become top-level rows and the
 * unchecked ones go under an Other group, with fixed rows such as settings after them. The header
 * shows the member's name and email. Clicks go through the drawer's expandable list, so positions
 * count the header views and any expanded children. A drawer update broadcast makes the drawer
 * re-read the header from the static profile.
 */
package com.telnovia.g2.core.HamburgerCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.MemberMyClubFragment;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.user.settings.MemberSettingActivity;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.MemberPreferredFunctionsContractToMember;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The navigation drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerJobsTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The drawer is built for a registered member, with type 8 checked and type 4 unchecked as
		// preferred functions and no function groups.
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", true);
		Utils.memberProfileObject = new ClubMemberContract();
		Utils.memberProfileObject.FirstName = "Maya";
		Utils.memberProfileObject.FamilyName = "Cohen";
		Utils.memberProfileObject.Email = "maya@example.com";
		Utils.memberProfileObject.Picture = "";
		Utils.MemberPreferredFunctionsContractArray = new MemberPreferredFunctionsContractToMember[] {function(8, true), function(4, false)};
		Utils.MemberPreferredFunctionsGroupArray = new ArrayList<>();
	}

	/**
	 * Builds a preferred-function entry with only its type id and checked state set.
	 */
	private static MemberPreferredFunctionsContractToMember function(int typeId, boolean checked) {
		MemberPreferredFunctionsContractToMember f = new MemberPreferredFunctionsContractToMember();
		f.MemberPreferredFunctionsTypeID = typeId;
		f.IsChecked = checked;
		return f;
	}

	/** Menu from the preferred functions (the rest under Other) and fixed rows; member header; taps open screens. */
	@Test
	public void drawerShowsMemberAndOpensFunctions() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets work posted during setup run before the drawer is read.
		ShadowLooper.idleMainLooper();
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		DrawerItemCustomAdapter menu = (DrawerItemCustomAdapter) drawer.adapter;
		ArrayList<String> groups = new ArrayList<>();
		for (ObjectDrawerItem item : menu.groupItem) {
			groups.add(item.name);
		}
		assertEquals(main.getString(R.string.action_preferred_functions_8), groups.get(0));
		assertEquals(main.getString(R.string.action_other), groups.get(1));
		// The Other group holds exactly the one unchecked function.
		assertEquals(1, menu.getChildrenCount(1));
		assertTrue(groups.contains(main.getString(R.string.action_settings)));
		assertEquals("Maya Cohen", ((TextView) drawer.mDrawerListView.findViewById(R.id.drawerHeaderProfileName)).getText().toString());
		assertEquals("maya@example.com", ((TextView) drawer.mDrawerListView.findViewById(R.id.drawerHeaderProfileEMail)).getText().toString());

		// List positions include the header views, so every clicked row index is offset by their
		// count.
		int header = drawer.mDrawerListView.getHeaderViewsCount();
		drawer.mDrawerListView.performItemClick(null, header + groups.indexOf(main.getString(R.string.action_settings)), 0);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(MemberSettingActivity.class.getName(), settings.getComponent().getClassName());

		// With Other expanded, its only child sits right after it: header + 0 is group 0, header +
		// 1 is Other, and header + 2 is the child.
		drawer.mDrawerListView.expandGroup(1);
		drawer.mDrawerListView.performItemClick(null, header + 2, 0);
		// Lets the fragment transaction the click started commit before checking the container.
		ShadowLooper.idleMainLooper();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MemberMyClubFragment);
	}

	/** ACTION_DRAWER_UPDATE (sent when registration closes) refreshes the header; a missing name part shows as not available. */
	@Test
	public void drawerUpdateRefreshesHeader() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		Utils.memberProfileObject.Email = "noa@example.com";
		// Changing the static profile after creation shows nothing until the broadcast arrives. A
		// null family name makes the whole name show as not available.
		Utils.memberProfileObject.FamilyName = null;
		app.sendBroadcast(new Intent(NavigationDrawerFragment.ACTION_DRAWER_UPDATE));
		ShadowLooper.idleMainLooper();
		assertEquals("noa@example.com", ((TextView) drawer.mDrawerListView.findViewById(R.id.drawerHeaderProfileEMail)).getText().toString());
		assertEquals(main.getString(R.string.common_na), ((TextView) drawer.mDrawerListView.findViewById(R.id.drawerHeaderProfileName)).getText().toString());
	}
}
