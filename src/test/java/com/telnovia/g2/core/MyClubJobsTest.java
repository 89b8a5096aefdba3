/*
 * Drives the "My club" screen of MainActivity under Robolectric against the shared ClubServer
 * stub. Each test signs a member up through JobsFixture, puts club data on the stub (contacts, a
 * logo file, benefits), opens the screen from drawer item 15, and runs the services the screen
 * started. Their results are then read from the views, SQLite and preferences. setUp clears the
 * club statics in Utils so one test's benefits, logo or club info cannot show in the next.
 */
package com.telnovia.g2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovia.g2.core.sqLite.BenefitsDAO;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.benefits.Benefit;
import com.telnovia.stubserver.ClubServer;
import com.telnovia.utilsCommon.DbEnums;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** My club messages and contact actions, the benefits list, and redeem by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class MyClubJobsTest {

	/**
	 * One year ahead in milliseconds (365 * 24 * 3600 * 1000 = 31,536,000,000), used as the expiry
	 * of stub benefits; the long literal keeps the product from overflowing int.
	 */
	private static final long NEXT_YEAR = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
	private Context app;

	@Before
	public void setUp() {
		// Utils keeps these as statics, which outlive each test, so they are cleared here.
		app = RuntimeEnvironment.getApplication();
		Utils.benefits = null;
		Utils.CLUB_LOGO_BITMAP = null;
		Utils.clubInfoForMember = null;
	}

	/** Club Fifteen's phone, e-mail and site, as the app fetches its club profile. */
	private static void club15Contacts() throws Exception {
		// Only the phone, e-mail and site are checked below, so the emergency phone, city and
		// street are left empty.
		JobsFixture.clubContacts("club15", "+97231234567", "", "desk@club15.example", "https://club15.example/", "", "");
	}

	/** Opens "My club" from the drawer, as the member does. */
	private MainActivity openMyClub() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onNavigationDrawerGroupItemSelected(15, false);
		ShadowLooper.idleMainLooper();
		return main;
	}

	@Test
	public void myClubShowsServerMessagesAndOpensContactActions() throws Exception {
		JobsFixture.signUp("0521500001", "club15");
		club15Contacts();
		// An 8x8 bitmap goes through Utils.bitmapToString to Base64 and is decoded back to bytes,
		// giving a file the stub can serve as the club logo.
		byte[] png = android.util.Base64.decode(Utils.bitmapToString(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), android.util.Base64.DEFAULT);
		ClubServer.shared().putFile("club/club15/logo.png", png);
		MainActivity main = openMyClub();
		JobsFixture.runStartedServices();
		FileSystem fs = new FileSystem(app);
		fs.initRootPath();
		// initRootPath must run first so the root path the logo is written under is set.
		File logo = new File(fs.getRootPathTelnovia() + "ClubLogo.png");
		// The logo may be written on another thread, so the test polls up to 100 times 20 ms
		// (about 2 s), idling the main looper each time so posted work can run.
		for (int i = 0; i < 100 && !logo.exists(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(logo.exists());

		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listOfMyClubMessages);
		// Group 0 holds the server messages; the test expects exactly one.
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		// A null convertView makes the adapter build a fresh row to read.
		View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		assertEquals("Welcome", ((TextView) row.findViewById(R.id.tvTitleText)).getText().toString());
		assertEquals("Welcome to Club Fifteen", ((TextView) row.findViewById(R.id.tvMessageText)).getText().toString());
		// The messages are also kept in preferences under KEY_CLOUD_MESSAGES, the cache the
		// offline test seeds.
		assertTrue(Utils.getPreferences_String(app, "KEY_CLOUD_MESSAGES", "").contains("Welcome to Club Fifteen"));

		main.findViewById(R.id.ivCallClub).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+97231234567", call.getDataString());
		main.findViewById(R.id.ivEMailClub).performClick();
		// The e-mail button starts a chooser; the send intent itself is carried in its
		// EXTRA_INTENT extra.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("desk@club15.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		main.findViewById(R.id.ivBrowseClub).performClick();
		assertEquals("https://club15.example/", shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** No network: the cached messages show first, and after 35 s without an answer the error text. */
	@Test
	public void withoutNetworkCachedMessagesGiveWayToTheErrorAfterTimeout() throws Exception {
		JobsFixture.signUp("0521500002", "club15");
		// Seeds the cache in the JSON form the screen reads: one message, EventID 50.
		Utils.setPreferences_String(app, "KEY_CLOUD_MESSAGES", "[{\"Title\":\"Cached\",\"Text\":\"old\",\"EventID\":50}]");
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity main = openMyClub();
		JobsFixture.runStartedServices();

		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listOfMyClubMessages);
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		// Moves the main looper's clock 36 s ahead, just past the timeout, so the delayed error
		// handling runs and clears the cached rows.
		ShadowLooper.idleMainLooper(36, TimeUnit.SECONDS);
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
		TextView error = (TextView) main.findViewById(R.id.tvErrorMessageList);
		assertEquals(app.getString(R.string.memebr_club_messages_result_error), error.getText().toString());
	}

	@Test
	public void benefitsComeFromTheServerIntoSqliteAndTheListWithImages() throws Exception {
		ClubMemberContract m = JobsFixture.signUp("0521500003", "club15-benefits");
		String image = Utils.bitmapToString(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// The fourth argument is the benefit's data: text for data type 1, the Base64 picture for
		// the Image type; both are for the member's own level and expire in a year.
		ClubServer.shared().addBenefit("club15-benefits", 1, 1, "10% off tyres", m.MembershipLevelID, NEXT_YEAR);
		ClubServer.shared().addBenefit("club15-benefits", 1, DbEnums.BenefitsDataType.Image.getNumVal(), image, m.MembershipLevelID, NEXT_YEAR);
		MainActivity main = openMyClub();
		JobsFixture.runStartedServices();

		// The fetched benefits land in SQLite as well as in the list adapter.
		Benefit[] stored = BenefitsDAO.getBenefitsFromSqliteDb(app);
		assertEquals(2, stored.length);
		ListView list = (ListView) main.findViewById(R.id.listOfMyClubBenefits);
		assertEquals(2, list.getAdapter().getCount());
		View text = list.getAdapter().getView(0, null, list);
		assertEquals("10% off tyres", ((TextView) text.findViewById(R.id.tvBenefitText)).getText().toString());
		ImageView picture = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.ivBenefitImage);
		// The image row must show its ImageView with a drawable made from the data.
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertNotNull(picture.getDrawable());
	}

	/** A club without benefits says so; stored benefits show at once and stay when the request fails (wrong password). */
	@Test
	public void benefitsEmptyListAndFailedRequest() throws Exception {
		// A club with no benefits on the stub.
		JobsFixture.signUp("0521500004", "club15-none");
		MainActivity main = openMyClub();
		JobsFixture.runStartedServices();
		TextView note = (TextView) main.findViewById(R.id.tvErrorBenefitsList);
		assertEquals("No Benefits found", note.getText().toString());
		// An empty answer stores nothing, so the DAO gives null rather than an empty array.
		assertNull(BenefitsDAO.getBenefitsFromSqliteDb(app));

		Benefit cached = new Benefit();
		cached.setId(7);
		cached.setClubID("club15");
		cached.setDataTypeID(1);
		cached.setData("Free car wash");
		BenefitsDAO.insertBenefitsToSqliteDb(new Benefit[] {cached}, app);
		// A wrong stored password makes the next request fail; resetting the shared client drops
		// the one built with the good password.
		Utils.setPreferences_String(app, "KEY_CLUB_MEMBER_PASSWORD", "wrong");
		com.telnovia.communicate.TelnoviaClient.resetInstance();
		main = openMyClub();
		ListView list = (ListView) main.findViewById(R.id.listOfMyClubBenefits);
		// The stored benefit shows before the failing request runs.
		assertEquals(1, list.getAdapter().getCount());
		JobsFixture.runStartedServices();
		note = (TextView) main.findViewById(R.id.tvErrorBenefitsList);
		assertEquals("No Benefits found (Error in comm)", note.getText().toString());
		// The failed request leaves the stored row as it was.
		assertEquals("Free car wash", BenefitsDAO.getBenefitsFromSqliteDb(app)[0].getData());
	}

	/** The redeem request goes to the club by e-mail with the points. */
	@Test
	public void redeemFusepointsByEmail() throws Exception {
		JobsFixture.signUp("0521500005", "club15");
		club15Contacts();
		MainActivity main = openMyClub();
		MemberMyClubFragment fragment = (MemberMyClubFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
		// 100 points, so the expected body ends with ": 100 Fusepoints".
		fragment.requestRedeemByEmail("coupon", 100);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("desk@club15.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The club name comes from what signUp registered for club15 on the stub.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" (Club: Club Fifteen)"));
		assertEquals(app.getString(R.string.fusepoints_redeem_email_body) + ": 100 Fusepoints", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
