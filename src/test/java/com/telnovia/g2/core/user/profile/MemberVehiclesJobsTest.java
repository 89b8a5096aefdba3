/*
 * Tests the vehicle tab of the member profile. Each test signs up a member, adds one car with
 * JobsFixture, opens page 3 of the profile pager and builds the single list row. It then clicks
 * that row's controls and checks SQLite through VehicleProfileDAO, the back end through
 * JobsFixture.clientAs, and the static Utils.memberVehicles list. The profile field is set by
 * openVehicleRow, so that method must run before any assertion that uses profile.
 */
package com.telnovia.g2.core.user.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovia.g2.core.AddAnotherCar.AddAnotherCar;
import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.VehicleProfile;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberVehiclesJobsTest {

	/**
	 * Set by openVehicleRow and read later as the Context and activity for DAO and preference
	 * lookups.
	 */
	private MemberProfileActivity profile;

	/** The Vehicle tab of the profile and the row of the member's only car. */
	private View openVehicleRow() {
		profile = Robolectric.buildActivity(MemberProfileActivity.class).setup().get();
		((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(3, false);
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) profile.findViewById(R.id.listOfVins);
		// Exactly one row is expected because each test adds exactly one car.
		assertEquals(1, list.getAdapter().getCount());
		// The row is built from the adapter with no recycled view, so its click handlers are the
		// ones the adapter attaches.
		return list.getAdapter().getView(0, null, list);
	}

	/** The member types a new odometer value for the car; it is stored and sent, flagged for the unit; a row tap opens the car form. */
	@Test
	public void memberUpdatesOdometerAndOpensCarForm() throws Exception {
		ClubMemberContract m = JobsFixture.signUp("+972501110081", "club11");
		JobsFixture.addCar("car-d8", "JM1BL1SF0A1000081", "000081", "81-000-81");
		View row = openVehicleRow();
		assertEquals("81-000-81", ((TextView) row.findViewById(R.id.tvVehiclePlate)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageYoti).getVisibility());

		row.findViewById(R.id.tvOdometrData).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With the input still empty, the positive button leaves the dialog showing, so empty
		// input is refused.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("12a");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// "12a" is also refused because it is not all digits. Only the later "12345" closes the
		// dialog and starts the update.
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("12345");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JobsFixture.runStartedServices();

		VehicleProfile local = VehicleProfileDAO.loadSingleVehicleProfileFromDB("car-d8", null, null, profile);
		assertEquals(12345, local.vehicleDetailsPreventiveContract.TripsMiles);
		VehicleProfile stored = JobsFixture.clientAs(m).getAllMemberVins()[0];
		assertEquals(12345, stored.vehicleDetailsPreventiveContract.TripsMiles);
		// Beyond the stored mileage, the back-end copy carries IsNeedHWOdometerUpdate, so the new
		// odometer is flagged to be sent to the unit.
		assertTrue(stored.IsNeedHWOdometerUpdate);

		// A tap on the row's left part opens AddAnotherCar with the VIN and isFillData set to
		// true.
		row.findViewById(R.id.LinearLayoutVerticalLeft).performClick();
		Intent edit = shadowOf(profile).getNextStartedActivity();
		assertEquals(AddAnotherCar.class.getName(), edit.getComponent().getClassName());
		assertEquals("JM1BL1SF0A1000081", edit.getStringExtra("VIN"));
		assertTrue(edit.getBooleanExtra("isFillData", false));
	}

	/** The member picks the insurance expiry date; it is kept per VIN and sent with the car. */
	@Test
	public void memberSetsInsuranceExpiry() throws Exception {
		ClubMemberContract m = JobsFixture.signUp("+972501110082", "club11");
		JobsFixture.addCar("car-d8b", "JM1BL1SF0A1000082", "", "82-000-82");
		View row = openVehicleRow();
		row.findViewById(R.id.tvInsuranceExpirationDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months start at zero, so Calendar.MAY is passed here unchanged.
		picker.updateDate(2027, Calendar.MAY, 20);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		JobsFixture.runStartedServices();

		// The expected string is built with the same helper, which takes the day, month and year
		// in that order.
		String shown = Utils.bildStringDateFromPicker(20, Calendar.MAY, 2027, profile);
		// The preference key is "KEY_INSURANCE_DATE" followed by the VIN, so each car keeps its
		// own date.
		assertEquals(shown, Utils.getPreferences_String(profile, "KEY_INSURANCE_DATE" + "JM1BL1SF0A1000082", ""));
		Calendar stored = Calendar.getInstance();
		// Only the year and month of the stored Date are compared.
		stored.setTime(JobsFixture.clientAs(m).getAllMemberVins()[0].InsuranceExpirationDate);
		assertEquals(2027, stored.get(Calendar.YEAR));
		assertEquals(Calendar.MAY, stored.get(Calendar.MONTH));
	}

	/** The member removes the car after Yes; it leaves the back end, memory and SQLite. */
	@Test
	public void memberRemovesCar() throws Exception {
		ClubMemberContract m = JobsFixture.signUp("+972501110091", "club11");
		JobsFixture.addCar("car-d9", "JM1BL1SF0A1000091", "", "91-000-91");
		View row = openVehicleRow();
		row.findViewById(R.id.btnRemoveCar).performClick();
		// Removal goes ahead only after the positive button of the confirmation dialog is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		JobsFixture.runStartedServices();

		// The success toast names the car and its plate.
		assertEquals(" Car: Mazda 91-000-91 was DELETED", ShadowToast.getTextOfLatestToast());
		assertTrue(Utils.memberVehicles.isEmpty());
		// Once the car is deleted, the DAO returns null for its ID.
		assertEquals(null, VehicleProfileDAO.loadSingleVehicleProfileFromDB("car-d9", null, null, profile));
		assertEquals(0, JobsFixture.clientAs(m).getAllMemberVins().length);
	}

	/** A car the back end does not know is not removed. */
	@Test
	public void unknownCarIsNotRemoved() throws Exception {
		JobsFixture.signUp("+972501110092", "club11");
		JobsFixture.addCar("car-d9b", "JM1BL1SF0A1000092", "", "92-000-92");
		View row = openVehicleRow();
		// Only the in-memory copy's ID is changed, so the delete request carries an ID that the
		// back end does not have.
		Utils.memberVehicles.get(0).ID = "car-unknown";
		row.findViewById(R.id.btnRemoveCar).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		JobsFixture.runStartedServices();
		// The failure toast names the plate, and the in-memory list keeps its one car.
		assertEquals(" Car: 92-000-92 NOT DELETED: ", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Utils.memberVehicles.size());
	}
}
