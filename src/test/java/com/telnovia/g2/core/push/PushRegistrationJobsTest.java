/*
 * Checks push registration in a Robolectric app: a missing or stale registration id is generated
 * and stored in preferences, and it is sent to the stub back end only when a member id is present.
 * Both tests make AsyncTask work run inline on the calling thread and then drain the main looper,
 * so the results are already in preferences when the test reads them. JobsFixture.cleanUp runs
 * after each test because every test writes shared preferences.
 */
package com.telnovia.g2.core.push;

import static com.telnovia.g2.core.JobsFixture.signUp;
import static com.telnovia.g2.core.JobsFixture.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.user.profile.AndroidSendAppKeyService;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationJobsTest {

	@After
	public void tearDown() {
		JobsFixture.cleanUp();
	}

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Runs SetupPush.init for the given member id with AsyncTasks executed synchronously, then
	 * idles the main looper so callbacks posted back to it have run before the caller reads
	 * preferences.
	 */
	private void register(String memberId) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new SetupPush(ctx, memberId).init();
		ShadowLooper.idleMainLooper();
	}

	// Opening the app makes and stores a registration id the back end lacks and sends it for the member.
	@Test
	public void registrationIdReachesServer() throws Exception {
		ClubMemberContract m = signUp("+972501616061", "club-q");
		// A blank id, a not-stored flag and a zero retry count together make the app treat this as
		// a first registration.
		Utils.setPreferences_String(ctx, SetupPush.AppRegIDKEY, "");
		Utils.setPreferences_Boolean(ctx, "KEY_IS_GCM_KEY_STORED_IN_SERVER", false);
		Utils.setPreferences_Integer(ctx, "KEY_GCM_SEND_KEY_TO_SERVER_RETRY_NUMBER", 0);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		String regId = Utils.getPreferences_String(ctx, SetupPush.AppRegIDKEY, "");
		assertTrue(regId.startsWith("YOUR_GCM_SENDER_ID:"));

		// The send service is only recorded as started, so the test builds it from that intent and
		// calls handleIntent itself.
		Intent send = startedService(AndroidSendAppKeyService.class);
		Robolectric.buildIntentService(AndroidSendAppKeyService.class, send).create().handleIntent();
		assertTrue(Utils.getPreferences_Boolean(ctx, "KEY_IS_GCM_KEY_STORED_IN_SERVER", false));
		ClubMemberContract onServer = Utils.getTelnoviaClient(ctx).getUser();
		assertEquals(m.ID, onServer.ID);
		assertTrue(onServer.isRegId);
	}

	// Rules: an id stored for another app version is dropped and made anew; without a member id nothing is sent.
	@Test
	public void staleIdIsRenewedAndNothingSentWithoutMember() {
		Utils.setPreferences_String(ctx, SetupPush.AppRegIDKEY, "old-id");
		// A version of -5 cannot match the running app's, so the stored "old-id" counts as stale.
		Utils.setPreferences_Integer(ctx, "appVersion", -5);
		register("");
		String regId = Utils.getPreferences_String(ctx, SetupPush.AppRegIDKEY, "");
		assertFalse(regId.equals("old-id") || regId.isEmpty());
		assertNull(startedService(AndroidSendAppKeyService.class));
	}
}
