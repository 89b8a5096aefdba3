package com.telnovia.g2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.roadside.RoadSideHandlerService;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallClubJobsTest {

	private Application app;
	private CallClubOnStressDialogActivity dialog;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		JobsFixture.memberWithCar("+972500001406", "gid-callclub");
		JobsFixture.clubContacts("help-club", "+97235550000", "", "", "", "Haifa", "");
		dialog = Robolectric.buildActivity(CallClubOnStressDialogActivity.class).setup().get();
	}

	// While the roadside request is pending the dialog waits; it shows the result, then Call dials the club
	@Test
	public void pendingRoadsideRequestThenCallClub() {
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.RoadSideProgress).getVisibility());
		sendRoadsideRequest();
		assertEquals(app.getString(R.string.btn_action_roadside_pressed), ((TextView) dialog.findViewById(R.id.tvRoadSideRequestDialog)).getText().toString());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.RoadSideProgress).getVisibility());

		dialog.findViewById(R.id.btnCall).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+97235550000", call.getDataString());
		assertTrue(dialog.isFinishing());
	}

	// Error path: the back end refuses the request (the sign-in fails) and the dialog says so
	@Test
	public void refusedRequestShowsError() {
		Utils.setPreferences_String(app, "KEY_CLUB_MEMBER_PASSWORD", "wrong");
		TelnoviaClient.resetInstance();
		sendRoadsideRequest();
		assertEquals(app.getString(R.string.message_road_side_error), ((TextView) dialog.findViewById(R.id.tvRoadSideRequestDialog)).getText().toString());
	}

	// Navigate hands the club's name, city and country to Google Maps navigation
	@Test
	public void navigateOpensMapsToTheClub() {
		dialog.findViewById(R.id.btnNavigate).performClick();
		Intent nav = shadowOf(app).getNextStartedActivity();
		assertEquals("google.navigation:q=help-club+Haifa+IL+", nav.getDataString());
		assertEquals("com.google.android.apps.maps", nav.getPackage());
		assertFalse(dialog.isFinishing());
	}

	// Skip counts down the seconds left and the dialog closes by itself after 35 s
	@Test
	public void dialogClosesAfterCountdown() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(((Button) dialog.findViewById(R.id.btnSkip)).getText().toString().matches(".* \\(3[34]\\)"));
		ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
		assertTrue(dialog.isFinishing());
	}

	/** A stress roadside request goes through RoadSideHandlerService and the queue to the back end. */
	private void sendRoadsideRequest() {
		Intent request = new Intent(app, RoadSideHandlerService.class);
		request.putExtra("KEY_CLUB_MEMBER_GUID", Utils.getPreferences_String(app, "KEY_CLUB_MEMBER_GUID", ""));
		request.putExtra("ROADSIDE_TYPE", MessageDataType.ROAD_SIDE_STRESS.ordinal());
		Robolectric.buildIntentService(RoadSideHandlerService.class, request).create().handleIntent();
		JobsFixture.runStartedServices();
	}
}
