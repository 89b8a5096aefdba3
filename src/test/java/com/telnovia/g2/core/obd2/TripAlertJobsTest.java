/*
 * Robolectric tests for what the user sees when a unit packet changes the trip: the circle screen
 * and its rules, the red and yellow alert screens with the once-per-trip driver warning,
 * car-problem notifications that follow the error level, and the automatic SMS reply while
 * driving. Each test pushes simulated packets through OBD2Helper.updateTripObj, or SMS PDUs
 * through IncomingSmsReceiver. It then inspects the activities, services, notifications and sent
 * SMS recorded by Robolectric's shadows. setUp puts an ongoing trip for one VIN into Utils and
 * resets the phone state, the error level, the warning flag and the per-trip SMS sender set,
 * because the code under test reads those statics.
 */
package com.telnovia.g2.core.obd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.telnovia.g2.core.utils.audio.AudioRequestService;
import com.telnovia.g2.core.CircleScreenActivity;
import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.alerts.RedAlertActivity;
import com.telnovia.g2.core.alerts.WarningActionsWhileDriving;
import com.telnovia.g2.core.alerts.YellowAlertActivity;
import com.telnovia.g2.core.enums.TripResult;
import com.telnovia.g2.core.receivers.IncomingSmsReceiver;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.user.fusepoints.UserFusepointsActionService;
import com.telnovia.g2.core.user.fusepoints.UserFusepointsEventEnum;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;

/** Circle screen, alert screens and the driver warning, car-problem notifications, SMS auto-reply. */
@RunWith(RobolectricTestRunner.class)
public class TripAlertJobsTest {

	static final String VIN = "1HGCM82633A0G1013";
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The message queue has to exist before any packet is handled.
		Utils.initMessageQueue(app);
		// The phone is idle by default; one test switches it to off-hook to show that no circle
		// appears during a call.
		Utils.phoneState = TelephonyManager.CALL_STATE_IDLE;
		Utils.LastErrorState = 0;
		Utils.alreadyWarnedIncurrentTrip = false;
		// A fresh sender set each test, so a number that got a reply in an earlier test is not
		// skipped.
		Utils.countSmsToSenderPerTrip = new HashSet<>();
		// An ongoing trip for the test VIN, so that an incoming SMS is treated as arriving while
		// driving.
		Utils.currentTripObj = new TripObj(VIN, 1000, 40, false, 0);
		Utils.setPreferences_String(app, "CURRENT_VIN", VIN);
	}

	/** A packet from the unit as OBD2PacketService hands it on to OBD2Helper. */
	static void packet(MessageDataType type, boolean engineLight, String... dtcs) {
		// Builds the packet in simulated form for unit "0a1301", the same unit ID the car-problem
		// test saves in its profile. The trip start and end flags follow directly from the message
		// type.
		OBD2Packet p = new OBD2Packet(false);
		p.simulatePacket("0a1301", VIN, engineLight, type == MessageDataType.MESSAGE_TRIP_START, type == MessageDataType.MESSAGE_TRIP_END, type);
		p.setErrorCodes(dtcs);
		// Hands the packet straight to the trip update, so screens and notifications are raised
		// synchronously.
		OBD2Helper.updateTripObj(p, RuntimeEnvironment.getApplication(), false, false);
	}

	Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns the notification posted under id 1972, or null when none is posted or all have
		// been cancelled.
		return shadowOf(nm).getNotification(1972);
	}

	/**
	 * Consumes started-activity intents from the application's queue until one of the given class
	 * turns up. Every intent read before it is lost, and null comes back once the queue is empty.
	 * Passing a class that never matches therefore empties the queue.
	 */
	static Intent startedActivity(Class<?> cls) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void engineLightAtTripStartShowsRedCircleThatOpensRedAlert() {
		packet(MessageDataType.MESSAGE_TRIP_START, true, "P0301");
		Intent circle = startedActivity(CircleScreenActivity.class);
		assertEquals(TripResult.ENGINE_LIGHT.ordinal(), circle.getIntExtra(OBD2Helper.TRIP_RESULT_KEY, -1));

		ActivityController<CircleScreenActivity> c = Robolectric.buildActivity(CircleScreenActivity.class, circle).setup();
		CircleScreenActivity screen = c.get();
		assertEquals(R.drawable.red_circle_failed, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.btnLargeCircle)).getDrawable()).getCreatedFromResId());
		// Showing the red circle starts the audio request service.
		assertNotNull(JobsFixture.startedService(AudioRequestService.class));
		screen.findViewById(R.id.btnLargeCircle).performClick();
		Intent red = shadowOf(screen).getNextStartedActivity();
		assertEquals(RedAlertActivity.class.getName(), red.getComponent().getClassName());
		// The red alert opened from the circle is marked as in process.
		assertTrue(red.getBooleanExtra("inProcess", false));

		// a tap on the background stops the audio and closes
		screen.findViewById(R.id.mainLayout).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void circleRulesShortTripEndAndCallAndDayToDay() {
		// trip end under a minute closes at once, without sound
		Intent end = new Intent(app, CircleScreenActivity.class).putExtra(OBD2Helper.TRIP_STAGE_KEY, MessageDataType.MESSAGE_TRIP_END.ordinal()).putExtra(OBD2Helper.TRIP_DURATION_KEY, 0);
		// A trip-end circle with a duration of 0 finishes during setup, and no audio service is
		// started.
		assertTrue(Robolectric.buildActivity(CircleScreenActivity.class, end).setup().get().isFinishing());
		assertNull(JobsFixture.startedService(AudioRequestService.class));

		// a longer trip end: blue circle, a tap opens the trip summary; a call closes it
		end.putExtra(OBD2Helper.TRIP_DURATION_KEY, 12);
		CircleScreenActivity screen = Robolectric.buildActivity(CircleScreenActivity.class, end).setup().get();
		assertEquals(R.drawable.blue_circle_trip, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.btnLargeCircle)).getDrawable()).getCreatedFromResId());
		screen.findViewById(R.id.btnLargeCircle).performClick();
		assertEquals(VIN, startedActivity(com.telnovia.g2.core.SingleTripSummary.class).getStringExtra("carDescription"));
		// The in-call broadcast makes an open circle close.
		app.sendBroadcast(new Intent("ACTION_IN_CALL_RECEIVER"));
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());

		// no new error and day-to-day alerts off: no circle; during a call: no circle either
		Utils.setPreferences_Boolean(app, "SHOW_DAY_TO_DAY_ALERTS", false);
		packet(MessageDataType.MESSAGE_TRIP_START, false);
		Utils.phoneState = TelephonyManager.CALL_STATE_OFFHOOK;
		packet(MessageDataType.MESSAGE_TRIP_START, true, "P0301");
		assertNull(startedActivity(CircleScreenActivity.class));
	}

	@Test
	public void redAlertFromNotificationWarnsWhoIsDriving() {
		packet(MessageDataType.MESSAGE_TRIP_START, true, "P0301");
		// The notification's tap intent is a VIEW intent. The red alert is built from it directly,
		// as a tap would open it.
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		ActivityController<RedAlertActivity> c = Robolectric.buildActivity(RedAlertActivity.class, tap).setup();
		RedAlertActivity alert = c.get();
		assertEquals(VIN, ((TextView) alert.findViewById(R.id.tvTripSummaryTitle)).getText().toString());
		assertTrue(((android.view.ViewGroup) alert.findViewById(R.id.LinearLayoutForErrorCodesLayout)).getChildCount() > 0);
		// Opening the alert from the notification reports the positive "notification picked" event
		// to the fusepoints service.
		Intent picked = JobsFixture.startedService(UserFusepointsActionService.class);
		assertEquals(UserFusepointsEventEnum.POSITIVE_NOTIFICATION_PICKED_EVENT.ordinal(), picked.getIntExtra("CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE", -1));

		Intent warn = shadowOf(alert).getNextStartedActivityForResult().intent;
		assertEquals(WarningActionsWhileDriving.class.getName(), warn.getComponent().getClassName());
		WarningActionsWhileDriving w = Robolectric.buildActivity(WarningActionsWhileDriving.class, warn).setup().get();
		assertEquals(VIN, ((TextView) w.findViewById(R.id.txtViewTitle)).getText().toString());
		// "Not the driver" returns result code 3. Fed back to the alert, this result leaves it
		// open.
		w.findViewById(R.id.btnNotTheDriver).performClick();
		assertEquals(3, shadowOf(w).getResultCode());
		shadowOf(alert).receiveResult(warn, 3, null);
		assertFalse(alert.isFinishing());

		// the warning comes once per trip; any other answer closes the alert too
		startedActivity(Void.class);
		Robolectric.buildActivity(YellowAlertActivity.class, tap).setup();
		assertNull(startedActivity(WarningActionsWhileDriving.class));
		// Any other result, cancel here, closes the alert.
		shadowOf(alert).receiveResult(warn, Activity.RESULT_CANCELED, null);
		assertTrue(alert.isFinishing());
	}

	@Test
	public void carProblemNotificationsFollowErrorLevel() {
		VehicleProfile vp = new VehicleProfile();
		vp.ID = "veh-g3-13";
		vp.VIN = VIN;
		vp.CarUnitID = "0a1301";
		// P0420 is marked as ignored for this vehicle, and the profile's unit ID matches the
		// simulated packets.
		vp.IgnoredObdCodes = "P0420";
		VehicleProfileDAO.saveVehicleProfileToSQLiteDB(vp, app);

		// an ignored code at trip start raises nothing
		packet(MessageDataType.MESSAGE_TRIP_START, false, "P0420");
		assertNull(notification());
		// a code not ignored: "possible car problem", tap opens the yellow alert
		packet(MessageDataType.MESSAGE_STATUS_REPORT, false, "P0420", "P0171");
		Notification possible = notification();
		assertEquals(app.getString(R.string.notification_possible_car_problem), shadowOf(possible).getContentTitle().toString());
		assertEquals(YellowAlertActivity.class.getName(), shadowOf(possible.contentIntent).getSavedIntent().getComponent().getClassName());
		// the same level again: no new notification; the engine light: "critical car problem"
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// P0171 alone is the same error level as before, so nothing is posted.
		packet(MessageDataType.MESSAGE_STATUS_REPORT, false, "P0171");
		assertNull(notification());
		// The same code with the engine light on raises the level to critical, and the tap target
		// becomes the red alert.
		packet(MessageDataType.MESSAGE_STATUS_REPORT, true, "P0171");
		assertEquals(app.getString(R.string.notification_critical_car_problem), shadowOf(notification()).getContentTitle().toString());
		assertEquals(RedAlertActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** An SMS-DELIVER PDU from the given international number with a short 7-bit text. */
	static byte[] pdu(String from, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Writes a zero SMSC length and a first octet, then the digit count and the international
		// type-of-address byte.
		String digits = from.replace("+", "");
		b.write(0);
		b.write(0x04);
		b.write(digits.length());
		b.write(0x91);
		// Digits are written as swapped semi-octet pairs. An odd count is padded with F, which
		// then lands in the high nibble of the last byte. For "972541234567", the pair "97" is
		// written as 0x79.
		String d = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < d.length(); i += 2) {
			b.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		}
		// Protocol identifier and data coding scheme are both 0, the default 7-bit alphabet. The
		// seven bytes that follow are the service-centre timestamp.
		b.write(0);
		b.write(0);
		b.write(new byte[]{0x62, 0x21, 0x71, 0x41, 0x00, 0x00, 0x00}, 0, 7);
		// The user-data length counts characters, not bytes.
		b.write(text.length());
		// Packs 7-bit characters least significant bit first. For "hi", acc becomes 0x68 and then
		// 0x68 | 0x69 << 7 = 0x34E8. Byte 0xE8 is written, and the remaining 6 bits give the final
		// byte 0x34.
		int acc = 0, bits = 0;
		for (char ch : text.toCharArray()) {
			acc |= (ch & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) {
				b.write(acc & 0xFF);
				acc >>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			b.write(acc & 0xFF);
		}
		return b.toByteArray();
	}

	static void sms(String from) {
		Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(from, "hi")}).putExtra("format", "3gpp");
		// Calls the receiver directly with a 3GPP PDU array, as the system delivers SMS_RECEIVED.
		new IncomingSmsReceiver().onReceive(RuntimeEnvironment.getApplication(), i);
	}

	@Test
	public void smsWhileDrivingGetsOneAutoReplyPerSender() throws Exception {
		JobsFixture.signUp("+972501000404", "club-g4");
		// The club's own number; an SMS from it must get no automatic reply.
		JobsFixture.clubContacts("club-g4", "97235550000", "", "", "", "", "");
		Utils.setPreferences_String(app, "SMS_AUTO_ANSWER_TEXT", "Driving, will call back");
		// The receiver has to be declared for SMS_RECEIVED so the system would deliver to it.
		assertTrue(app.getPackageManager().queryBroadcastReceivers(new Intent("android.provider.Telephony.SMS_RECEIVED"), 0).size() > 0);

		sms("+972541234567");
		assertEquals("+972541234567", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Driving, will call back", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// A blocked text is reported to the fusepoints service as a positive event.
		assertEquals(UserFusepointsEventEnum.POSITIVE_TEXT_BLOCKED_EVENT.ordinal(), JobsFixture.startedService(UserFusepointsActionService.class).getIntExtra("CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE", -1));

		// the same sender again, the club and anyone while not driving get no reply
		shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
		sms("+972541234567");
		sms("+97235550000");
		Utils.currentTripObj = null;
		// The trip is cleared from memory and from the stored preference, so no trip can be
		// restored and the sender counts as not driving.
		Utils.setPreferences_String(app, "CURRENT_TRIP_OBJECT", "");
		sms("+972549999999");
		assertNull(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());
	}
}
