package com.telnovia.g2.core;

import android.content.Context;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.stubserver.ClubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test setup shared by the push, queue, log and audio job tests: a member signed up on ClubServer.shared(). */
public class QueueJobsFixture {

	/** Signs the phone up on the shared server and stores the app's credentials (as sign-up does). */
	public static ClubMemberContract signUp(String phone) throws Exception {
		ClubServer server = ClubServer.shared();
		server.addClub("club-q", "Queue Club", "IL");
		Context ctx = RuntimeEnvironment.getApplication();
		Utils.setPreferences_String(ctx, Utils.API_ACTIVE_URL, server.url());
		TelnoviaClient.resetInstance();
		TelnoviaClient c = TelnoviaClient.getInstance(server.url(), "", "", "", ctx);
		c.getSmsKeyByPhoneNum(phone, "club-q");
		String password = "pw" + phone.replaceAll("\\D", "");
		ClubMemberContract m = c.setSmsKeyAndOsByPhoneNum(phone, password, server.smsCode(phone), "Dana", "Levi", "dana@example.com", "ANDROID");
		TelnoviaClient.resetInstance();
		Utils.setPreferences_String(ctx, "KEY_CLUB_MEMBER_GUID", m.ID);
		Utils.setPreferences_String(ctx, "KEY_CLUB_MEMBER_PASSWORD", password);
		Utils.memberProfileObject = m;
		Utils.messagesQueue = null;
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		return m;
	}

	/** Leaves no queued request, beacon mode or reset-light time behind for the next test class (statics persist). */
	public static void cleanUp() {
		Utils.messagesQueue = null;
		ReflectionHelpers.setStaticField(Utils.class, "applicationBeaconMode", null);
		ReflectionHelpers.setStaticField(Utils.class, "lastResetLightSentMs", 0L);
	}

	/** Runs QueueProcessingService once over Utils.messagesQueue, as a started service would. */
	public static void runQueue() {
		Robolectric.buildIntentService(QueueProcessingService.class, new Intent()).create().handleIntent();
	}

	/** The next service started for this class (others started meanwhile are skipped), or null. */
	public static Intent startedService(Class<?> service) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/** The last broadcast sent with this action, or null. */
	public static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}
}
