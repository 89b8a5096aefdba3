/*
 * Robolectric tests that drive the trip features end to end: demo trips written to the SQLite
 * trips table, the trip list and its period filter in MainActivity, the single-trip summary with
 * its map, note and delete, the all-trips map fragment, and storing and syncing ended trips with
 * the back-end replacement. Before each test, setUp marks the member registered, sets the list
 * filter to 2 and empties the shared message queue. Helpers insert demo trips through
 * DemoTripsCreateService.generatedNewTrip, count rows of statistics_trips_info for a where clause,
 * and get the GoogleMap out of a map fragment by idling the main looper once. Tests that touch the
 * server sign up through JobsFixture and then run by hand the services the code under test
 * started.
 */
package com.telnovia.g2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.sqLite.SQLiteDBHelper;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.enums.TripProcessStatus;
import com.telnovia.g2.core.user.profile.MemberRegistrationActivity;
import com.telnovia.g2.core.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** Trip summary, map of all trips, trip list, trips on the back end, demo trips. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

	/**
	 * Vehicle id the demo trips are stored under; demoTrip makes it the current car, and the row
	 * counts filter on it.
	 */
	static final String DEMO = "000000000000000";
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Tests that need another starting state override these preferences themselves, as the
		// training-mode test does with this flag.
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", true);
		Utils.setPreferences_Integer(app, "TRIP_HISTORY_FILTER", 2);
		// The queue is static and outlives a single test, so it is emptied here; otherwise the
		// STORE_TRIP check would see requests left by earlier tests.
		Utils.initMessageQueue(app);
		Utils.messagesQueue.getQueue().clear();
	}

	/**
	 * Turns hours before now into epoch milliseconds; for example 0.2 gives now minus 720000 ms
	 * and 24 * 10 gives ten days back.
	 */
	static long hoursAgo(double h) {
		return System.currentTimeMillis() - (long) (h * 3600000);
	}

	/** One demo-car trip as DemoTripsCreateService builds it, with an engine-light middle point. */
	void demoTrip(long start) {
		// Start, middle and end are 30 and 60 minutes apart; assertTrue fails the test if the
		// service reports that the trip was not written.
		assertTrue(DemoTripsCreateService.generatedNewTrip(new Date(start), new Date(start + 1800000), new Date(start + 3600000), 60, 103, 87, "0", 4, 8,
				91783, 91550, 3600000, 32.81841, 34.9885, 32.066158, 34.777819, true, true, true, false, app));
		// The demo vehicle becomes the current car, so MainActivity's list and map show these
		// trips.
		Utils.setPreferences_String(app, "KEY_CURRENT_GID", DEMO);
	}

	int rows(String where, String... args) {
		// The where text is joined into the SQL while the values go in as bound args;
		// try-with-resources closes the cursor.
		try (Cursor c = new SQLiteDBHelper(app).getReadableDatabase().rawQuery("select count(*) from statistics_trips_info where " + where, args)) {
			// count(*) always yields exactly one row, so the first row's column 0 holds the count.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	static GoogleMap mapOf(SupportMapFragment f) {
		GoogleMap[] map = new GoogleMap[1];
		// getMapAsync calls back on the main looper; the one-element array lets the lambda store
		// the map, and idling the looper runs the callback before the value is read. The result is
		// null if the callback never ran.
		f.getMapAsync(m -> map[0] = m);
		ShadowLooper.idleMainLooper();
		return map[0];
	}

	static ListView tripList(MainActivity main) {
		return (ListView) main.findViewById(R.id.lvTripHistory);
	}

	@Test
	public void trainingModeTapsCreateDemoTrips() {
		// Unregistered, so the registration screen with the training-mode image is the one in use.
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", false);
		MemberRegistrationActivity reg = Robolectric.buildActivity(MemberRegistrationActivity.class).setup().get();
		for (int i = 0; i < Utils.TRAINING_MODE_CLICKS_NEEDED; i++) {
			reg.findViewById(R.id.ivYellow).performClick();
		}
		assertTrue(Utils.getPreferences_Boolean(app, "KEY_TRAINING_MODE", false));
		// Training mode starts DemoTripsCreateService; Robolectric only records the start, so the
		// test runs that intent itself.
		Intent start = JobsFixture.startedService(DemoTripsCreateService.class);
		assertNotNull(start);
		Robolectric.buildIntentService(DemoTripsCreateService.class, start).create().handleIntent();

		// Three demo trips are created, two of which carry P0101 in their JSON.
		assertEquals(3, rows("vehicleId = ?", DEMO));
		assertEquals(2, rows("vehicleId = ? and TripJson like '%P0101%'", DEMO));
		assertEquals("TrainingCarTelnoviaVIN", Utils.getPreferences_String(app, "CURRENT_VIN", ""));
		assertEquals(DEMO, Utils.getPreferences_String(app, "KEY_CURRENT_GID", ""));
		assertNotNull(JobsFixture.lastBroadcast("MESSAGE_REFRESH_VIEW"));
		// the demo car's trips are never sent to the back end
		for (QueueElementObject q : Utils.messagesQueue.getQueue()) {
			assertFalse(q.requestType == com.telnovia.g2.core.enums.RequestType.STORE_TRIP);
		}
	}

	@Test
	public void tripListShowsTripsOfPeriodAndOpensSummary() {
		// One trip 12 minutes ago and one ten days ago; filter 2 from setUp lists both.
		demoTrip(hoursAgo(0.2));
		demoTrip(hoursAgo(24 * 10));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = tripList(main);
		assertEquals(2, list.getAdapter().getCount());

		// "last 7 days" hides the trip of ten days ago
		((Spinner) main.findViewById(R.id.spinnerTripHistoryFilter)).setSelection(1);
		// Idling runs the spinner's selection listener, which stores index 1 and reloads the list.
		ShadowLooper.idleMainLooper();
		assertEquals(1, Utils.getPreferences_Integer(app, "TRIP_HISTORY_FILTER", 2));
		assertEquals(1, list.getAdapter().getCount());

		// a new trip refreshes the list on MESSAGE_REFRESH_VIEW
		demoTrip(hoursAgo(0.1));
		// The new trip's refresh broadcast is handled on the main looper, and only then does the
		// list hold two rows.
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getAdapter().getCount());

		// The expected trip id is taken from the adapter's row 0, so the test holds whatever order
		// the list uses.
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(SingleTripSummary.class.getName(), open.getComponent().getClassName());
		assertEquals(((com.telnovia.g2.core.sqLite.TripSQLObj) list.getAdapter().getItem(0)).getId(), open.getIntExtra("tripRowId", -1));
	}

	@Test
	public void tripSummaryShowsTripSavesNoteAndDeletes() {
		demoTrip(hoursAgo(2));
		// The newest trip is the one just inserted.
		int rowId = TripHistoryDAO.selectLastTripJsonFromSQLiteDB(app).getRowId();
		Intent intent = new Intent(app, SingleTripSummary.class).putExtra("tripRowId", rowId).putExtra("carDescription", "Mazda 3 12-345-67");
		ActivityController<SingleTripSummary> c = Robolectric.buildActivity(SingleTripSummary.class, intent).setup();
		SingleTripSummary summary = c.get();
		ShadowLooper.idleMainLooper();
		assertEquals("Mazda 3 12-345-67", ((TextView) summary.findViewById(R.id.tvTripSummaryTitle)).getText().toString());
		assertEquals(summary.getString(R.string.trip_summary_title), ((TextView) summary.findViewById(R.id.txtViewListHeaderTitle)).getText().toString());
		// start, engine-light and end points plus the extra end point that carries the codes
		GoogleMap map = mapOf((SupportMapFragment) summary.getSupportFragmentManager().findFragmentById(R.id.FrameLayoutForGoogleMap));
		// Four markers for one demo trip, which gives the per-trip count that the all-trips map
		// test multiplies.
		assertEquals(4, map.getMarkers().size());
		assertNotNull(map.getCamera().bounds);

		((EditText) summary.findViewById(R.id.etTripFreeText)).setText("to the garage");
		// Pausing is the step that writes the note into the trip's JSON, and the check reads the
		// row back from the database.
		c.pause();
		assertTrue(TripHistoryDAO.selectTripJsonFromSQLiteDB(rowId, app).contains("to the garage"));

		// The activity is resumed before the delete item is chosen, so the delete runs on a live
		// activity.
		c.resume();
		summary.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_trip));
		assertEquals(0, rows("id = ?", String.valueOf(rowId)));
		assertTrue(summary.isFinishing());
		assertNotNull(JobsFixture.lastBroadcast("MESSAGE_REFRESH_VIEW"));
	}

	@Test
	public void tripSummaryOfMissingTripSaysNoInfoAndCloses() {
		// No trip has this row id, so setup itself shows the no-info toast and finishes the
		// activity.
		Intent intent = new Intent(app, SingleTripSummary.class).putExtra("tripRowId", 987654);
		SingleTripSummary summary = Robolectric.buildActivity(SingleTripSummary.class, intent).setup().get();
		assertEquals(summary.getString(R.string.trip_info_no_info), ShadowToast.getTextOfLatestToast());
		assertTrue(summary.isFinishing());
	}

	@Test
	public void tripsMapShowsEveryPointOfTheCar() {
		demoTrip(hoursAgo(0.2));
		demoTrip(hoursAgo(0.3));
		demoTrip(hoursAgo(0.4));
		// only trips the server processed (F4) are drawn; the map's "30 days" filter is the calendar month
		Utils.setPreferences_Integer(app, "TRIP_HISTORY_FILTER", 1);
		// In a fresh database the ids are 1, 2 and 3, so two of the three trips become PROCESSED;
		// two trips at four points each gives the 8 markers below.
		new SQLiteDBHelper(app).getWritableDatabase().execSQL("update statistics_trips_info set ProcessStatus = ? where id < 3", new Object[]{TripProcessStatus.PROCESSED.getNumVal()});
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drawer item 12 puts TripsMapFragment into R.id.container; idling commits the
		// transaction.
		main.onNavigationDrawerGroupItemSelected(12, false);
		ShadowLooper.idleMainLooper();
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(f instanceof TripsMapFragment);
		assertEquals(MainActivity.getCarDescription(main), ((TextView) f.getView().findViewById(R.id.tvHeader)).getText().toString());
		GoogleMap map = mapOf((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.FrameLayoutForGoogleMap));
		assertEquals(8, map.getMarkers().size());
	}

	/** A ten-minute, 15 km trip saved at its end as the unit's trip end does (insert at start, save at end). */
	TripObj endedTrip(String vehicle) throws Exception {
		// Start odometer 1200 with end 1215 gives the 15 km of the trip.
		TripObj trip = new TripObj("1HGCM82633A0F4013", 1200, 40, false, 600);
		// The row id returned by the start insert becomes the trip id, so the save at the end
		// writes to that same row.
		trip.setTripID((int) TripHistoryDAO.insertStartTrip(trip, vehicle, trip.getVIN(), "0f4013", app));
		trip.addPoint(new TripSinglePoint(trip.getStartTimeStamp(), null, com.telnovia.g2.core.enums.PointType.START_TRIP, 32.1, 34.8, "", 1200, app));
		trip.setOdometerEnd(1215);
		trip.endThisTripDemos(new Date(), false);
		TripHistoryDAO.saveTripObjectToSQLiteDB(trip, vehicle, trip.getVIN(), "0f4013", app);
		return trip;
	}

	@Test
	public void tripOfCarWithoutGidIsListedByVin() throws Exception {
		// With no GID, the trip saved under vehicle "" must still be found through the current
		// VIN.
		Utils.setPreferences_String(app, "KEY_CURRENT_GID", "");
		Utils.setPreferences_String(app, "CURRENT_VIN", "1HGCM82633A0F4013");
		endedTrip("");
		assertEquals(1, rows("VIN = ?", "1HGCM82633A0F4013"));
		assertEquals(1, TripHistoryDAO.loadTripsDataFromDB(app).size());
	}

	@Test
	public void tripTheServerRefusesIsMarkedNotStored() throws Exception {
		JobsFixture.signUp("0500013402", "club15");
		// A wrong password, with the client singleton reset so it is read again, makes the server
		// refuse the upload, and the row ends as NOT_STORED_IN_SERVER.
		Utils.setPreferences_String(app, "KEY_CLUB_MEMBER_PASSWORD", "wrong");
		com.telnovia.communicate.TelnoviaClient.resetInstance();
		TripObj trip = endedTrip("veh-f4-13b");
		// Runs the services that saving the trip started, including the upload.
		JobsFixture.runStartedServices();
		assertEquals(1, rows("id = ? and ProcessStatus = ?", String.valueOf(trip.getTripID()), String.valueOf(TripProcessStatus.NOT_STORED_IN_SERVER.getNumVal())));
	}

	@Test
	public void endedTripIsStoredOnServerAndSynced() throws Exception {
		JobsFixture.signUp("0500013401", "club15");
		String vehicle = "veh-f4-13";
		TripObj trip = endedTrip(vehicle);
		JobsFixture.runStartedServices();

		// the server's trip id is kept on the row
		assertEquals(1, rows("id = ? and serverId > 0", String.valueOf(trip.getTripID())));

		// the trip list of that car asks for the server's trip data and merges it
		Utils.setPreferences_String(app, "KEY_CURRENT_GID", vehicle);
		// Opening MainActivity for that car queues a trips-data request; running the started
		// services sends it and broadcasts the result, after which the row is PROCESSED.
		Robolectric.buildActivity(MainActivity.class).setup();
		JobsFixture.runStartedServices();
		Intent result = JobsFixture.lastBroadcast(RequestAction.QUEUE_ACTION_GET_TRIPS_DATA_RESULT.toString());
		assertNotNull(result);
		assertEquals(1, rows("id = ? and ProcessStatus = ?", String.valueOf(trip.getTripID()), String.valueOf(TripProcessStatus.PROCESSED.getNumVal())));
	}

	/** An upgrade step that fails makes opening the trips database fail, not open the old schema. */
	@Test(expected = SQLiteException.class)
	public void failedUpgradeFailsTheOpen() {
		// The database starts empty at version 15, so SQLiteDBHelper has to run its upgrade steps
		// on a schema without tables; the exception must reach getWritableDatabase's caller.
		app.deleteDatabase("TelnoviaDB");
		SQLiteDatabase old = app.openOrCreateDatabase("TelnoviaDB", 0, null);
		old.setVersion(15);
		old.close();
		new SQLiteDBHelper(app).getWritableDatabase();
	}
}
