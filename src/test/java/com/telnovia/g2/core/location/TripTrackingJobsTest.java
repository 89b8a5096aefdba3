/*
 * Robolectric tests for trips opened and closed by activity recognition, and for GPS tracking
 * while a trip runs. The first test drives TrackActivityService with activity broadcasts and
 * checks that a confident drive starts a trip and that walking long enough after the last drive
 * ends it. The second test opens a no-CAN trip, runs GPSUpdateService and feeds it simulated
 * fixes, then checks the drawn route, distance, maximum speed and stop count. Both tests share
 * static state in Utils and rely on UnitTripJobsTest's reset and queue helpers. setUp must run
 * first so that no trip, route or last-driving time carries over between tests.
 */
package com.telnovia.g2.core.location;

import static com.telnovia.g2.core.obd2.UnitTripJobsTest.queuedMessageTypes;
import static com.telnovia.g2.core.obd2.UnitTripJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.telnovia.g2.core.obd2.OBD2Packet;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.obd2.UnitTripJobsTest;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.TripUtils;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import io.nlopez.smartlocation.SmartLocation;

/** Trips from activity recognition, and GPS tracking during a trip. */
@RunWith(RobolectricTestRunner.class)
public class TripTrackingJobsTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Clears the message queue, the current trip and the packet flags through the helper
		// shared with the unit tests, so each test starts without a trip.
		UnitTripJobsTest.resetTripState();
		Utils.listLocsToDraw = null;
		// Sets the service's last driving time back to -1, so the next confident drive counts as
		// the first drive after install.
		ReflectionHelpers.setStaticField(TrackActivityService.class, "lastDetectedDrivingTime", -1L);
		// Grants fine location so that location updates are allowed.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		VehicleProfile vp = new VehicleProfile();
		vp.ID = "veh-e7";
		vp.VehicleDeviceID = 2;
		// Saves the vehicle that a trip started from activity is expected to use; the test checks
		// that its ID "veh-e7" ends up as the current GID.
		VehicleProfileDAO.saveVehicleProfileToSQLiteDB(vp, app);
	}

	/**
	 * Sends one activity update the way SmartLocation broadcasts it. The main looper is then idled
	 * so that the registered receiver handles it before the caller asserts.
	 */
	void activity(int type, int confidence) {
		app.sendBroadcast(new Intent(SmartLocation.ACTION_ACTIVITY_UPDATE).putExtra(SmartLocation.EXTRA_TYPE, type)
				.putExtra(SmartLocation.EXTRA_CONFIDENCE, confidence));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void drivingStartsTripAndFiveMinutesOnFootEndIt() {
		ServiceController<TrackActivityService> tracker = Robolectric.buildService(TrackActivityService.class).create();
		java.util.List<Intent> gps = started(GPSUpdateService.class);
		// Creating the tracker already starts GPS tracking in no-CAN mode; the last
		// GPSUpdateService start carries that flag.
		assertTrue(gps.get(gps.size() - 1).getBooleanExtra("IS_NOCAN", false));

		activity(0, 50);	// not sure enough: ignored
		assertNull(Utils.currentTripObj);

		activity(0, 80);	// the first drive after install starts a trip
		assertNotNull(Utils.currentTripObj);
		assertEquals("veh-e7", Utils.getPreferences_String(app, "KEY_CURRENT_GID", ""));
		assertTrue(Utils.getPreferences_Long(app, "KEY_LAST_DETECTED_DRIVING_TIME", 0) > 0);

		activity(7, 90);	// walking right after driving: the trip goes on
		assertNotNull(Utils.currentTripObj);
		// Moves the last driving time 6 minutes (360 000 ms) into the past, beyond the five
		// minutes on foot that end a trip, so the next walking update closes it.
		ReflectionHelpers.setStaticField(TrackActivityService.class, "lastDetectedDrivingTime", System.currentTimeMillis() - 6 * 60 * 1000);
		activity(7, 90);
		assertNull(Utils.currentTripObj);
		assertEquals(Arrays.asList(MessageDataType.MESSAGE_TRIP_START.Value, MessageDataType.MESSAGE_TRIP_END.Value), queuedMessageTypes());
		// Once the trip has ended, the stored last driving time is reset to -1.
		assertEquals(-1, Utils.getPreferences_Long(app, "KEY_LAST_DETECTED_DRIVING_TIME", 0));

		// The stop action unregisters the activity updates, so the confident drive sent after it
		// leaves the trip closed.
		tracker.withIntent(new Intent(app, TrackActivityService.class).setAction("com.telnovia.g2.core.ble.stopTrackActivityService")).startCommand(0, 2);
		activity(0, 80);	// stopped: no more updates
		assertNull(Utils.currentTripObj);
		// Removing the task must schedule an alarm that brings the tracker back.
		tracker.get().onTaskRemoved(new Intent());
		assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	/**
	 * Builds a GPS fix with a fixed 10 m accuracy; speed is in metres per second and time in epoch
	 * milliseconds.
	 */
	static Location fix(double lat, double lon, float speedMs, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speedMs);
		l.setAccuracy(10);
		l.setTime(time);
		return l;
	}

	@Test
	public void gpsFixesBuildRouteDistanceStopsAndSpeed() throws Exception {
		// Opening the trip this way starts GPSUpdateService; its latest start intent is reused to
		// build the service under test.
		OBD2Packet start = new OBD2Packet();	// a no-CAN start, as a beacon or activity trip opens
		start.setTripStart(true);
		start.setNoCANVehicle(true);
		start.setEventType(MessageDataType.MESSAGE_TRIP_START);
		TripUtils.startTrip(app, "veh-e7", start);
		java.util.List<Intent> starts = started(GPSUpdateService.class);
		Intent gps = starts.get(starts.size() - 1);
		ServiceController<GPSUpdateService> service = Robolectric.buildService(GPSUpdateService.class, gps).create().startCommand(0, 1);
		// The service asks for a fix every 60 s. Each fix below is 61 s after the previous one and
		// the clock is advanced 61 s after each, so every fix falls in a new interval.
		assertEquals(60_000, service.get().mLocationRequest.getInterval());

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		long t = System.currentTimeMillis();
		for (Location fix : new Location[] {fix(32.0, 34.8, 10, t), fix(32.01, 34.8, 25, t + 61_000), fix(32.02, 34.8, 0, t + 122_000),
				fix(32.0, 32.0, 0, t + 183_000),	// latitude equal to longitude: dropped
				fix(40.0, 34.8, 30, t + 244_000)}) {	// a jump no car makes: not on the route
			// Stamps each fix with the current elapsed-realtime clock, so the fix's age matches
			// the moment it is simulated.
			fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(fix);
			ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
		}

		// Three points are on the route: the fourth fix is dropped and the fifth is rejected as an
		// impossible jump.
		assertEquals(3, Utils.listLocsToDraw.size());
		// The last known location is the last accepted fix, not either rejected one.
		assertEquals(32.02, Utils.lastKnownLocation.getLatitude(), 1e-9);
		assertTrue(Utils.getPreferences_Long(app, "KEY_LAST_LOCATION_UPDATE", 0) > 0);
		assertTrue(Utils.getPreferences_String(app, "KEY_LIST_OF_LOCATIONS", "").contains("32.01"));
		TripObj trip = Utils.currentTripObj;
		// Worked example: the accepted fixes step 0.01° of latitude twice at the same longitude,
		// about 1.11 km each, which gives about 2.22 km.
		assertEquals(2.22, trip.getNoCanTotalDistance(), 0.05);	// km
		// The top accepted speed is 25 m/s, and 25 × 3.6 = 90 km/h.
		assertEquals(90, trip.getMaxSpeed());
		// Of the accepted fixes, only the third has speed 0, which gives one stop.
		assertEquals(1, trip.getStopsCount());

		Utils.StopGPSLocationUpdate(app);
		service.destroy();
		// After tracking is stopped and the service destroyed, a new fix must not reach the route,
		// so its size stays 3.
		shadowOf(lm).simulateLocation(fix(32.03, 34.8, 10, t + 200_000));
		ShadowLooper.idleMainLooper();
		assertEquals(3, Utils.listLocsToDraw.size());
	}
}
