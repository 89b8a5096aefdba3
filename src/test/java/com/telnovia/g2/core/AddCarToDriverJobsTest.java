/*
 * Tests the screen where a member shares a car with another driver, found by phone number. The
 * last member signed up is the one using the app, so a test signs the driver up first and the
 * member second. A lookup or submit goes through started services; JobsFixture.runStartedServices
 * runs them so the screen has the reply before the test asserts. Refusals are checked through the
 * message of the latest alert dialog.
 */
package com.telnovia.g2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.VehicleProfile;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddCarToDriverJobsTest {

	/**
	 * Sets a field's text directly, the way the screen later reads it on a button click.
	 */
	private static void type(AddCarToDriverActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String lastDialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The member finds another driver by phone, the form fills in, and Submit shares the car with that driver. */
	@Test
	public void memberAddsCarToAnotherDriver() throws Exception {
		// Signed up first, so it is the other driver; the next sign-up becomes the member using
		// the app.
		ClubMemberContract driver = JobsFixture.signUp("+972501110071", "club11");
		JobsFixture.signUp("+972501110072", "club11");
		// Gives the current member the car that will be shared.
		JobsFixture.addCar("car-d7", "WVWZZZ1JZXW000071", "", "71-000-71");
		AddCarToDriverActivity a = Robolectric.setupActivity(AddCarToDriverActivity.class);
		type(a, R.id.user_mobile_phone_et, driver.CellularPhone);
		a.findViewById(R.id.submit_get_user_btn).performClick();
		// Runs the lookup the button queued so the driver's details reach the form.
		JobsFixture.runStartedServices();
		assertEquals(View.VISIBLE, a.findViewById(R.id.driver_details_container).getVisibility());
		assertEquals("Dana", ((EditText) a.findViewById(R.id.user_first_name_et)).getText().toString());

		a.findViewById(R.id.submit_add_car_to_driver_btn).performClick();
		JobsFixture.runStartedServices();
		assertEquals(a.getString(R.string.add_car_to_driver_success), lastDialog());
		// Reads the driver's vehicles through a client signed in as that driver; the shared car is
		// expected last in the list.
		VehicleProfile[] shared = JobsFixture.clientAs(driver).getAllMemberVins();
		assertEquals("car-d7", shared[shared.length - 1].ID);
	}

	/** Your own number is refused; a short number asks for the missing information. */
	@Test
	public void ownOrShortNumberIsRefused() throws Exception {
		ClubMemberContract me = JobsFixture.signUp("+972501110073", "club11");
		// Clears the member's cars so no other test's cars affect the checks.
		Utils.memberVehicles = new ArrayList<>();
		AddCarToDriverActivity a = Robolectric.setupActivity(AddCarToDriverActivity.class);
		type(a, R.id.user_mobile_phone_et, me.CellularPhone);
		a.findViewById(R.id.submit_get_user_btn).performClick();
		assertEquals(a.getString(R.string.add_car_to_yourself_error_msg), lastDialog());
		// A number this short is refused before any lookup, with the missing-information message.
		type(a, R.id.user_mobile_phone_et, "0501");
		a.findViewById(R.id.submit_get_user_btn).performClick();
		assertEquals(a.getString(R.string.common_missing_info_msg), lastDialog());
		// Neither refused lookup may queue a message; the queue may not exist yet, which also
		// counts as empty.
		assertTrue(Utils.messagesQueue == null || Utils.messagesQueue.getQueue().isEmpty());
	}

	/** A member with no car who finds a driver and submits is asked for the missing information. */
	@Test
	public void memberWithoutCarSubmits() throws Exception {
		ClubMemberContract driver = JobsFixture.signUp("+972501110074", "club11");
		JobsFixture.signUp("+972501110075", "club11");
		// Without cars, the submit is refused on the screen itself, so no services run after it.
		Utils.memberVehicles = new ArrayList<>();
		AddCarToDriverActivity a = Robolectric.setupActivity(AddCarToDriverActivity.class);
		type(a, R.id.user_mobile_phone_et, driver.CellularPhone);
		a.findViewById(R.id.submit_get_user_btn).performClick();
		JobsFixture.runStartedServices();
		a.findViewById(R.id.submit_add_car_to_driver_btn).performClick();
		assertEquals(a.getString(R.string.common_missing_info_msg), lastDialog());
	}
}
