/*
 * Tests the member profile screen, opened either directly or from MainActivity's drawer. Each test
 * first signs up a member with JobsFixture, then types into tab fields, picks a photo, and saves
 * or leaves the screen. Results are read from the activity's result code, the user stored by the
 * client, the stub ClubServer's files and the static edit flags on MemberProfileActivity.
 */
package com.telnovia.g2.core.user.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.stubserver.ClubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberProfileJobsTest {

	private MemberProfileActivity open() {
		MemberProfileActivity a = Robolectric.buildActivity(MemberProfileActivity.class).setup().get();
		// Idling after setup runs work the activity has posted, so the tab pages and their fields
		// exist before findViewById is called.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** Opens the profile as the member does: the main screen's drawer item 16, four tabs. */
	private MemberProfileActivity openFromDrawer() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onNavigationDrawerGroupItemSelected(16, false);
		// The intent that the main screen started is reused, so the profile gets the same extras
		// the drawer gives it.
		MemberProfileActivity a = Robolectric.buildActivity(MemberProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(4, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
		return a;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The member edits the general and address tabs, picks a photo from the gallery and saves. */
	@Test
	public void memberEditsProfileWithPhotoAndSaves() throws Exception {
		ClubMemberContract m = JobsFixture.signUp("+972501110001", "club11");
		MemberProfileActivity a = openFromDrawer();
		// The field is already filled with the signed-up member's data before any edit.
		assertEquals("Dana", ((TextView) a.findViewById(R.id.etUserProfileGivenName)).getText().toString());
		type(a, R.id.etUserProfileGivenName, "Noa");
		type(a, R.id.etMemberProfileCity, "Haifa");
		a.findViewById(R.id.etUserHomePhone).requestFocus();
		type(a, R.id.etUserHomePhone, "031234567");

		a.findViewById(R.id.ibMemberImage).performClick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnSelectImageFromGallery).performClick();
		// The gallery pick must be started for result so that receiveResult can send the chosen
		// image back to this activity.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A real 40x40 PNG is written to the cache folder so the activity has an actual image to
		// read from the returned file URI.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The picked image is copied under Utils.TripFileBase, named by the
		// member_profile_image_name string plus ".png".
		assertTrue(new File(Utils.TripFileBase + "/" + a.getString(R.string.member_profile_image_name) + ".png").exists());

		shadowOf(a).clickMenuItem(R.id.action_save_member_profile_update);
		// Saving only starts services, so they must run before the stored user and the server file
		// can show the edits.
		JobsFixture.runStartedServices();

		assertEquals(MemberProfileActivity.RESULT_GENERAL_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		ClubMemberContract stored = Utils.getTelnoviaClient(a).getUser();
		assertEquals("Noa", stored.FirstName);
		assertEquals("Haifa", stored.CityAddress);
		assertEquals("031234567", stored.HomePhone);
		// The uploaded photo is kept on the stub server under member/ followed by the member ID
		// and ".png".
		assertNotNull(ClubServer.shared().file("member/" + m.ID + ".png"));
	}

	/** A wrong e-mail is named in a toast and nothing is sent; Back with unsaved edits asks first. */
	@Test
	public void invalidEmailIsNotSavedAndBackAsks() throws Exception {
		JobsFixture.signUp("+972501110002", "club11");
		MemberProfileActivity a = open();
		type(a, R.id.etUserProfileEMail, "not-an-email");
		shadowOf(a).clickMenuItem(R.id.action_save_member_profile_update);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(a.getString(R.string.member_email_is_not_valid)));
		// A null queue counts as nothing sent, just like an empty queue.
		assertTrue(Utils.messagesQueue == null || Utils.messagesQueue.getQueue().isEmpty());
		assertFalse(a.isFinishing());

		// A second, fresh screen is used so the first screen's rejected e-mail does not affect the
		// unsaved-changes check.
		MemberProfileActivity b = open();
		type(b, R.id.etUserProfileGivenName, "Other");
		b.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(b.getString(R.string.profile_changed_dialog), shadowOf(dialog).getMessage().toString());
		// Pressing the negative button of the changes dialog still lets the screen close.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(b.isFinishing());
	}

	/** Edits on the address and social tabs still count after the member leaves the app and comes back. */
	@Test
	public void editsStillCountAfterLeavingAndReturning() throws Exception {
		JobsFixture.signUp("+972501110003", "club11");
		ActivityController<MemberProfileActivity> c = Robolectric.buildActivity(MemberProfileActivity.class).setup();
		MemberProfileActivity a = c.get();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1, false);
		// Idling after switching to page 1 creates that page's views before its fields are typed
		// into.
		ShadowLooper.idleMainLooper();
		type(a, R.id.etMemberProfileCity, "Haifa");
		type(a, R.id.etMemberProfileSocialFacebook, "fb/dana");
		// A full pause, stop, restart, start and resume cycle imitates leaving the app and
		// returning to it.
		c.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		// The edit flags are static fields on the activity, so they are read from the class and
		// not from the instance.
		assertTrue(MemberProfileActivity.profileAddresWasEdited);
		assertTrue(MemberProfileActivity.profileSocialWasEdited);
	}
}
