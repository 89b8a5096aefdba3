/*
 * Drives the member card screen of MainActivity under Robolectric. Each test signs a member up
 * through JobsFixture, builds the activity and opens the card from the navigation drawer. The
 * first test reads the card before and after the started services run, then follows the
 * acknowledge button. The second checks how a cancelled photo result treats the picture file and
 * its backup.
 */
package com.telnovia.g2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.telnovia.g2.core.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MemberCardJobsTest {

	/**
	 * Drawer item 17 opens the card; idling the main looper runs the posted fragment transaction,
	 * so the container holds the card when it is read.
	 */
	private static MemberCardFragment openCard(MainActivity main) {
		main.onNavigationDrawerGroupItemSelected(17, false);
		ShadowLooper.idleMainLooper();
		return (MemberCardFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Reads a TextView of the card's view as plain text; the id must name a TextView or the cast
	 * fails.
	 */
	private static String text(MemberCardFragment card, int id) {
		return ((TextView) card.getView().findViewById(id)).getText().toString();
	}

	/** Without club info the card asks the back end for it; opened again it shows the club and the member. */
	@Test
	public void memberCardShowsClubAndMember() throws Exception {
		JobsFixture.signUp("+972501110021", "club11");
		Utils.clubInfoForMember = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MemberCardFragment card = openCard(main);
		assertEquals(main.getString(R.string.show_club_info_error), text(card, R.id.tvClubInfoData));
		// Runs the club contact types service the card started, which fills the club info that the
		// card reads next.
		JobsFixture.runStartedServices();

		// A fresh card is opened so it reads the club info now filled in.
		card = openCard(main);
		assertTrue(text(card, R.id.tvClubInfoData).contains("Club Eleven"));
		assertEquals("Dana Levi", text(card, R.id.tvMemberName));
		assertEquals(main.getString(R.string.member_card_membership_level_customer), text(card, R.id.tvStatisticHeaderMemberLevelVal));
		assertTrue(text(card, R.id.tvMemberInfo).contains(main.getString(R.string.member_card_member_stage_member)));

		card.getView().findViewById(R.id.sendAcknowledgeButton).performClick();
		Intent ack = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), ack.getComponent().getClassName());
		assertTrue(ack.getBooleanExtra("START_ACKNOWLEDGE", false));
	}

	/** A cancelled camera capture puts the saved picture back. */
	@Test
	public void cancelledCameraKeepsSavedPicture() throws Exception {
		JobsFixture.signUp("+972501110022", "club11");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MemberCardFragment card = openCard(main);
		java.io.File saved = new java.io.File(Utils.TripFileBase + "/" + main.getString(R.string.member_profile_image_name) + ".png");
		saved.getParentFile().mkdirs();
		// The backup sits beside the picture with a .back suffix, and the picture itself is
		// deleted, so only the cancel handling can bring it back.
		java.nio.file.Files.write(new java.io.File(saved.getPath() + ".back").toPath(), new byte[] {1, 2, 3});
		saved.delete();
		// Null data with RESULT_CANCELED matches a capture the user backed out of.
		card.onActivityResult(MemberCardFragment.REQUEST_TAKE_PHOTO, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(saved.exists());
	}
}
