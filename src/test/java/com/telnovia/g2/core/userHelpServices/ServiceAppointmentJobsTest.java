/*
 * Robolectric tests that drive the service appointment form end to end. Each test opens the form
 * through MainActivity's drawer item 9 and lets the form's ticket request run against the shared
 * ClubServer stub with JobsFixture.runStartedServices. It then reads the JSON that server recorded
 * for InsertOrUpdateAppointmentPreventiveTicket. The server state outlives a single test, so each
 * test registers its own vehicle id, and lastTicket always reads the newest record.
 */
package com.telnovia.g2.core.userHelpServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.utils.NotificationHelper;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.MessageDataType;
import com.telnovia.stubserver.ClubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceAppointmentJobsTest {

	/**
	 * Static so the contact and ride types go into ClubServer.shared(), which keeps them across
	 * tests, only once while this class stays loaded; later setUp calls skip adding them again.
	 */
	private static boolean seeded;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		if (!seeded) {
			// The true flag on 501 and false on 502 are what preventiveServiceAsksForOdometer
			// depends on: checking the first list entry shows the odometer row, and unchecking it
			// hides the row again while 502 stays chosen.
			ClubServer.shared().addContactType("help-club", 501, "Oil change", true);
			ClubServer.shared().addContactType("help-club", 502, "Brakes", false);
			// Ride type 1 is the one scheduleAppointment expects in the sent ticket's rideType.
			ClubServer.shared().addRideType(1, "I'll come");
			seeded = true;
		}
		// The fragment keeps the loaded ticket in a static field, so it is cleared here to stop
		// one test's ticket from reaching the next form.
		PreventiveScheduleFragment.ticket = null;
	}

	// A new appointment (last service preselected) reaches the back end and the trip list shows; the form then shows it as scheduled
	@Test
	public void scheduleAppointment() throws Exception {
		ClubMemberContract member = JobsFixture.memberWithCar("+972500001409", "gid-appt-new");
		MainActivity main = drawer();
		PreventiveScheduleFragment form = open(main);
		// The title is expected to come from the car that JobsFixture.memberWithCar registered.
		assertEquals("Mazda 3 12-345-67", text(form, R.id.tvTripSummaryTitle));
		// Invisible means the ticket request has already come back, because open ran the started
		// services before returning.
		assertEquals(View.INVISIBLE, form.getView().findViewById(R.id.preventiveProgressBar).getVisibility());
		assertTrue(form.sendButton.isEnabled());
		((TextView) form.getView().findViewById(R.id.editMessageText)).setText("Please call first");
		// The click only starts the request; runStartedServices on the next line is what delivers
		// it to the stub server and brings the reply back.
		form.sendButton.performClick();
		JobsFixture.runStartedServices();
		assertEquals(app.getString(R.string.message_sent_success), ShadowToast.getTextOfLatestToast());
		// On success the container falls back to the placeholder (trip list) fragment.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainActivity.PlaceholderFragment);

		JsonObject sent = lastTicket();
		// Ticket type 3 is a normal appointment and 4 is acknowledge mode; the status id is 1 for
		// new, 14 for edit and 2 for cancel, as asserted across these tests.
		assertEquals(3, sent.get("ticketTypeID").getAsInt());
		assertEquals(1, sent.getAsJsonObject("ticketStatus").get("id").getAsInt());
		assertEquals(member.ID, sent.get("memberID").getAsString());
		assertEquals("gid-appt-new", sent.get("vehicleID").getAsString());
		JsonObject details = sent.getAsJsonObject("ticketDetailsAppointment");
		assertEquals("Please call first", details.get("notes").getAsString());
		// 502 is the last contact type seeded, and it is the one preselected and sent when the
		// user changes nothing.
		assertEquals(502, details.getAsJsonArray("selectedClubContactTypes").get(0).getAsJsonObject().get("ID").getAsInt());
		assertEquals(1, details.getAsJsonObject("rideType").get("id").getAsInt());

		// A fresh activity makes the form load the stored ticket from the server again, so the
		// scheduled header, the saved notes and a visible cancel button prove the ticket was
		// stored.
		PreventiveScheduleFragment again = open(drawer());
		assertEquals(app.getString(R.string.preventive_scheduling_services_scheduled_ticket), text(again, R.id.tvTicketStatusHeader));
		assertEquals("Please call first", text(again, R.id.editMessageText));
		assertEquals(View.VISIBLE, again.getView().findViewById(R.id.cancelButton).getVisibility());
	}

	// Editing the scheduled appointment sends the same ticket as "Edit" (14), not yet seen by the club site
	@Test
	public void editAppointment() throws Exception {
		JobsFixture.memberWithCar("+972500001409", "gid-appt-edit");
		open(drawer()).sendButton.performClick();
		JobsFixture.runStartedServices();
		// The id the server gave the first ticket; the edit must reuse it rather than create a
		// second ticket.
		long id = lastTicket().get("id").getAsLong();

		PreventiveScheduleFragment form = open(drawer());
		((TextView) form.getView().findViewById(R.id.editMessageText)).setText("Tuesday is better");
		form.sendButton.performClick();
		JobsFixture.runStartedServices();
		JsonObject sent = lastTicket();
		// The same id with status 14 makes this an update of the stored ticket.
		assertEquals(id, sent.get("id").getAsLong());
		assertEquals(14, sent.getAsJsonObject("ticketStatus").get("id").getAsInt());
		assertFalse(sent.get("webSiteViewed").getAsBoolean());
		assertEquals("Tuesday is better", sent.getAsJsonObject("ticketDetailsAppointment").get("notes").getAsString());
	}

	// Error path: the back end refuses the ticket; the form stays open without its progress bar
	@Test
	public void refusedAppointmentKeepsForm() throws Exception {
		JobsFixture.memberWithCar("+972500001409", "gid-appt-refused");
		MainActivity main = drawer();
		PreventiveScheduleFragment form = open(main);
		// The form has already loaded the ticket into the static field, so the id is changed after
		// open and before the click.
		ReflectionHelpers.setField(PreventiveScheduleFragment.ticket, "id", -5L);	// a ticket the back end never stored
		form.sendButton.performClick();
		JobsFixture.runStartedServices();
		assertEquals(app.getString(R.string.message_sent_error), ShadowToast.getTextOfLatestToast());
		// assertSame checks the very same fragment instance is still shown, so no navigation
		// happened after the error.
		assertSame(form, main.getSupportFragmentManager().findFragmentById(R.id.container));
		assertEquals(View.INVISIBLE, form.getView().findViewById(R.id.preventiveProgressBar).getVisibility());
	}

	// Acknowledge mode (START_ACKNOWLEDGE) hides the ride and cancel parts and sends a type 4 ticket
	@Test
	public void acknowledgeAppointment() throws Exception {
		JobsFixture.memberWithCar("+972500001409", "gid-appt-ack");
		// There is no drawer selection here; the test expects the START_ACKNOWLEDGE extra alone to
		// put the form in the container.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("START_ACKNOWLEDGE", true)).setup().get();
		PreventiveScheduleFragment form = open(main);
		assertEquals(View.GONE, form.getView().findViewById(R.id.cancelButton).getVisibility());
		assertEquals(View.GONE, form.getView().findViewById(R.id.layoutPickUp).getVisibility());
		form.sendButton.performClick();
		JobsFixture.runStartedServices();
		assertEquals(4, lastTicket().get("ticketTypeID").getAsInt());
	}

	// Rule: the odometer row shows while a preventive service is among the chosen ones
	@Test
	public void preventiveServiceAsksForOdometer() throws Exception {
		JobsFixture.memberWithCar("+972500001409", "gid-appt-odo");
		PreventiveScheduleFragment form = open(drawer());
		View odometerRow = form.getView().findViewById(R.id.preventive_odometer_container);
		// multiSpinner is static on the fragment, and clicking it opens the service choice as an
		// AlertDialog list.
		PreventiveScheduleFragment.multiSpinner.performClick();
		ListView services = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Position 0 toggles the first seeded type, 501; the first click checks it.
		services.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, odometerRow.getVisibility());
		// The odometer field starts at "0" when the row appears.
		assertEquals("0", ((TextView) form.getView().findViewById(R.id.edit_text_odometer)).getText().toString());
		// A second click on the same position unchecks it, and the row hides again.
		services.performItemClick(null, 0, 0);
		assertEquals(View.GONE, odometerRow.getVisibility());
	}

	// The preventive push notification opens the appointment form through the main screen
	@Test
	public void preventiveNotificationOpensForm() throws Exception {
		JobsFixture.memberWithCar("+972500001409", "gid-appt-push");
		NotificationHelper.showNotification(app, "Service due", "Time for a service", "gid-appt-push", R.drawable.notification_preventive_small,
				null, null, MessageDataType.PUSH_PREVENTIVE, false);
		// Takes the first notification's content PendingIntent and reads the intent saved in it,
		// which is what a tap would launch.
		Intent tap = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		// Lets the activity's queued fragment transaction run before the container is checked.
		ShadowLooper.idleMainLooper();
		// Compares the exact class, so a subclass or another fragment in the container fails.
		assertEquals(PreventiveScheduleFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
	}

	// Error path: without network no ticket comes back and the form says there are no services
	@Test
	public void noNetworkShowsNoServices() throws Exception {
		JobsFixture.memberWithCar("+972500001409", "gid-appt-offline");
		// A null active network makes the device look offline to ConnectivityManager callers.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Runs with the network already cleared and before the drawer opens the form.
		Utils.getInternetStatus(app);
		PreventiveScheduleFragment form = open(drawer());
		assertEquals(app.getString(R.string.preventive_scheduling_error_no_services), ShadowToast.getTextOfLatestToast());
		// With no services loaded the send button stays disabled.
		assertFalse(form.sendButton.isEnabled());
	}

	// Cancel, confirmed with Yes, cancels the stored appointment; the form then offers a new one
	@Test
	public void cancelAppointment() throws Exception {
		JobsFixture.memberWithCar("+972500001409", "gid-appt-cancel");
		PreventiveScheduleFragment form = open(drawer());
		form.sendButton.performClick();
		JobsFixture.runStartedServices();

		// Reopening loads the stored ticket, so the cancel button now cancels that ticket instead
		// of just closing the form.
		form = open(drawer());
		form.getView().findViewById(R.id.cancelButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.preventive_scheduling_dialog_body), shadowOf(confirm).getMessage().toString());
		// BUTTON_POSITIVE is the Yes of the confirmation.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's work is posted to the main looper, so it is idled before the started
		// services run.
		ShadowLooper.idleMainLooper();
		JobsFixture.runStartedServices();

		// Status 2 is the cancel the back end now holds for the ticket.
		assertEquals(2, lastTicket().getAsJsonObject("ticketStatus").get("id").getAsInt());
		form = open(drawer());
		// After cancelling, the header must not claim a scheduled ticket anymore.
		assertFalse(app.getString(R.string.preventive_scheduling_services_scheduled_ticket).equals(text(form, R.id.tvTicketStatusHeader)));
	}

	// Rule: with no stored appointment Cancel just closes the form
	@Test
	public void cancelWithoutAppointmentCloses() throws Exception {
		JobsFixture.memberWithCar("+972500001409", "gid-appt-none");
		MainActivity main = drawer();
		// This car has no ticket, so Cancel has nothing to cancel and only closes the form.
		open(main).getView().findViewById(R.id.cancelButton).performClick();
		// Idles so the fragment transaction that closes the form is applied.
		ShadowLooper.idleMainLooper();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainActivity.PlaceholderFragment);
	}

	/** The main screen with the drawer's service appointment item (9) chosen. */
	private static MainActivity drawer() {
		// setup() takes the activity through create, start and resume, so the drawer can be used
		// at once.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onNavigationDrawerGroupItemSelected(9, false);
		return main;
	}

	/** The form shown, after the ticket request reached the back end and came back. */
	private static PreventiveScheduleFragment open(MainActivity main) {
		// The fragment transaction from the drawer is committed on the main looper, and the form
		// starts its request only once it is shown; only then can runStartedServices deliver it.
		ShadowLooper.idleMainLooper();
		JobsFixture.runStartedServices();
		return (PreventiveScheduleFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static JsonObject lastTicket() throws Exception {
		// The records for this method name are read with get(size - 1) as the newest; an empty
		// list throws IndexOutOfBoundsException, which fails the test.
		List<JsonObject> sent = ClubServer.shared().records("InsertOrUpdateAppointmentPreventiveTicket");
		return sent.get(sent.size() - 1);
	}

	private static String text(PreventiveScheduleFragment form, int id) {
		// The view with that id is cast to TextView, so it must be one.
		return ((TextView) form.getView().findViewById(id)).getText().toString();
	}
}
