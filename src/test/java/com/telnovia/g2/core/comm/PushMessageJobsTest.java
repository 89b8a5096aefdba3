/*
 * Tests push handling: a GCM RECEIVE broadcast reaches the receiver, which starts GcmIntentService
 * under a wake lock. The service parses the JSON in "data" and, by message type and event id,
 * queues requests, shows notification 1972, changes preferences or car rows, signs the member out
 * or starts other services. setUp cancels notifications and drops the shared queue, and tearDown
 * runs JobsFixture.cleanUp. push builds the JSON payload; pushRaw delivers it, records the intent
 * the service got and whether the wake lock held at delivery was released after handling, then
 * runs the service.
 */
package com.telnovia.g2.core.comm;

import static com.telnovia.g2.core.JobsFixture.lastBroadcast;
import static com.telnovia.g2.core.JobsFixture.signUp;
import static com.telnovia.g2.core.JobsFixture.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.gson.JsonObject;
import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.UploadLogFileService;
import com.telnovia.g2.core.ble.BleScannerService;
import com.telnovia.g2.core.enums.AccidentSensitivityType;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.enums.SystemEvents;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.user.profile.MemberBehaviorAnalyticsService;
import com.telnovia.g2.core.user.profile.MemberRegistrationActivity;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.stubserver.ClubServer;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class PushMessageJobsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private NotificationManager nm;

	@Before
	public void setUp() {
		nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		Utils.messagesQueue = null;
	}

	@After
	public void tearDown() {
		JobsFixture.cleanUp();
	}

	/** Delivers a push as GCM does (RECEIVE broadcast with the message in "data") and runs the service it starts. */
	private void push(MessageDataType type, SystemEvents event, String title, String text, String vehicleId) {
		JsonObject m = new JsonObject();
		m.addProperty("MessageType", type.Value);
		// A null event is sent as EventID 0.
		m.addProperty("EventID", event == null ? 0 : event.getNumVal());
		m.addProperty("Title", title);
		m.addProperty("Text", text);
		m.addProperty("vehicleID", vehicleId);
		pushRaw(m.toString(), null);
	}

	private Intent delivered;	// the intent GcmIntentService got from the receiver
	private boolean awakeUntilHandled;	// a wake lock was held from the receiver to the service

	private void pushRaw(String data, String messageType) {
		// Cleared so that startedService returns the start caused by this push.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data", data);
		if (messageType != null) {
			gcm.putExtra("message_type", messageType);
		}
		ctx.sendBroadcast(gcm);
		ShadowLooper.idleMainLooper();
		delivered = startedService(GcmIntentService.class);
		// awakeUntilHandled stays true only if the latest wake lock was held when the service
		// started and released once handleIntent returned.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		awakeUntilHandled = lock != null && lock.isHeld();
		Robolectric.buildIntentService(GcmIntentService.class, delivered).create().handleIntent();
		awakeUntilHandled = awakeUntilHandled && !lock.isHeld();
	}

	private VehicleProfile savedCar(String id, String vin) {
		VehicleProfile car = new VehicleProfile();
		car.ID = id;
		car.VIN = vin;
		VehicleProfileDAO.saveVehicleProfileToSQLiteDB(car, ctx);
		return car;
	}

	private Notification shown() {
		// Every shown push uses notification id 1972; null means nothing is shown.
		return shadowOf(nm).getNotification(1972);
	}

	private Intent tapTarget() {
		// The intent wrapped in the notification's PendingIntent, that is, what a tap opens.
		return shadowOf(shown().contentIntent).getSavedIntent();
	}

	// The receiver hands the push to the service, which reads it and dispatches by type.
	@Test
	public void pushIsReceivedAndDispatched() {
		push(MessageDataType.PUSH_MEMBER_VEHICLES_UPDATED, null, "", "", "");
		assertEquals(RequestType.GET_MEMBER_VEHICLES, Utils.messagesQueue.getQueue().peek().requestType);
		assertEquals("com.google.android.c2dm.intent.RECEIVE", delivered.getAction());
		assertTrue(awakeUntilHandled);
	}

	// Error paths: a broken payload and a "deleted messages" notice show nothing and do not fail.
	@Test
	public void brokenOrDeletedPushShowsNothing() {
		// Neither a payload that is not JSON nor a deleted_messages notice may throw or notify.
		pushRaw("{not json", null);
		pushRaw("{\"MessageType\":26,\"Title\":\"t\"}", "deleted_messages");
		assertEquals(0, shadowOf(nm).size());
	}

	// Informational pushes become notifications; the tap target depends on the type.
	@Test
	public void informationalPushesShowNotifications() {
		push(MessageDataType.PUSH_TURN_BT_ON_RETENTION, null, "Turn on Bluetooth", "Your car misses you", "");
		assertEquals("Turn on Bluetooth", shown().extras.getString(Notification.EXTRA_TITLE));
		// The Bluetooth retention push opens the system request to enable Bluetooth.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, tapTarget().getAction());

		push(MessageDataType.PUSH_SYS_EVT_CLUB, SystemEvents.HappyBDay, "Happy birthday", "From the club", "");
		assertEquals(MainActivity.class.getName(), tapTarget().getComponent().getClassName());
		assertTrue(tapTarget().getBooleanExtra("isNotification", false));

		push(MessageDataType.PUSH_SYS_EVT_RETENTION, SystemEvents.AppUpdate, "Update", "A new version", "");
		assertEquals(SystemEvents.AppUpdate.getNumVal(), tapTarget().getIntExtra("EXTRA_KEY_NOTIFICATION_EVENT", 0));

		nm.cancelAll();
		// Awards sent under the club type is not a club event, so no notification appears.
		push(MessageDataType.PUSH_SYS_EVT_CLUB, SystemEvents.Awards, "not a club event", "", "");
		assertNull(shown());
	}

	// A preventive event marks the car in SQLite and a closed card clears the mark.
	@Test
	public void preventivePushMarksTheCar() {
		savedCar("car-m3", "VINM3000000000003");
		push(MessageDataType.PUSH_SYS_EVT_MAINTENANCE, SystemEvents.Preventive, "Service due", "10,000 km service", "car-m3");
		assertEquals("Service due", shown().extras.getString(Notification.EXTRA_TITLE));
		// Preventive sets the car row's flag and CardClosed clears it; both read through the DAO.
		assertTrue(VehicleProfileDAO.getPreventivePushStatusFromSQLite("car-m3", null, null, ctx).isIfWasPreventivePush());

		push(MessageDataType.PUSH_SYS_EVT_MAINTENANCE, SystemEvents.CardClosed, "Card closed", "", "car-m3");
		assertFalse(VehicleProfileDAO.getPreventivePushStatusFromSQLite("car-m3", null, null, ctx).isIfWasPreventivePush());
		assertEquals(MainActivity.class.getName(), tapTarget().getComponent().getClassName());
	}

	@Test
	public void carSavedAgainAfterPreventivePushKeepsChanges() {
		VehicleProfile car = savedCar("car-m3b", "VINM3000000000013");
		push(MessageDataType.PUSH_SYS_EVT_MAINTENANCE, SystemEvents.Preventive, "Service due", "10,000 km service", "car-m3b");
		car.LicensePlate = "12-345-67";
		// Saving the car again keeps the new plate and also the preventive flag set by the push.
		VehicleProfileDAO.saveVehicleProfileToSQLiteDB(car, ctx);
		assertEquals("12-345-67", VehicleProfileDAO.loadSingleVehicleProfileFromDB("car-m3b", null, null, ctx).LicensePlate);
		assertTrue(VehicleProfileDAO.getPreventivePushStatusFromSQLite("car-m3b", null, null, ctx).isIfWasPreventivePush());
	}

	// Sensitivity level from the title (an unknown level changes nothing); keep-alive starts analytics and the scanner.
	@Test
	public void fusepointsEventsSetSensitivityAndKeepAlive() {
		push(MessageDataType.PUSH_SYS_EVT_FUSEPOINTS, SystemEvents.UpdateSensitivityLevel, "High", "", "");
		assertEquals(AccidentSensitivityType.HIGH.getNumVal(), Utils.getPreferences_Integer(ctx, "ACCIDENT_SENSITIVITY_MODE", -1));
		// "extreme" is not a known level, so the stored HIGH stays.
		push(MessageDataType.PUSH_SYS_EVT_FUSEPOINTS, SystemEvents.UpdateSensitivityLevel, "extreme", "", "");
		assertEquals(AccidentSensitivityType.HIGH.getNumVal(), Utils.getPreferences_Integer(ctx, "ACCIDENT_SENSITIVITY_MODE", -1));

		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		JsonObject m = new JsonObject();
		m.addProperty("MessageType", MessageDataType.PUSH_SYS_EVT_FUSEPOINTS.Value);
		m.addProperty("EventID", SystemEvents.SendKeepALive.getNumVal());
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data", m.toString());
		// The keep-alive intent goes straight to the service without the receiver; it starts
		// analytics of type 3 and the scanner with keepAlive.
		Robolectric.buildIntentService(GcmIntentService.class, gcm).create().handleIntent();
		assertEquals(3, startedService(MemberBehaviorAnalyticsService.class).getIntExtra("KEY_MEMBER_BEHAVIOR_ANALYTICS_TYPE", 0));
		assertEquals("com.telnovia.g2.core.ble.keepAlive", startedService(BleScannerService.class).getAction());
	}

	// Suspension signs the member out locally, deletes the cars and offers registration.
	@Test
	public void suspendedMemberIsSignedOut() {
		// Both the in-memory flag and the preference are set, so the test checks that each is
		// cleared.
		Utils.memberIsAlreadyRegistered = true;
		Utils.setPreferences_Boolean(ctx, "KEY_CLUB_MEMBER_IS_REGISTERED", true);
		savedCar("car-m5", "VINM5000000000005");
		push(MessageDataType.PUSH_SYS_EVT_MEMBER, SystemEvents.MembershipSuspended, "Membership suspended", "Call the club", "");
		assertFalse(Utils.memberIsAlreadyRegistered);
		assertFalse(Utils.getPreferences_Boolean(ctx, "KEY_CLUB_MEMBER_IS_REGISTERED", true));
		// Either a null or an empty car list counts as deleted.
		assertTrue(VehicleProfileDAO.loadListVehicleProfilesFromDB(ctx) == null || VehicleProfileDAO.loadListVehicleProfilesFromDB(ctx).isEmpty());
		assertEquals(MemberRegistrationActivity.class.getName(), tapTarget().getComponent().getClassName());
	}

	// The log-file push uploads the zipped log (with the settings written into it) and erases it on "ERASE".
	@Test
	public void logFilePushUploadsZippedLog() throws Exception {
		ClubMemberContract m = signUp("+972501616021", "club-q");
		// Text "ERASE" sets the erase flag on the upload start.
		push(MessageDataType.PUSH_SEND_LOG_FILE, null, "", "ERASE", "");
		Intent upload = startedService(UploadLogFileService.class);
		assertTrue(upload.getBooleanExtra(UploadLogFileService.DEBUG_LOG_ERASE_FILE_FLAG, false));
		Robolectric.buildIntentService(UploadLogFileService.class, upload).create().handleIntent();

		// The zip the service uploaded for this member is read back from the server's stored
		// files.
		byte[] zip = ClubServer.shared().file("upload/" + m.ID + "/Dana_Levi.zip");
		ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip));
		assertNotNull(in.getNextEntry());
		// The log in the zip contains the settings written into it, such as
		// KEY_PERMIT_STORE_TRIPS.
		assertTrue(new String(in.readAllBytes()).contains("KEY_PERMIT_STORE_TRIPS"));
		// An empty result string is the success value.
		assertEquals("", lastBroadcast(UploadLogFileService.ACTION_UPLOAD_LOG_FILE_TO_SERVER).getStringExtra(UploadLogFileService.EXTRA_RESULT_UPLOAD_LOG_FILE_TO_SERVER));
		// After the upload with erase, the log no longer holds the settings and the local zip is
		// deleted.
		assertFalse(new String(new FileInputStream(Utils.logFilePath).readAllBytes()).contains("KEY_PERMIT_STORE_TRIPS"));
		assertFalse(new File(Utils.logFilePath + ".zip").exists());
	}
}
