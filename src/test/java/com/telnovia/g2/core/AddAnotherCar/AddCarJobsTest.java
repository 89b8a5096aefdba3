/*
 * Runs the add-car screens under Robolectric against the shared stub back end, set up through
 * JobsFixture. OBDInstallationActivity waits for a unit to report and opens AddAnotherCar with its
 * VIN and unit ID, or opens an empty form on the manual path. AddAnotherCar loads make, year and
 * model lists, saves the car on the server and in SQLite, and records it as current.
 * VinSelectionActivity lets the member choose among existing cars, and AddCarThec walks a
 * technician through the install checks. Static Utils flags carry state between these screens, so
 * setUp and tearDown reset them, and services the activities start run only when
 * runStartedServices is called.
 */
package com.telnovia.g2.core.AddAnotherCar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.ble.BleScannerService;
import com.telnovia.g2.core.enums.BeaconType;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.stubserver.ClubServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AddCarJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The shadow adapter is set to enabled for every test, so flows that check Bluetooth find
		// it on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Utils.isAddCarButtonManuallyPressed = false;
		Utils.isTechMode = false;
		Utils.ifShowAddCarForm = null;
		// Clearing the detected-unit map stops a unit reported in an earlier test from being taken
		// as present.
		Utils.MessageFromOBDPserviceMap = null;
	}

	/** The add-car state is static: leave none for other tests' unit packets. */
	@After
	public void tearDown() {
		Utils.isTechMode = false;
		Utils.isAddCarButtonPressed = false;
		Utils.isAddCarButtonManuallyPressed = false;
		Utils.MessageFromOBDPserviceMap = null;
	}

	private static String dialogMessage() {
		// Reads the last alert shown; with no dialog shown there is nothing to read and it throws
		// a NullPointerException.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private Intent nextActivity(Class<?> expected) {
		// Consumes the next queued start and fails if it is another class; with no start queued it
		// throws a NullPointerException.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static VehicleProfile stored(ClubMemberContract m, String plate) throws Exception {
		// Reads the member's cars from the server, not the local database, and returns the first
		// with this plate or null.
		for (VehicleProfile v : JobsFixture.clientAs(m).getAllMemberVins()) {
			if (plate.equals(v.LicensePlate)) {
				return v;
			}
		}
		return null;
	}

	/** Picks an entry of an autocomplete field as its drop-down would. */
	private static void pick(AutoCompleteTextView field, String text) {
		ListAdapter adapter = field.getAdapter();
		// The listener needs an AdapterView parent, so a ListView is made on the field's own
		// adapter and passed in.
		ListView list = new ListView(field.getContext());
		list.setAdapter(adapter);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().equals(text)) {
				// Passes position i as the row ID as well, as a plain array adapter would.
				field.getOnItemClickListener().onItemClick(list, null, i, i);
				return;
			}
		}
		// Fails the test when no entry's toString matches, for example when the lists were not
		// loaded yet.
		fail(text + " not offered");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The plugged-in unit reports; the server knows no car for it, so the car form opens for its VIN and unit id. */
	@Test
	public void pluggedInUnitIsCheckedAndFormOpens() throws Exception {
		JobsFixture.signUp("+972501110030", "club11");
		// Starts with no cars known to the app, so no car choice is asked for first.
		Utils.memberVehicles = new ArrayList<>();
		Robolectric.setupActivity(OBDInstallationActivity.class);
		assertTrue(Utils.isAddCarButtonPressed);
		// Opening the install screen starts the BLE scanner service and marks the add-car flow as
		// started.
		assertEquals(BleScannerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// A trip-start packet from the unit stands in for the plugged-in unit; its VIN and unit ID
		// are passed on to the form.
		JobsFixture.unitReports("0a0b30", "JM9BSGYX0R2282421", MessageDataType.MESSAGE_TRIP_START);
		Intent form = nextActivity(AddAnotherCar.class);
		assertEquals("JM9BSGYX0R2282421", form.getStringExtra("VIN"));
		assertEquals("0a0b30", form.getStringExtra("CarUnitID"));
		assertTrue(form.getBooleanExtra("isFillData", false));
	}

	/** Without a network the detection ends with an error; the manual path opens the form at once. */
	@Test
	public void noNetworkEndsDetectionAndManualPathOpensForm() throws Exception {
		JobsFixture.signUp("+972501110031", "club11");
		OBDInstallationActivity a = Robolectric.setupActivity(OBDInstallationActivity.class);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the CONNECTIVITY_ACTION broadcast makes the install screen show
		// the internet error and finish; idling delivers it.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.internet_error), dialogMessage());
		assertTrue(a.isFinishing());

		Utils.isAddCarButtonManuallyPressed = true;
		Robolectric.setupActivity(OBDInstallationActivity.class);
		ShadowLooper.idleMainLooper();
		// The manual flag skips waiting for a unit, so the form opens at once with an empty VIN.
		assertEquals("", nextActivity(AddAnotherCar.class).getStringExtra("VIN"));
	}

	/** The member fills the car form (make and model from the back end) and adds the car; Done announces it. */
	@Test
	public void memberAddsCarThroughForm() throws Exception {
		ClubMemberContract m = JobsFixture.signUp("+972501110040", "club11");
		// Gives the stub back end one make, model, year and trim, so each drop-down offers an
		// entry.
		ClubServer.shared().addVehicleType(40, "Mazda", 401, "CX-5", 2019, 4011, "Touring");
		Utils.memberVehicles = new ArrayList<>();
		Intent intent = new Intent(app, AddAnotherCar.class).putExtra("VIN", "JM3KFBCM0K0000040").putExtra("CarUnitID", "0a0b40")
				.putExtra("isNoCan", false).putExtra("isFillData", true);
		AddAnotherCar a = Robolectric.buildActivity(AddAnotherCar.class, intent).setup().get();
		// Runs the service that fetches the make list; without it the make field offers nothing to
		// pick.
		JobsFixture.runStartedServices();
		pick((AutoCompleteTextView) a.findViewById(R.id.editOemTypes), "Mazda");
		pick((AutoCompleteTextView) a.findViewById(R.id.editYear), "2019");
		// Picking the make and year starts the model fetch, which runs here before the model is
		// picked.
		JobsFixture.runStartedServices();
		pick((AutoCompleteTextView) a.findViewById(R.id.editModel), "CX-5");
		type(a, R.id.etCarPlate, "40-400-40");
		type(a, R.id.etCarOdometer, "5000");
		// One of the start-stop choices must be picked before the form can be sent.
		a.findViewById(R.id.noStartStop).performClick();
		a.findViewById(R.id.btnAddTheCar).performClick();
		JobsFixture.runStartedServices();

		assertEquals(View.VISIBLE, a.findViewById(R.id.btnAddCarDone).getVisibility());
		VehicleProfile car = stored(m, "40-400-40");
		assertEquals("JM3KFBCM0K0000040", car.VIN);
		assertEquals("0a0b40", car.CarUnitID);
		assertEquals("CX-5", car.Model);
		// The stored device type is the YOTI beacon's number.
		assertEquals(BeaconType.YOTI.getNumVal(), car.VehicleDeviceID);
		// The odometer typed as 5000 is saved as the car's preventive trip miles and marked for a
		// unit odometer update.
		assertEquals(5000, car.vehicleDetailsPreventiveContract.TripsMiles);
		assertTrue(car.IsNeedHWOdometerUpdate);
		assertNotNull(VehicleProfileDAO.loadSingleVehicleProfileFromDB(car.ID, null, null, a));
		// Saving also makes the new car current: its unit ID and generated ID go into preferences.
		assertEquals("0a0b40", Utils.getPreferences_String(a, "KEY_CURRENT_UnitID", ""));
		assertEquals(car.ID, Utils.getPreferences_String(a, "KEY_CURRENT_GID", ""));

		a.findViewById(R.id.btnAddCarDone).performClick();
		// The last broadcast sent is the one Done fires.
		Intent added = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("MESSAGE_NEW_VIN_ADDED", added.getAction());
		assertTrue(added.getBooleanExtra("VIN_ADDED", false));
		assertEquals(car.ID, added.getStringExtra("currentCarGeneratedID"));
		// Done finishes the form with result code 1.
		assertEquals(1, shadowOf(a).getResultCode());
	}

	/** An empty plate asks for the missing information; a VIN another car holds is refused by the back end and shown. */
	@Test
	public void missingPlateOrTakenVinIsRefused() throws Exception {
		JobsFixture.signUp("+972501110041", "club11");
		// A first member adds the car, so the VIN is taken before the second member, now signed
		// in, tries it.
		JobsFixture.addCar("car-d4", "JM3KFBCM0K0000041", "", "41-000-41");
		ClubMemberContract m = JobsFixture.signUp("+972501110042", "club11");
		Utils.memberVehicles = new ArrayList<>();
		Intent intent = new Intent(app, AddAnotherCar.class).putExtra("VIN", "JM3KFBCM0K0000041").putExtra("CarUnitID", "");
		AddAnotherCar a = Robolectric.buildActivity(AddAnotherCar.class, intent).setup().get();
		// Typing the make, year and model without picking them is enough to pass this check; only
		// the plate is left empty.
		type(a, R.id.editOemTypes, "Mazda");
		type(a, R.id.editYear, "2019");
		type(a, R.id.editModel, "3");
		a.findViewById(R.id.startStop).performClick();
		a.findViewById(R.id.btnAddTheCar).performClick();
		assertEquals(a.getString(R.string.common_missing_info_msg), dialogMessage());

		type(a, R.id.etCarPlate, "42-000-42");
		a.findViewById(R.id.btnAddTheCar).performClick();
		JobsFixture.runStartedServices();
		// The back end's unique VIN index error is shown as is, and the car is not stored for this
		// member.
		assertTrue(dialogMessage().contains("index_unique_vehicle_profile_vin"));
		assertEquals(null, stored(m, "42-000-42"));
	}

	/** With cars on the account the form first asks which car this is; the chosen one becomes current and fills the form. */
	@Test
	public void memberChoosesCurrentCar() throws Exception {
		JobsFixture.signUp("+972501110050", "club11");
		JobsFixture.addCar("car-d5a", "JM3KFBCM0K0000051", "", "51-000-51");
		JobsFixture.addCar("car-d5b", "JM3KFBCM0K0000052", "0a0b52", "52-000-52");
		// With cars on the account the form first starts VinSelectionActivity for a result.
		AddAnotherCar form = Robolectric.setupActivity(AddAnotherCar.class);
		Intent choose = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(VinSelectionActivity.class.getName(), choose.getComponent().getClassName());
		VinSelectionActivity select = Robolectric.buildActivity(VinSelectionActivity.class, choose).setup().get();
		ListView list = (ListView) select.findViewById(R.id.listViewVinSelection);
		// The list order follows Utils.memberVehicles, so the row of car-d5b is found rather than
		// assumed.
		int row = Utils.memberVehicles.get(0).ID.equals("car-d5b") ? 0 : 1;
		// A row shows the make and the plate.
		assertEquals("Mazda 52-000-52", ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textCarToSelect)).getText().toString());
		list.performItemClick(null, row, row);

		// The chosen row index is returned as the result code, and the car's ID, VIN and unit ID
		// become current in preferences.
		assertEquals(row, shadowOf(select).getResultCode());
		assertEquals("car-d5b", Utils.getPreferences_String(select, "KEY_CURRENT_GID", ""));
		assertEquals("JM3KFBCM0K0000052", Utils.getPreferences_String(select, "CURRENT_VIN", ""));
		assertEquals("0a0b52", Utils.getPreferences_String(select, "KEY_CURRENT_UnitID", ""));
		// Delivering the result back to the form fills it from the chosen car.
		shadowOf(form).receiveResult(choose, row, null);
		assertEquals("52-000-52", ((EditText) form.findViewById(R.id.etCarPlate)).getText().toString());
	}

	/** The add button returns 100, Back 101, a server timeout shows an error; the demo car is not offered when adding. */
	@Test
	public void carChoiceButtonsTimeoutAndDemoCar() {
		VehicleProfile demo = new VehicleProfile();
		demo.ID = "000000000000000";
		Utils.memberVehicles = new ArrayList<>();
		Utils.memberVehicles.add(demo);
		Intent intent = new Intent(app, VinSelectionActivity.class).putExtra("isAddCar", true);
		VinSelectionActivity select = Robolectric.buildActivity(VinSelectionActivity.class, intent).setup().get();
		ListView list = (ListView) select.findViewById(R.id.listViewVinSelection);
		// When adding, the demo car's row text is GONE.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.textCarToSelect).getVisibility());
		select.findViewById(R.id.ViewAddCarBtn).performClick();
		// The add button finishes with 100 and Back with 101, so the caller tells them apart from
		// a row index.
		assertEquals(100, shadowOf(select).getResultCode());

		VinSelectionActivity back = Robolectric.buildActivity(VinSelectionActivity.class, intent).setup().get();
		back.onBackPressed();
		assertEquals(101, shadowOf(back).getResultCode());

		VinSelectionActivity waiting = Robolectric.buildActivity(VinSelectionActivity.class, intent).setup().get();
		// The form's timeout broadcast makes the open selection screen show "try again" and
		// finish.
		app.sendBroadcast(new Intent(AddAnotherCar.ACTION_TIMEOUT));
		ShadowLooper.idleMainLooper();
		assertEquals(waiting.getString(R.string.please_try_again), dialogMessage());
		assertTrue(waiting.isFinishing());
	}

	/** In tech mode step 4 opens the checklist; the unit's reports tick it off through the drive test, then the driver's phone is asked and the car is checked with the back end. */
	@Test
	public void technicianFollowsInstallationChecklist() throws Exception {
		JobsFixture.signUp("+972501110060", "club11");
		Utils.memberVehicles = new ArrayList<>();
		Utils.isTechMode = true;
		// openStep4, shared with AddCarWizardJobsTest, opens the wizard's step 4; in tech mode its
		// OK button leads to the checklist.
		AddCarStep4 step4 = AddCarWizardJobsTest.openStep4(true);
		step4.findViewById(R.id.btnStepOK).performClick();
		// The controller is kept so the screen can be paused and resumed later on.
		ActivityController<AddCarThec> controller = Robolectric.buildActivity(AddCarThec.class, nextActivity(AddCarThec.class)).setup();
		AddCarThec tech = controller.get();
		assertTrue(Utils.isAddCarButtonPressed);
		tech.findViewById(R.id.Unit_is_in_car).performClick();
		tech.findViewById(R.id.car_is_on).performClick();
		assertEquals("Green light is blinking", ((TextView) tech.findViewById(R.id.turn_car_on)).getText().toString());

		// Trip start ticks off detection and movement; trip end then marks the unit compatible and
		// shows the phone field.
		JobsFixture.unitReports("0a0b60", "JM8NIGIQ7Q2034933", MessageDataType.MESSAGE_TRIP_START);
		assertEquals("Yoti was detected UnitID - 0a0b60\nVIN - JM8NIGIQ7Q2034933", ((TextView) tech.findViewById(R.id.press_on_yoti)).getText().toString());
		assertEquals("Car movement was detected you can stop now", ((TextView) tech.findViewById(R.id.drive_test)).getText().toString());
		JobsFixture.unitReports("0a0b60", "JM8NIGIQ7Q2034933", MessageDataType.MESSAGE_TRIP_END);
		assertEquals("Yoti is compatible to this car", ((TextView) tech.findViewById(R.id.drive_test)).getText().toString());
		EditText phone = (EditText) tech.findViewById(R.id.phone_number);
		assertEquals(View.VISIBLE, phone.getVisibility());
		// the driver is a member, so the back end finds an id for the phone
		phone.setText("+972501110060");
		// Confirming with Done sends the phone to the back end, and running the services empties
		// the message queue.
		phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
		JobsFixture.runStartedServices();
		assertTrue(Utils.messagesQueue.getQueue().isEmpty());

		// Pausing and resuming the checklist checks the car with the back end and opens the form
		// for the detected unit.
		controller.pause().resume();
		JobsFixture.runStartedServices();
		Intent form = nextActivity(AddAnotherCar.class);
		assertEquals("0a0b60", form.getStringExtra("CarUnitID"));
		assertEquals("JM8NIGIQ7Q2034933", form.getStringExtra("VIN"));
		// Only the one form is started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** A year typed in (not picked) and confirmed with Next loads the models of the make. */
	@Test
	public void typedYearLoadsModels() throws Exception {
		JobsFixture.signUp("+972501110043", "club11");
		ClubServer.shared().addVehicleType(43, "Subaru", 431, "Impreza", 2018, 4311, "Base");
		Utils.memberVehicles = new ArrayList<>();
		Intent intent = new Intent(app, AddAnotherCar.class).putExtra("VIN", "JF1GPAA60E0000043").putExtra("CarUnitID", "0a0b43")
				.putExtra("isNoCan", false).putExtra("isFillData", true);
		AddAnotherCar a = Robolectric.buildActivity(AddAnotherCar.class, intent).setup().get();
		JobsFixture.runStartedServices();
		pick((AutoCompleteTextView) a.findViewById(R.id.editOemTypes), "Subaru");
		AutoCompleteTextView year = (AutoCompleteTextView) a.findViewById(R.id.editYear);
		year.setText("2018");
		// A year typed rather than picked needs the editor action NEXT to start the model fetch.
		year.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		JobsFixture.runStartedServices();
		// The model field is enabled only after the models have loaded.
		assertTrue(a.findViewById(R.id.editModel).isEnabled());
		pick((AutoCompleteTextView) a.findViewById(R.id.editModel), "Impreza");
	}

	/** After a detected unit opened the form, the manual path opens an empty form, not the earlier unit's. */
	@Test
	public void manualPathAfterDetectedUnitOpensEmptyForm() throws Exception {
		JobsFixture.signUp("+972501110032", "club11");
		Utils.memberVehicles = new ArrayList<>();
		Robolectric.setupActivity(OBDInstallationActivity.class);
		JobsFixture.unitReports("0a0b32", "JM5OHDMP0L7771702", MessageDataType.MESSAGE_TRIP_START);
		assertEquals("JM5OHDMP0L7771702", nextActivity(AddAnotherCar.class).getStringExtra("VIN"));
		// The detected unit's data from the first form must not carry over into the manual path.
		Utils.isAddCarButtonManuallyPressed = true;
		Robolectric.setupActivity(OBDInstallationActivity.class);
		ShadowLooper.idleMainLooper();
		assertEquals("", nextActivity(AddAnotherCar.class).getStringExtra("VIN"));
	}
}
