package com.telnovia.g2.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.stubserver.ClubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test setup for the club, benefits, terms, fusepoints and settings jobs (issue 15). */
public class ClubJobsFixture {

	public static final String CLUB = "club15";

	public static ClubMemberContract signUp(String phone) throws Exception {
		return signUp(phone, CLUB);
	}

	/** Signs the phone up to the club on the shared back end by SMS code and stores the app's credentials, as registration does. */
	public static ClubMemberContract signUp(String phone, String club) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ClubServer server = ClubServer.shared();
		server.addClub(club, "Club Fifteen", "IL");
		TelnoviaClient.resetInstance();
		TelnoviaClient client = TelnoviaClient.getInstance(server.url(), "", "", "", app);
		client.getSmsKeyByPhoneNum(phone, club);
		ClubMemberContract m = client.setSmsKeyAndOsByPhoneNum(phone, "pw-" + phone, server.smsCode(phone), "Noa", "Katz", "noa@example.com", "ANDROID");
		TelnoviaClient.resetInstance();
		Utils.setPreferences_String(app, Utils.API_ACTIVE_URL, server.url());
		Utils.setPreferences_String(app, "KEY_CLUB_MEMBER_GUID", m.ID);
		Utils.setPreferences_String(app, "KEY_CLUB_MEMBER_PASSWORD", "pw-" + phone);
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", true);
		Utils.messagesQueue = null;
		Utils.memberProfileObject = m;
		Utils.isConnected = true;
		return m;
	}

	/** Runs QueueProcessingService for each start the app made (other started services are dropped), then the main looper. */
	public static void runQueue() {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent() != null && started.getComponent().getClassName().equals(QueueProcessingService.class.getName())) {
				Robolectric.buildIntentService(QueueProcessingService.class, started).create().handleIntent();
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
