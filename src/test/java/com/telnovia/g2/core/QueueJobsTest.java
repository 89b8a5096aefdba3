/*
 * Tests the request queue in Utils.messagesQueue end to end: calls in Utils add QueueElementObject
 * entries, QueueProcessingService works through them against the shared ClubServer stub, and
 * results show up as broadcasts, Utils statics, preferences or records on the stub. Most tests run
 * the service directly with runQueue instead of waiting for the started service. The queue and
 * some Utils statics survive between tests, so tearDown clears them through JobsFixture.cleanUp,
 * and tests that depend on a fresh reset-light time call it first as well.
 */
package com.telnovia.g2.core;

import static com.telnovia.g2.core.JobsFixture.lastBroadcast;
import static com.telnovia.g2.core.JobsFixture.runQueue;
import static com.telnovia.g2.core.JobsFixture.signUp;
import static com.telnovia.g2.core.JobsFixture.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.telnovia.g2.core.enums.BeaconType;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.receivers.KeepALiveBroadcastReceiver;
import com.telnovia.g2.core.user.profile.MemberBehaviorAnalyticsService;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.RetryEndTripUtils;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleMessage;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.stubserver.ClubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueueJobsTest {

	@After
	public void tearDown() {
		JobsFixture.cleanUp();
	}

	/**
	 * JUnit makes a new instance per test, so this reads the application of the current test.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds the extras a queued vehicle message carries: the message as GSON text and its numeric
	 * type, under the MainMessagesQueue keys.
	 */
	private static Bundle vehicleMessage(MessageDataType type, String vin) {
		VehicleMessage vm = new VehicleMessage(type);
		vm.VIN = vin;
		Bundle b = new Bundle();
		b.putString(MainMessagesQueue.VEHICLE_MESSAGE_GSON, GSONUtilsClass.objectToString(vm));
		b.putInt(MainMessagesQueue.VEHICLE_MESSAGE_TYPE, type.Value);
		return b;
	}

	/**
	 * The stub holds every test's records, so only those with this VIN are kept.
	 */
	private static List<JsonObject> vehicleMessages(String vin) throws Exception {
		List<JsonObject> sent = ClubServer.shared().records("VehicleMessage");
		sent.removeIf(vm -> !vin.equals(vm.get("VIN").getAsString()));
		return sent;
	}

	// A queued request starts the service, which sends it and empties the queue; offline it waits.
	@Test
	public void queuedRequestWaitsOfflineAndIsSentOnline() throws Exception {
		signUp("+972501616001", "club-q");
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is kept so it can be put back later; null makes the app see no
		// connection.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Utils.getMemberProfileFromServer(ctx);
		// Asking for the profile queues a request and starts the service; startedService also
		// takes that start off the list.
		assertNotNull(startedService(QueueProcessingService.class));
		runQueue();
		// Offline, the run broadcasts a connection error and keeps the element queued.
		assertNotNull(lastBroadcast(MainMessagesQueue.QUEUE_ACTION_CONNECTION_ERROR));
		assertEquals(1, Utils.messagesQueue.getQueue().size());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Cleared so the check below proves the profile came back from the server.
		Utils.memberProfileObject = null;
		runQueue();
		assertTrue(Utils.messagesQueue.getQueue().isEmpty());
		assertEquals("Dana", Utils.memberProfileObject.FirstName);
		assertNotNull(lastBroadcast(RequestAction.QUEUE_ACTION_GET_CLUB_MEMBER_INFO_RESULT.toString()));
	}

	// Rules: a failed retry type stays at the head and counts; a failed other type is dropped.
	@Test
	public void failedRetryTypeStaysOtherTypesAreDropped() throws Exception {
		signUp("+972501616002", "club-q");
		// A wrong password makes the profile request fail on the stub.
		Utils.setPreferences_String(ctx, "KEY_CLUB_MEMBER_PASSWORD", "wrong");
		Utils.getMemberProfileFromServer(ctx);
		runQueue();
		QueueElementObject head = Utils.messagesQueue.getQueue().peek();
		assertEquals(RequestType.GET_CLUB_MEMBER_INFO, head.requestType);
		// The first failure counts as retry 1 and leaves the element at the head.
		assertEquals(1, head.retryNumber);

		// With the count raised to 6, the next failure removes the element.
		head.retryNumber = 6;
		runQueue();
		assertTrue(Utils.messagesQueue.getQueue().isEmpty());

		// The club info request is not a retry type, so a single failure removes it.
		Utils.askForClubInfo(ctx);
		runQueue();
		assertTrue(Utils.messagesQueue.getQueue().isEmpty());
	}

	// The engine-light reset message reaches the server and its result is broadcast.
	@Test
	public void vehicleMessageIsSentAndResultBroadcast() throws Exception {
		signUp("+972501616003", "club-q");
		Utils.setPreferences_String(ctx, "CURRENT_VIN", "VINQ0000000000003");
		JobsFixture.cleanUp();	// another test's reset within 60 s would drop this one
		// Queues an engine-light reset message for the VIN stored under CURRENT_VIN.
		Utils.sendResetLightOKToServer(ctx);
		runQueue();
		List<JsonObject> sent = vehicleMessages("VINQ0000000000003");
		assertEquals(1, sent.size());
		// The stub record carries the message type as the enum's numeric Value.
		assertEquals(MessageDataType.MESSAGE_ENGINE_LIGHT_RESETED.Value, sent.get(0).get("messageType").getAsInt());
		Intent result = lastBroadcast(RequestAction.QUEUE_ACTION_ENGINE_LIGHT_RESET_RESULT.toString());
		assertEquals(ctx.getString(R.string.message_reset_engine_light_ok), result.getStringExtra(MainMessagesQueue.QUEUE_MESSAGE_RESULT));
	}

	// A trip end lost with the process is sent again from the retry store once the queue is empty.
	@Test
	public void tripEndIsResentFromRetryStore() throws Exception {
		signUp("+972501616004", "club-q");
		// Beacon mode is set for this test, and cleanUp resets it afterwards; the retry store is a
		// static, so it is emptied to keep earlier tests' trip ends out.
		ReflectionHelpers.setStaticField(Utils.class, "applicationBeaconMode", BeaconType.BEACON);
		ReflectionHelpers.setStaticField(RetryEndTripUtils.class, "retryEndTripQueue", null);
		// The trip-end element is added with its retry store entry, which outlives the queue
		// dropped below.
		MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.SEND_VEHICLE_MESSAGE,
				RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_STATUS_REPORT_RESULT, vehicleMessage(MessageDataType.MESSAGE_TRIP_END, "VINQ0000000000004")), ctx);
		Utils.messagesQueue = null;	// the process ends before the queue runs; the next start makes a new queue
		Utils.initMessageQueue(ctx);

		// The first run puts a SEND_RETRY_VEHICLE_MESSAGE element at the head, taken from the
		// retry store; the second run sends it.
		runQueue();
		assertEquals(RequestType.SEND_RETRY_VEHICLE_MESSAGE, Utils.messagesQueue.getQueue().peek().requestType);
		runQueue();
		assertEquals(1, vehicleMessages("VINQ0000000000004").size());
		// Sending empties the retry store, so the trip end reaches the stub only once.
		assertTrue(RetryEndTripUtils.isRetryEndTripQueueEmpty(ctx));
	}

	// A keep-alive (alarm or push) goes through the analytics service and the queue to the server.
	@Test
	public void keepAliveReachesServer() throws Exception {
		ClubMemberContract m = signUp("+972501616005", "club-q");
		// Delivering the intent straight to the receiver, as an alarm would, starts the analytics
		// service, which is then run by hand so it queues its request.
		new KeepALiveBroadcastReceiver().onReceive(ctx, new Intent(ctx, KeepALiveBroadcastReceiver.class));
		Intent started = startedService(MemberBehaviorAnalyticsService.class);
		Robolectric.buildIntentService(MemberBehaviorAnalyticsService.class, started).create().handleIntent();
		runQueue();
		JsonObject last = null;
		// Keeps the last record for this member, because the stub holds records from other tests
		// too.
		for (JsonObject r : ClubServer.shared().records("SetMemberBehaviorAnalytics")) {
			if (m.ID.equals(r.get("MemberID").getAsString())) {
				last = r;
			}
		}
		// The stored analytics record must have action type 3 with content "true", and the result
		// broadcast carries an empty value.
		assertEquals(3, last.get("BehaviorActionTypeID").getAsInt());
		assertEquals("true", last.get("Content").getAsString());
		assertEquals("", lastBroadcast(RequestAction.QUEUE_ACTION_UPDATE_MEMBER_BEHAVIOR_ANALYTICS_RESULT.toString()).getStringExtra("KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE"));
	}

	// Member vehicles and preferred functions are pulled, kept and broadcast.
	@Test
	public void memberDataIsPulledFromServer() throws Exception {
		signUp("+972501616006", "club-q");
		// Gives club-q two preferred functions (8 and 12), which matches the length checked below.
		ClubServer.shared().setPreferredFunctions("club-q", 8, 12);
		VehicleProfile car = new VehicleProfile();
		car.ID = "car-q6";
		car.VIN = "VINQ0000000000006";
		car.LicensePlate = "66-666-66";
		car.IsOwner = "true";
		// An empty string from addVehicle means the car was added, as in JobsFixture.addCar.
		assertEquals("", Utils.getTelnoviaClient(ctx).addVehicle(car));
		Utils.getMemberVehiclesFromServer(ctx);
		Utils.getMemberPreferredFunctionsContractFromServer(ctx);
		// One run handles both queued requests.
		runQueue();
		assertEquals("VINQ0000000000006", Utils.memberVehicles.get(0).VIN);
		assertEquals(2, Utils.MemberPreferredFunctionsContractArray.length);
		// The array is also kept in preferences.
		assertFalse(Utils.getPreferences_String(ctx, "MEMBERP_REFERRED_FUNCTIONS_CONTRACT_ARRAY", "").isEmpty());
		assertNotNull(lastBroadcast(RequestAction.QUEUE_ACTION_GET_MEMBER_VEHICLES_RESULT.toString()));
	}

	// Another stored app version is reported and a newer one on the server is announced.
	@Test
	public void appVersionIsReportedAndUpdateAnnounced() throws Exception {
		ClubMemberContract m = signUp("+972501616007", "club-q");
		ClubServer.shared().setLatestAppVersion("3.1.0.00");
		Utils.VersionName = "3.0.89.07";
		m.AppVersion = "3.0.80.00";
		Utils.updateAppVersionIfNeeded(ctx);
		runQueue();
		assertEquals("3.0.89.07", Utils.getTelnoviaClient(ctx).getUser().AppVersion);
		assertNotNull(lastBroadcast(RequestAction.QUEUE_ACTION_APP_UPDATE_AVAILABLE.toString()));
		// Clears the stub's latest version so later tests sharing ClubServer.shared() see none.
		ClubServer.shared().setLatestAppVersion("");
	}

	// An error code's text is asked for and broadcast; an unknown code gives an empty text and is dropped.
	@Test
	public void errorCodeDescriptionIsLookedUp() throws Exception {
		signUp("+972501616008", "club-q");
		ClubServer.shared().addErrorCode("P0101", "Mass air flow circuit range");
		// P0101 is known to the stub and P9999 is not.
		for (String code : new String[] {"P0101", "P9999"}) {
			Bundle b = new Bundle();
			b.putString("ERROR_CODE_NUMBER", code);
			MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.GET_OBD_ERROR_DESCRIPTION,
					RequestAction.QUEUE_ACTION_OBD_ERROR_CODE_DESCRIPTION_RESULT, b), ctx);
			runQueue();
			Intent result = lastBroadcast(RequestAction.QUEUE_ACTION_OBD_ERROR_CODE_DESCRIPTION_RESULT.toString());
			assertEquals(code, result.getStringExtra("ERROR_CODE_NUMBER"));
			assertEquals(code.equals("P0101") ? "Mass air flow circuit range" : "", result.getStringExtra("ERROR_CODE_TRANSLATION"));
			// Each answer, found or empty, leaves the queue empty.
			assertTrue(Utils.messagesQueue.getQueue().isEmpty());
		}
	}

	// a service instance created offline sends what it handles once online
	@Test
	public void instanceCreatedOfflineSendsOnceOnline() throws Exception {
		signUp("+972501616009", "club-q");
		Utils.setPreferences_String(ctx, "CURRENT_VIN", "VINQ0000000000009");
		JobsFixture.cleanUp();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// create() runs while offline, so anything the instance checks on creation sees no
		// network; handleIntent then runs online.
		org.robolectric.android.controller.IntentServiceController<QueueProcessingService> c = Robolectric.buildIntentService(QueueProcessingService.class, new Intent()).create();
		shadowOf(cm).setActiveNetworkInfo(online);
		// The message is queued after the network is back and before that same instance handles
		// the intent.
		Utils.sendResetLightOKToServer(ctx);
		c.handleIntent();
		// One record shows that the instance created offline still sent the message.
		assertEquals(1, vehicleMessages("VINQ0000000000009").size());
	}
}
