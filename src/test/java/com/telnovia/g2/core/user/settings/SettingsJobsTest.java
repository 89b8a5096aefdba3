/*
 * Exercises MemberSettingActivity under Robolectric. Each test opens the settings pager on one
 * page through open, drives its switches, text fields, buttons and seek bars, then checks stored
 * preferences, view text, dialogs, toasts, notifications or the records kept by the shared
 * ClubServer stub. Uploads reach the stub only after JobsFixture.runStartedServices runs the
 * services the activity started. setUp clears two statics before every test, because statics
 * outlive a single test. The nested Contacts provider answers contact picks with fixed rows in the
 * emergency-contacts test.
 */
package com.telnovia.g2.core.user.settings;

import static org.junit.Assert.assertArrayEquals;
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
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnovia.g2.core.roadside.AccidentDetectService;
import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.stubserver.ClubServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and upload, and the general, privacy, emergency and debug settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * The Robolectric application the activities run in, so preferences written or read through it
	 * are the same ones the settings screen uses.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Static, so a test that edits a setting would otherwise leave it true for the next test.
		MemberSettingActivity.settingsWereEdited = false;
		// With no current trip, the accident-detection switch does not start the detector unless a
		// test sets a trip itself.
		Utils.currentTripObj = null;
	}

	/**
	 * setup() takes the activity through create, start and resume. The pager moves without
	 * animation, and the looper is idled so work posted by the page change runs before the caller
	 * looks up that page's views.
	 */
	private MemberSettingActivity open(int page) {
		MemberSettingActivity settings = Robolectric.buildActivity(MemberSettingActivity.class).setup().get();
		((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(page, false);
		ShadowLooper.idleMainLooper();
		return settings;
	}

	/**
	 * Reads only the most recently shown alert dialog, so call it right after the click that opens
	 * the dialog being checked.
	 */
	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void settingsEditedThenBackUploadsTheMobileSettings() throws Exception {
		// The member created here supplies the ID the upload must carry.
		ClubMemberContract m = JobsFixture.signUp("0521500021", "club15");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The drawer starts the settings screen as a new activity, and that started intent is
		// reused to build it, so it gets the same extras the app passes.
		main.onNavigationDrawerGroupItemSelected(19, false);
		Intent start = shadowOf(main).getNextStartedActivity();
		MemberSettingActivity settings = Robolectric.buildActivity(MemberSettingActivity.class, start).setup().get();
		// Three tabs without DEV_ENVIRONMENT; the dev test below sees four.
		assertEquals(3, settings.getActionBar().getTabCount());
		((Switch) settings.findViewById(R.id.switchDayToDay)).setChecked(true);
		((Switch) settings.findViewById(R.id.switchEnbleGPS)).setChecked(false);
		// Back press is what sends edited settings, but the sending happens in a started service,
		// so the services must run before the records are read.
		settings.onBackPressed();
		JobsFixture.runStartedServices();

		List<JsonObject> sent = ClubServer.shared().records("SetMemberProfileMobileSettings");
		// The stub is shared and keeps records from other tests, so only the newest record is
		// checked.
		JsonObject last = sent.get(sent.size() - 1);
		assertEquals(m.ID, last.get("MemberID").getAsString());
		assertTrue(last.get("ShowDayToDayAlerts").getAsBoolean());
		assertFalse(last.get("EnableGPS").getAsBoolean());
		// The upload clears the edited flag, so a second back press would not send again.
		assertFalse(MemberSettingActivity.settingsWereEdited);
		// The service reports its outcome as an application broadcast whose action is the string
		// form of the queue result action.
		Intent result = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> RequestAction.QUEUE_ACTION_UPDATE_MEMBER_MOBILE_SETTINGS_RESULT.toString().equals(i.getAction())).findFirst().orElse(null);
		assertNotNull(result);
	}

	/** Leaving without edits sends nothing; the Debug tab exists only in the dev environment. */
	@Test
	public void noEditsNoUploadAndDebugTabOnlyInDevEnvironment() throws Exception {
		JobsFixture.signUp("0521500022", "club15");
		// Compared against a prior count rather than zero, because the shared stub already holds
		// records from other tests.
		int before = ClubServer.shared().records("SetMemberProfileMobileSettings").size();
		open(0).onBackPressed();
		JobsFixture.runStartedServices();
		assertEquals(before, ClubServer.shared().records("SetMemberProfileMobileSettings").size());
		// Set before a fresh open, so the new activity is created with the flag on and builds a
		// fourth (Debug) tab and page.
		Utils.setPreferences_Boolean(app, "DEV_ENVIRONMENT", true);
		MemberSettingActivity settings = open(0);
		assertEquals(4, settings.getActionBar().getTabCount());
		assertEquals(4, ((ViewPager) settings.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void generalSettingsStorePrefsAndToggleTheOngoingNotification() {
		// The about text is stored as HTML; the help dialog shows it with tags removed, giving
		// "Club app by us".
		Utils.setPreferences_String(app, "ABOUT_STRING", "<b>Club app</b> by us");
		Utils.setPreferences_String(app, "KEY_FW_VERSION", "2.1");
		MemberSettingActivity settings = open(0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Switch ongoing = (Switch) settings.findViewById(R.id.switchEnableOnGoingNotification);
		// Unchecking removes the ongoing notification, and checking posts exactly one.
		ongoing.setChecked(false);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		ongoing.setChecked(true);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		settings.findViewById(R.id.radioMiles).performClick();
		// The getter default is true, so reading false proves the miles choice wrote the
		// preference.
		assertFalse(Utils.getPreferences_Boolean(app, "KEY_DISTANCE_UNIT_KM", true));
		assertTrue(MemberSettingActivity.settingsWereEdited);
		// Also read with default true, so false means the screen itself wrote false under this
		// key.
		assertFalse(Utils.getPreferences_Boolean(app, "KEY_SHOW_EARNED_FUSEPOINTS_DIALOG", true));

		settings.findViewById(R.id.ibHelpForAbout).performClick();
		assertEquals("Club app by us", dialogMessage());
		settings.findViewById(R.id.ibHelpForVersions).performClick();
		// The versions dialog includes the firmware version from KEY_FW_VERSION as ": 2.1"
		// followed by a newline.
		assertTrue(dialogMessage().contains(": 2.1\n"));
		assertTrue(((TextView) settings.findViewById(R.id.tvVersions)).getText().toString().endsWith(" 3.0.89.07"));
	}

	@Test
	public void privacySettingsStoreSwitchesAndTheAutoReplyText() {
		// Page 1 is the privacy page.
		MemberSettingActivity settings = open(1);
		((Switch) settings.findViewById(R.id.switchIsStoreTrips)).setChecked(false);
		((Switch) settings.findViewById(R.id.switchPermitEmailFromClub)).setChecked(false);
		EditText reply = (EditText) settings.findViewById(R.id.editTextSMS);
		reply.setText("Driving, call you later");
		// Switch and text changes are saved immediately, without leaving the screen.
		assertFalse(Utils.getPreferences_Boolean(app, "KEY_PERMIT_STORE_TRIPS", true));
		assertFalse(Utils.getPreferences_Boolean(app, "KEY_PERMIT_EMAIL_FROM_CLUB", true));
		assertEquals("Driving, call you later", Utils.getPreferences_String(app, "SMS_AUTO_ANSWER_TEXT", ""));
		// Whitespace-only text is not stored; the earlier reply text stays.
		reply.setText("   ");
		assertEquals("Driving, call you later", Utils.getPreferences_String(app, "SMS_AUTO_ANSWER_TEXT", ""));
	}

	/** The host's contacts provider: contact 1 has a mobile number, contact 2 only a home number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Two kinds of query reach it. A path under /contacts/ is the contact lookup and returns
		 * one row of name, id and has-phone "1", named Avi for id "1" and Rina for any other id.
		 * Every other URI is treated as the phone lookup, with the first selection argument taken
		 * as the contact id. Example: args[0] "1" yields TYPE_MOBILE 0501112222; "2" yields
		 * TYPE_HOME 031112222.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (uri.getPath().startsWith("/contacts/")) {
				MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
				c.addRow(new Object[] {uri.getLastPathSegment().equals("1") ? "Avi" : "Rina", uri.getLastPathSegment(), "1"});
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER});
			c.addRow(args[0].equals("1") ? new Object[] {ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "0501112222"}
					: new Object[] {ContactsContract.CommonDataKinds.Phone.TYPE_HOME, "031112222"});
			return c;
		}

		/**
		 * onCreate returns true so the provider counts as started; the write and type methods are
		 * not used by these tests and return null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Checks that the button started an ACTION_PICK for result, then returns RESULT_OK with a
	 * contact URI ending in contactId (for example .../contacts/1), which the provider's first
	 * branch answers. The idle lets the result handling finish.
	 */
	private void pick(Activity settings, int button, String contactId) {
		settings.findViewById(button).performClick();
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void emergencyContactsArePickedAndOnlyMobileNumbersKept() {
		// Registered under the contacts authority, so the activity's content resolver queries
		// reach this provider.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		MemberSettingActivity settings = open(2);
		pick(settings, R.id.btnSetNewContacts1, "1");
		// A picked mobile contact is stored as a two-element array of name and number and is shown
		// as "name number".
		assertArrayEquals(new String[] {"Avi", "0501112222"}, Utils.GetPreferences_Array_String(app, "KEY_FIRST_EMERGENCY_CONTACTS", 2));
		assertEquals("Avi 0501112222", ((TextView) settings.findViewById(R.id.firstContactText)).getText().toString());
		pick(settings, R.id.btnSetNewContacts2, "2");
		// Contact 2 has only a home number, so a toast appears and the message takes the place of
		// the number in the displayed text.
		assertEquals(app.getString(R.string.not_mobile_phone_msg), ShadowToast.getTextOfLatestToast());
		assertEquals("Rina " + app.getString(R.string.not_mobile_phone_msg), ((TextView) settings.findViewById(R.id.secondContactText)).getText().toString());
		((EditText) settings.findViewById(R.id.editEmrgencyTextSMS)).setText("Accident, please call me");
		assertEquals("Accident, please call me", Utils.getPreferences_String(app, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", ""));
		settings.findViewById(R.id.btnRemoveEmContact1).performClick();
		// Removing a contact restores the default text.
		assertEquals(app.getString(R.string.default_emergency_contact_txt), ((TextView) settings.findViewById(R.id.firstContactText)).getText().toString());
	}

	/** Turning accident detection off turns the contacts off and locks them; turning it on during a trip starts the detector. */
	@Test
	public void accidentDetectionSwitchLocksContactsAndStartsTheDetectorInATrip() throws Exception {
		MemberSettingActivity settings = open(2);
		Switch detect = (Switch) settings.findViewById(R.id.switchDisableAccidentDetect);
		Switch contacts = (Switch) settings.findViewById(R.id.switchEnableEmergencyContacts);
		// Turning detection off also stores emergency contacts as off and disables their switch.
		detect.setChecked(false);
		assertFalse(Utils.getPreferences_Boolean(app, "KEY_ENABLE_ACCIDENT_DETECT", true));
		assertFalse(Utils.getPreferences_Boolean(app, "KEY_ENABLE_EMERGENCY_CONTACTS", true));
		assertFalse(contacts.isEnabled());
		// A current trip is what makes enabling detection start the detector.
		Utils.currentTripObj = new TripObj("1FTEST15VIN000001", 0, 0, false, 0);
		// Marks the detector as not running, so enabling detection is expected to start it.
		Utils.isAccidentDetectServiceRun.put("IS_ACCIDENT_DETECT_SERVICE_RUN", false);
		// Cleared so the next started service is the one caused by this toggle.
		shadowOf(app).clearStartedServices();
		detect.setChecked(true);
		assertTrue(contacts.isEnabled());
		assertEquals(AccidentDetectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void debugToolsResetFusepointsFetchBenefitsAndKeepThresholdsOrdered() throws Exception {
		ClubMemberContract m = JobsFixture.signUp("0521500023", "club15-debug");
		// The benefit expires 86400000 ms, that is 24 hours, after now.
		ClubServer.shared().addBenefit("club15-debug", 1, 1, "Debug benefit", m.MembershipLevelID, System.currentTimeMillis() + 86400000L);
		Utils.setPreferences_Boolean(app, "DEV_ENVIRONMENT", true);
		Utils.userFusepointsObject = Utils.initUserFusepointsObject(app);
		// Five road-side requests are recorded before the reset, so a count of 0 afterwards shows
		// the reset took effect.
		Utils.userFusepointsObject.getFusepointsCredits().addRoadSideRequestsCount(5);
		MemberSettingActivity settings = open(3);

		settings.findViewById(R.id.btnResetUserFusepoints).performClick();
		assertEquals(app.getString(R.string.reset_user_fusepoints_file_ok), ShadowToast.getTextOfLatestToast());
		// Loaded from the file, so the reset must have rewritten the stored file and not only the
		// in-memory object.
		assertEquals(0, Utils.loadUserFusepointsObjectFromFile(app).getFusepointsCredits().getRoadSideRequestsCount());

		// Cleared so the array checked after the click can only come from the fetch the button
		// starts.
		Utils.benefits = null;
		settings.findViewById(R.id.testBtn).performClick();
		JobsFixture.runStartedServices();
		assertEquals("Debug benefit", Utils.benefits[0].getData());

		SeekBar high = (SeekBar) settings.findViewById(R.id.seekBarAccidentHighRange);
		high.setProgress(3);
		// setProgress alone does not save; the listener stores on stop-tracking. With high set to
		// 3, mid and low also read 3, consistent with the screen keeping low ≤ mid ≤ high.
		shadowOf(high).getOnSeekBarChangeListener().onStopTrackingTouch(high);
		assertEquals(3, Utils.getPreferences_Integer(app, "ACCIDENT_HIGH_RANGE", 0));
		assertEquals(3, Utils.getPreferences_Integer(app, "ACCIDENT_MID_RANGE", 0));
		assertEquals(3, Utils.getPreferences_Integer(app, "ACCIDENT_LOW_RANGE", 0));

		// The network-status broadcast is shown in devMsg as "Connection to <url>: <status>".
		app.sendBroadcast(new Intent("ACTION_NETWORK_STATUS").putExtra("EXTRA_NETWORK_STATUS", true).putExtra("EXTRA_NETWORK_STATUS_URL", "http://club"));
		ShadowLooper.idleMainLooper();
		assertEquals("Connection to http://club: true", ((TextView) settings.findViewById(R.id.devMsg)).getText().toString());
		// The stub device has no name, so its list line shows "null" before the address.
		BluetoothDevice unit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, unit));
		ShadowLooper.idleMainLooper();
		assertTrue(((TextView) settings.findViewById(R.id.tvBTDevices)).getText().toString().endsWith("\n1. null : 00:11:22:33:44:55"));

		// Reset first so that true afterwards proves the click set it.
		Utils.cloudSentResetEngineLight = false;
		settings.findViewById(R.id.resetEngineLigth).performClick();
		assertTrue(Utils.cloudSentResetEngineLight);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The button also posts a test notification, checked here by its title.
		assertEquals("***ResetEngineLight Test***", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}
}
