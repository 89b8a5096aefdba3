/*
 * Exercises two entry paths against the shared stub club server: the install-referrer broadcast
 * that registers a member from an invitation token, and the sign-in that opening the main screen
 * starts. A receiver registered in setUp captures every registration and sign-in result broadcast
 * in arrival order, and tests read the outcome from results. Services are not run automatically:
 * each test takes the started intent, runs the IntentService itself and idles the main looper.
 * Static caches in Utils and the client instance are reset before every test so members or queues
 * from earlier tests do not carry over.
 */
package com.telnovia.g2.core.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.QueueProcessingService;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.SignInService;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.user.profile.MemberRegistrationService;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.stubserver.ClubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Registering from an install-referrer token, and the background sign-in and retry. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerSignInJobsTest {

	private Application app;
	private ClubServer server;
	private final List<Intent> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = ClubServer.shared();
		server.addClub("clubB4", "Club Referral", "IL");
		TelnoviaClient.resetInstance();
		// Tests assume a network unless they set this false, as the no-network test does.
		Utils.isConnected = true;
		Utils.memberProfileObject = null;
		Utils.clubInfoForMember = null;
		Utils.messagesQueue = null;
		// Drops starts left by earlier tests so getNextStartedService sees only this test's.
		shadowOf(app).clearStartedServices();
		IntentFilter filter = new IntentFilter(MemberRegistrationService.ACTION_REGISTER_MEMBER);
		filter.addAction(SignInService.ACTION_SIGN_IN);
		// Result broadcasts for both actions land here in order, so results.get(0) is the first
		// outcome.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
	}

	/** Sends the install-referrer broadcast and runs the registration service it starts. */
	private void installWithReferrer(String referrer) {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		ShadowLooper.idleMainLooper();
		// Null when the receiver started no service, as with a referrer it could not use; the
		// helper then runs nothing.
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			assertEquals(MemberRegistrationService.class.getName(), started.getComponent().getClassName());
			Robolectric.buildIntentService(MemberRegistrationService.class, started).create().handleIntent();
			ShadowLooper.idleMainLooper();
		}
	}

	/** The Play Store hands over the token; the member is registered with a new password, signed in and gets the club profile. */
	@Test
	public void referrerTokenRegistersMember() throws Exception {
		server.addInvitation("tok-b4", "clubB4", "+972501000201", "Dan", "Bar");
		// The referrer carries the invitation token as RegToken alongside other parameters.
		installWithReferrer("utm_source=club&RegToken=tok-b4");

		assertTrue(Utils.getPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", false));
		// The generated password is stored with exactly 10 characters.
		assertEquals(10, Utils.getPreferences_String(app, "KEY_CLUB_MEMBER_PASSWORD", "").length());
		assertTrue(Utils.getPreferences_String(app, "KEY_CLUB_PROFILE_OBJECT", "").contains("Club Referral"));
		assertEquals(app.getString(R.string.member_registered_confirm_success), results.get(0).getStringExtra(MemberRegistrationService.REGISTER_MEMBER_MESSAGE_RESULT));
		// The server-side user takes its first name from the invitation.
		assertEquals("Dan", Utils.getTelnoviaClient(app).getUser().FirstName);
	}

	/** Errors: an unknown token leaves the member unregistered; a referrer without text shows a toast. */
	@Test
	public void unknownTokenAndBadReferrer() {
		installWithReferrer("RegToken=no-such-token");
		assertFalse(Utils.getPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", false));
		// The failed registration still sends exactly one result broadcast.
		assertEquals(1, results.size());

		// No referrer extra at all: the receiver's exception handler reports it in a toast and
		// starts no service.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exception in ReferrerReceiver.onReceive()"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Opens the main screen of a registered member and runs the SignInService its start leads to. */
	private void openMainScreen() throws Exception {
		// Marks the member registered so opening the main screen leads to a sign-in start.
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", true);
		Utils.setPreferences_String(app, "ABOUT_STRING", "About the club");
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		Intent signIn = JobsFixture.startedService(SignInService.class);
		// Requires that the main screen's start already took a wake lock and released it before
		// the service runs; with no wake lock at all this line fails on a null.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildIntentService(SignInService.class, signIn).create().handleIntent();
		ShadowLooper.idleMainLooper();
	}

	/** The main screen's start signs in with the saved credentials; "signed in" with queued messages starts the queue. */
	@Test
	public void alarmSignsInAndRestartsQueue() throws Exception {
		Utils.setPreferences_String(app, "KEY_CLUB_MEMBER_GUID", "member-b5");
		// A queued element gives the queue work, which is what a successful sign-in needs to start
		// QueueProcessingService; the following clear removes starts made while queueing.
		MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.GET_ABOUT_INFO, RequestAction.QUEUE_ACTION_GET_ABOUT_INFO_RESULT, new Bundle()), app);
		shadowOf(app).clearStartedServices();

		openMainScreen();

		assertEquals(app.getString(R.string.sign_in_ok), results.get(0).getStringExtra(SignInService.SIGN_IN_MESSAGE_RESULT));
		Intent queue;
		boolean queueStarted = false;
		// Drains every start made during the test; any one of them being QueueProcessingService is
		// enough.
		while ((queue = shadowOf(app).getNextStartedService()) != null) {
			queueStarted |= queue.getComponent().getClassName().equals(QueueProcessingService.class.getName());
		}
		assertTrue(queueStarted);
	}

	/** Error: without a network the result is the internet error and the queue is not started. */
	@Test
	public void noNetworkReportsErrorAndKeepsQueueIdle() throws Exception {
		MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.GET_ABOUT_INFO, RequestAction.QUEUE_ACTION_GET_ABOUT_INFO_RESULT, new Bundle()), app);
		shadowOf(app).clearStartedServices();
		// Set after queueing, so the element is in the queue but the sign-in sees no network.
		Utils.isConnected = false;

		openMainScreen();

		assertEquals(app.getString(R.string.internet_error), results.get(0).getStringExtra(SignInService.SIGN_IN_MESSAGE_RESULT));
		Intent started;
		// Every start is checked, so none of them may be the queue service.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			assertFalse(started.getComponent().getClassName().equals(QueueProcessingService.class.getName()));
		}
	}
}
