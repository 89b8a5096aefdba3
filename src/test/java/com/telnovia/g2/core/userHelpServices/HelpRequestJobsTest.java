/*
 * Drives the accident help and roadside help forms inside MainActivity. open selects a drawer
 * function and returns the fragment shown in the container. pick and pickPhoto feed a gallery
 * result through the photo-chooser dialog, and each send tap is followed by
 * JobsFixture.runStartedServices so the post reaches the ClubServer stub. setUp prepares a member
 * with a current car and club contacts before building MainActivity, which the forms then show.
 * The checks read the newest VehicleMessagePost record and the toast, progress bar and container
 * fragment that follow a reply or the 70-second wait.
 */
package com.telnovia.g2.core.userHelpServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.stubserver.ClubServer;
import com.telnovia.utilsCommon.DbEnums;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HelpRequestJobsTest {

	/**
	 * Reassigned in setUp, so each test works on a fresh MainActivity.
	 */
	private Application app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The car created here, gid "gid-help", is the VehicleID the roadside post must carry.
		JobsFixture.memberWithCar("+972500001404", "gid-help");
		// Only the third contact value is set; it is the "*5555" number the accident form's
		// suggestions show.
		JobsFixture.clubContacts("help-club", "", "*5555", "", "", "", "");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// The accident help form sends its photos, their kinds and the accident time to the back end
	@Test
	public void accidentHelpSendsPhotos() throws Exception {
		Fragment form = open(1);
		// The title shows the fixture car's model and plate.
		assertEquals("Mazda 3 12-345-67", text(form, R.id.tvTripSummaryTitle));
		assertTrue(text(form, R.id.tvSuggestions4th).contains(" *5555"));
		pickPhoto(form, R.id.imageOtherDriver1th);
		// Counted first so lastPost can require exactly one new post.
		int before = ClubServer.shared().records("VehicleMessagePost").size();
		form.getView().findViewById(R.id.sendButton).performClick();
		JobsFixture.runStartedServices();

		JsonObject vm = lastPost(before);
		assertEquals(MessageDataType.ACCIDENT_HELP.Value, vm.get("messageType").getAsInt());
		JsonObject group = vm.getAsJsonArray("customObject").get(0).getAsJsonObject();
		assertTrue(group.get("AccidentTimeStamp").getAsLong() > 0);
		JsonObject photo = group.getAsJsonArray("RoadsideRcdAttachs").get(0).getAsJsonObject();
		assertEquals(DbEnums.RoadsideRecordAttachmentType.AccidentAboutTheOtherDriver.getNumVal(), photo.get("RoadsideRecordAttachmentTypeID").getAsInt());
		String name = app.getString(R.string.accident_help_fragment_accident_help_picture10_filename);
		assertEquals(name, photo.getAsJsonObject("RoadsideRcdAttach").get("FileName").getAsString());
		assertTrue(ClubServer.shared().file("roadside/" + vm.get("RoadsideRecordID").getAsLong() + "/" + name + ".png").length > 0);
		assertEquals(app.getString(R.string.message_accident_help_ok), ShadowToast.getTextOfLatestToast());
		// The progress bar is hidden once the reply arrives.
		assertEquals(View.GONE, form.getView().findViewById(R.id.ProgressBar).getVisibility());
	}

	// Rules: Send without a photo asks for one; without a current car nothing is sent
	@Test
	public void accidentHelpNeedsPhotoAndCar() throws Exception {
		Fragment form = open(1);
		form.getView().findViewById(R.id.sendButton).performClick();
		// Without a photo, Send shows the missing-info dialog instead of posting.
		assertEquals(app.getString(R.string.accident_help_missing_info_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		pickPhoto(form, R.id.imageAboutYourCar1th);
		// An empty current GID leaves no current car, so the send posts nothing yet still hides
		// the progress bar.
		Utils.setPreferences_String(app, "KEY_CURRENT_GID", "");
		int before = ClubServer.shared().records("VehicleMessagePost").size();
		form.getView().findViewById(R.id.sendButton).performClick();
		JobsFixture.runStartedServices();
		assertEquals(before, ClubServer.shared().records("VehicleMessagePost").size());
		assertEquals(View.GONE, form.getView().findViewById(R.id.ProgressBar).getVisibility());
	}

	// The roadside help request carries the message and the photo
	@Test
	public void roadsideHelpSendsMessageAndPhoto() throws Exception {
		Fragment form = open(2);
		((EditText) form.getView().findViewById(R.id.editMessageText)).setText("Flat tyre on route 2");
		pickPhoto(form, R.id.image1th);
		int before = ClubServer.shared().records("VehicleMessagePost").size();
		form.getView().findViewById(R.id.sendButton).performClick();
		JobsFixture.runStartedServices();

		JsonObject vm = lastPost(before);
		assertEquals(MessageDataType.ROAD_SIDE_HELP.Value, vm.get("messageType").getAsInt());
		assertEquals("gid-help", vm.get("VehicleID").getAsString());
		JsonObject group = vm.getAsJsonArray("customObject").get(0).getAsJsonObject();
		assertEquals(DbEnums.DbEnumRoadsideRecordAttachmentGroupType.Help.getNumVal(), group.get("RoadsideRecordAttachmentGroupTypeID").getAsInt());
		assertEquals("Flat tyre on route 2", group.get("Description").getAsString());
		// The roadside form names each photo after its slot's view name, while the accident form
		// takes the name from a string resource.
		assertEquals("image1th", group.getAsJsonArray("RoadsideRcdAttachs").get(0).getAsJsonObject().getAsJsonObject("RoadsideRcdAttach").get("FileName").getAsString());
		assertEquals(app.getString(R.string.message_road_side_ok), ShadowToast.getTextOfLatestToast());
	}

	// Rules: an empty form asks for details; with no network the 70 s wait ends in an error and the trip list
	@Test
	public void roadsideHelpEmptyFormAndNoNetwork() {
		Fragment form = open(2);
		form.getView().findViewById(R.id.sendButton).performClick();
		assertEquals(app.getString(R.string.roadside_help_missing_info_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Null active network info means no network, so the request gets no reply.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) form.getView().findViewById(R.id.editMessageText)).setText("Battery is dead");
		form.getView().findViewById(R.id.sendButton).performClick();
		JobsFixture.runStartedServices();
		// The progress bar stays up while the form waits for a reply.
		assertEquals(View.VISIBLE, form.getView().findViewById(R.id.ProgressBar).getVisibility());
		// 71 seconds is one past the 70-second wait, so the timeout fires.
		ShadowLooper.idleMainLooper(71, TimeUnit.SECONDS);
		assertEquals(app.getString(R.string.message_road_side_error), ShadowToast.getTextOfLatestToast());
		// After the timeout the container shows the placeholder fragment.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainActivity.PlaceholderFragment);
	}

	// Leaving either screen before the reply does not crash when its 70 s wait ends
	@Test
	public void leavingBeforeTheReplyIsSafe() throws Exception {
		// No network, so neither send gets a reply and both waits run to their end.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Fragment form = open(2);
		((EditText) form.getView().findViewById(R.id.editMessageText)).setText("Battery is dead");
		form.getView().findViewById(R.id.sendButton).performClick();
		// Opening the accident form replaces the roadside form while its wait is still pending.
		form = open(1);
		pickPhoto(form, R.id.imageOtherDriver1th);
		form.getView().findViewById(R.id.sendButton).performClick();
		JobsFixture.runStartedServices();
		// A third screen replaces both forms; after both waits end it must still be in the
		// container.
		Fragment other = open(8);
		ShadowLooper.idleMainLooper(71, TimeUnit.SECONDS);
		assertSame(other, main.getSupportFragmentManager().findFragmentById(R.id.container));
	}

	// An undecodable gallery pick and a pick with no data are ignored on both screens
	@Test
	public void unreadableGalleryPickIsIgnored() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);	// as on a device, bytes that are not an image decode to null
		Uri junk = Uri.parse("content://media/external/images/media/junk");
		// The registered bytes are not an image, so decoding yields null.
		shadowOf(main.getContentResolver()).registerInputStream(junk, new ByteArrayInputStream("not an image".getBytes()));
		Fragment form = open(2);
		pick(form, R.id.image1th, new Intent().setData(junk));
		// A result with no intent at all.
		pick(form, R.id.image1th, null);
		form.getView().findViewById(R.id.sendButton).performClick();
		// Neither pick was kept, so Send still reports missing information.
		assertEquals(app.getString(R.string.roadside_help_missing_info_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		form = open(1);
		pick(form, R.id.imageOtherDriver1th, new Intent().setData(junk));
		pick(form, R.id.imageOtherDriver1th, null);
		int before = ClubServer.shared().records("VehicleMessagePost").size();
		form.getView().findViewById(R.id.sendButton).performClick();
		JobsFixture.runStartedServices();
		// The accident form likewise kept no photo, so no post is made.
		assertEquals(before, ClubServer.shared().records("VehicleMessagePost").size());
	}

	private Fragment open(int functionId) {
		main.onNavigationDrawerGroupItemSelected(functionId, false);
		// Idled so the fragment transaction commits before the container is looked up.
		ShadowLooper.idleMainLooper();
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Taps a photo slot, chooses the gallery and returns a picture from it. */
	private void pickPhoto(Fragment form, int slot) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40 by 30 bitmap compressed to PNG at quality 100. Its URI ends with the slot id, so
		// each slot gets its own registered stream.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picture = Uri.parse("content://media/external/images/media/" + slot);
		shadowOf(main.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
		pick(form, slot, new Intent().setData(picture));
	}

	/** Taps a photo slot, chooses the gallery and returns the given result (null for none) from it. */
	private void pick(Fragment form, int slot, Intent result) {
		form.getView().findViewById(slot).performClick();
		// The chooser is the latest dialog. Its gallery button starts the pick from MainActivity,
		// so the result is delivered through the activity's shadow.
		Dialog chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.btnSelectImageFromGallery).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// An intent without data, or null, is passed as is to test the ignored cases.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, result);
		ShadowLooper.idleMainLooper();
	}

	private JsonObject lastPost(int before) throws Exception {
		List<JsonObject> posts = ClubServer.shared().records("VehicleMessagePost");
		// Fails unless exactly one post was added since the given count.
		assertEquals(before + 1, posts.size());
		return posts.get(posts.size() - 1);
	}

	private static String text(Fragment form, int id) {
		TextView view = (TextView) form.getView().findViewById(id);
		// Fails clearly if the form has no such view, instead of throwing on the cast result.
		assertNotNull(view);
		return view.getText().toString();
	}
}
