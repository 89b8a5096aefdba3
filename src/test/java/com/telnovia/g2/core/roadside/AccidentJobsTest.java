/*
 * Tests the accident pipeline: AccidentDetectService turns accelerometer readings into
 * ACCIDENT_PROBABILITY broadcasts carrying a zone and a percent, and that broadcast leads to a
 * vehicle message on the stub server, a point on the current trip, an emergency text and a
 * full-screen alert. Tests either feed sensor events into the running service or send the accident
 * broadcast directly, then run the started services by hand through runRoadSideHandler or
 * JobsFixture. setUp gives a member with a car, a current VIN and a fixed GPS location at 32.08,
 * 34.78, which the server message and trip point later echo. The SmsManager shadow declared in
 * this class gives text sending a preferred subscription to use.
 */
package com.telnovia.g2.core.roadside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;

import com.android.internal.telephony.ISms;
import com.google.gson.JsonObject;
import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.TripSinglePoint;
import com.telnovia.g2.core.enums.PointType;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.g2.core.utils.audio.AudioRequestService;
import com.telnovia.messages.MessageDataType;
import com.telnovia.stubserver.ClubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccidentJobsTest.ShadowSmsManagerWithSim.class)
public class AccidentJobsTest {

	/**
	 * The car's VIN, stored as CURRENT_VIN and expected back in the server's vehicle message.
	 */
	private static final String VIN = "ACCIDENTVIN0000001";

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Both the multipart and the single-part recorded SMS parameters are cleared, so a null
		// later means nothing was sent in this test.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		JobsFixture.memberWithCar("+972500001401", "gid-accident");
		Utils.setPreferences_String(app, "CURRENT_VIN", VIN);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(32.08);
		fix.setLongitude(34.78);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The fix is set in the LocationManager shadow and in Utils.lastKnownLocation, with
		// location permissions granted, so whichever source the code reads gives the same
		// position.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Utils.lastKnownLocation = fix;
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	// The accelerometer feeds the running service; a hard knock is broadcast as an accident zone
	@Test
	public void accelerometerKnockIsBroadcastAsAccidentZone() {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before the service is created so the service finds an accelerometer
		// to register its listener on.
		sensors.addSensor(accelerometer);
		ServiceController<AccidentDetectService> service = Robolectric.buildService(AccidentDetectService.class).create();
		assertTrue(Utils.isAccidentDetectServiceRun.get("IS_ACCIDENT_DETECT_SERVICE_RUN"));

		// 30 g lands in the yellow zone, and the reported percent equals the g value, 30.
		knock(sensors, accelerometer, 30);
		Intent zone = last(Utils.ACCIDENT_PROBABILITY);
		assertEquals(Utils.ACCIDENT_YELLOW_ZONE, zone.getStringExtra(Utils.ACCIDENT_TYPE));
		assertEquals(30f, zone.getFloatExtra(Utils.ACCIDENT_PROBABILITY_PERCENT, 0), 0.01f);

		service.destroy();
		assertFalse(Utils.isAccidentDetectServiceRun.get("IS_ACCIDENT_DETECT_SERVICE_RUN"));
		// Destroying the service must unregister the listener held in its listener field as well
		// as clear the running flag.
		assertFalse(sensors.hasListener(service.get().listener));
	}

	// Rules: nothing below the low range (a phone lying still); green up to mid, red above high
	@Test
	public void forceRangesChooseTheZone() {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		Robolectric.buildService(AccidentDetectService.class).create();

		// Each call to last also clears the recorded broadcasts, so every check sees only the
		// knock just sent.
		knock(sensors, accelerometer, 1);
		assertNull(last(Utils.ACCIDENT_PROBABILITY));
		knock(sensors, accelerometer, 10);
		assertEquals(Utils.ACCIDENT_GREEN_ZONE, last(Utils.ACCIDENT_PROBABILITY).getStringExtra(Utils.ACCIDENT_TYPE));
		knock(sensors, accelerometer, 55);
		assertEquals(Utils.ACCIDENT_RED_ZONE, last(Utils.ACCIDENT_PROBABILITY).getStringExtra(Utils.ACCIDENT_TYPE));
	}

	// The accident broadcast reaches the back end as an app-detected accident vehicle message
	@Test
	public void detectedAccidentIsReportedToServer() throws Exception {
		// A fresh trip for the current VIN, which the reported message and the trip point attach
		// to.
		Utils.currentTripObj = new TripObj(VIN, 0, 0, false, 0);
		// Counting the records first keeps the check valid when earlier tests already stored
		// vehicle messages on the shared server.
		int before = ClubServer.shared().records("VehicleMessage").size();
		app.sendBroadcast(accident(Utils.ACCIDENT_YELLOW_ZONE, 33.5f));
		ShadowLooper.idleMainLooper();
		runRoadSideHandler();

		List<JsonObject> sent = ClubServer.shared().records("VehicleMessage");
		assertEquals(before + 1, sent.size());
		JsonObject vm = sent.get(sent.size() - 1);
		assertEquals(MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED.Value, vm.get("messageType").getAsInt());
		assertEquals(VIN, vm.get("VIN").getAsString());
		// The vehicle id is the one memberWithCar registered in setUp.
		assertEquals("gid-accident", vm.get("VehicleID").getAsString());
		assertTrue(vm.get("isAppAccidentDetection").getAsBoolean());
		// The force is sent as text with a trailing f, so 33.5 becomes "33.5f".
		assertEquals("33.5f", vm.getAsJsonArray("VehicleFlags").get(0).getAsJsonObject().get("v").getAsString());
		// Latitude and longitude of the setUp fix, joined by a comma.
		assertEquals("32.08,34.78", vm.get("GpsLocation").getAsString());
	}

	// Rule: the reported accident is marked on the trip; another detection within a minute is not reported
	@Test
	public void accidentWithinAMinuteIsNotReportedAgain() throws Exception {
		Utils.currentTripObj = new TripObj(VIN, 0, 0, false, 0);
		int before = ClubServer.shared().records("VehicleMessage").size();
		app.sendBroadcast(accident(Utils.ACCIDENT_RED_ZONE, 50f));
		ShadowLooper.idleMainLooper();
		runRoadSideHandler();
		// The last trip point is the one added for this accident.
		TripSinglePoint point = Utils.currentTripObj.getTripPoints().get(Utils.currentTripObj.getTripPoints().size() - 1);
		assertEquals(PointType.ROAD_SIDE_ACCIDENT_DETECTED, point.getPointType());
		assertEquals(32.08, point.getPointLatitude(), 1e-6);

		// Sent straight after the first, well inside a minute, so the count must stay at one new
		// record.
		app.sendBroadcast(accident(Utils.ACCIDENT_RED_ZONE, 52f));
		ShadowLooper.idleMainLooper();
		runRoadSideHandler();
		assertEquals(before + 1, ClubServer.shared().records("VehicleMessage").size());
	}

	// The accident broadcast opens the full-screen alert and texts the emergency contacts
	@Test
	public void accidentOpensAlertScreenAndTextsContacts() {
		// Contacts are stored as a name followed by a number; the text goes to the number.
		Utils.setPreferences_Array_String(app, "KEY_FIRST_EMERGENCY_CONTACTS", new String[] {"Mom", "+972520000001"});
		app.sendBroadcast(accident(Utils.ACCIDENT_RED_ZONE, 48f));
		ShadowLooper.idleMainLooper();

		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+972520000001", sms.getDestinationAddress());
		assertTrue(sms.getParts().get(0).startsWith(app.getString(R.string.preferences_sms_emergency_auto_message_text) + " I'm here: "));
		assertFalse(sms.getParts().get(0).contains("null"));	// no address was geocoded

		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(AccidentDetectScreenActivity.class.getName(), screen.getComponent().getClassName());
		// The started activity intent is built into the real activity so its views and window
		// flags can be checked.
		AccidentDetectScreenActivity alert = Robolectric.buildActivity(AccidentDetectScreenActivity.class, screen).setup().get();
		assertEquals(View.VISIBLE, alert.findViewById(R.id.btnLargeCircle).getVisibility());
		assertTrue((alert.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

		Intent audio = null;
		for (Intent i : JobsFixture.runStartedServices()) {
			if (i.getComponent().getClassName().equals(AudioRequestService.class.getName())) {
				audio = i;
			}
		}
		// Here the stage is the enum's ordinal, not its Value as used in the server message.
		assertEquals(MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED.ordinal(), audio.getIntExtra("TRIP_STAGE_KEY", -1));
		// the audio service reports the message done (80): the screen closes 7 s later
		((ResultReceiver) audio.getParcelableExtra("receiver")).send(80, new Bundle());
		// With a 7 s delay the screen is still open after 6 s and finishing after 8 s in total.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertFalse(alert.isFinishing());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(alert.isFinishing());
	}

	// Rule: with emergency contacts switched off (or none set) nobody is texted
	@Test
	public void disabledEmergencyContactsGetNoText() {
		Utils.setPreferences_Array_String(app, "KEY_FIRST_EMERGENCY_CONTACTS", new String[] {"Mom", "+972520000001"});
		// The contact stays set so only the switch decides; the null result relies on the clearing
		// done in setUp.
		Utils.setPreferences_Boolean(app, "KEY_ENABLE_EMERGENCY_CONTACTS", false);
		app.sendBroadcast(accident(Utils.ACCIDENT_RED_ZONE, 48f));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}

	// an emergency text longer than one SMS goes out in parts
	@Test
	public void longEmergencyTextIsSentInParts() {
		Utils.setPreferences_Array_String(app, "KEY_FIRST_EMERGENCY_CONTACTS", new String[] {"Mom", "+972520000001"});
		// 200 characters, more than a single 160-character GSM text holds.
		String text = new String(new char[200]).replace('\0', 'a');
		Utils.setPreferences_String(app, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", text);
		app.sendBroadcast(accident(Utils.ACCIDENT_RED_ZONE, 48f));
		ShadowLooper.idleMainLooper();

		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertTrue(sms.getParts().size() > 1);
		// Rejoined, the parts give back the whole custom text followed by the location suffix.
		assertTrue(String.join("", sms.getParts()).startsWith(text + " I'm here: "));
	}

	/** The host has no SMS service; a phone's names its one SIM as the one that texts. */
	@Implements(SmsManager.class)
	public static class ShadowSmsManagerWithSim extends ShadowSmsManager {
		/**
		 * The proxy returns subscription 1 for getPreferredSmsSubscription and null for every
		 * other method.
		 */
		@Implementation
		protected static ISms getISmsServiceOrThrow() {
			return (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
					(proxy, method, args) -> method.getName().equals("getPreferredSmsSubscription") ? 1 : null);
		}
	}

	/**
	 * Builds the same broadcast the detect service sends: its action plus a zone name and a force
	 * percent.
	 */
	private static Intent accident(String zone, float force) {
		return new Intent(Utils.ACCIDENT_PROBABILITY).putExtra(Utils.ACCIDENT_TYPE, zone).putExtra(Utils.ACCIDENT_PROBABILITY_PERCENT, force);
	}

	/** The phone's accelerometer reads this force (in g) along one axis. */
	private static void knock(ShadowSensorManager sensors, Sensor accelerometer, float g) {
		// The force goes on the z axis only, in m/s²: 30 g becomes 294 on z, with 0 on x and y.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setTimestamp(System.nanoTime()).setValues(new float[] {0, 0, g * 9.8f}).build());
		ShadowLooper.idleMainLooper();
	}

	/** The last broadcast of this action since the previous call, or null. */
	private Intent last(String action) {
		Intent found = null;
		// The last matching intent wins; afterwards all recorded broadcasts are cleared, matching
		// or not.
		List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
		for (Intent i : sent) {
			if (action.equals(i.getAction())) {
				found = i;
			}
		}
		shadowOf(app).clearBroadcastIntents();
		return found;
	}

	/**
	 * Runs every RoadSideHandlerService start found among the fixture's started services, then
	 * calls the fixture again so services started while the handler ran go through it too.
	 */
	private static void runRoadSideHandler() {
		for (Intent i : JobsFixture.runStartedServices()) {
			if (i.getComponent().getClassName().equals(RoadSideHandlerService.class.getName())) {
				Robolectric.buildIntentService(RoadSideHandlerService.class, i).create().handleIntent();
			}
		}
		JobsFixture.runStartedServices();
	}
}
